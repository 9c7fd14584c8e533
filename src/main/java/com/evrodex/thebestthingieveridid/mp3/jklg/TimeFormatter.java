package com.evrodex.thebestthingieveridid.mp3.jklg;

/**
 * Formats a time in milliseconds as "m:ss". Negative (unknown) times give "0:00".
 */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int s = seconds % 60;

        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
