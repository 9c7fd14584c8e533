package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page: /7.html at the root of the server that serves the
 * stream (same scheme, host and port). Its body is one line,
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
final class StreamInfoTask extends AsyncLoader<String, Void, TrackMetadata> {
    /** The page came back but is not a status page; the html is kept. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** No page: bad url, or the connection failed; html is null. */
    static final int NO_PAGE = -2;
    /** The server answered with an HTTP error; the html is its error page. */
    static final int ERROR_PAGE = -3;

    /** Same shape as the tag tasks' listener. */
    interface OnSuccessListener extends MetadataTask.OnMetadataRetrievedListener {
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // A status page is far smaller; this stops a server that streams audio at /7.html.
    private static final int MAX_PAGE = 64 * 1024;

    private final TrackMetadataFetcher.Listener listener;
    private String html;
    private int code;

    StreamInfoTask(TrackMetadataFetcher.Listener listener) {
        this.listener = listener;
    }

    StreamInfoTask(final MetadataTask.OnMetadataRetrievedListener listener) {
        this(new TrackMetadataFetcher.Listener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                listener.onSuccess(metadata);
            }

            @Override
            public void onError(String html, int code) {
                listener.onFailure();
            }
        });
    }

    StreamInfoTask(OnTaskCompleted listener) {
        this(MetadataTask.forList(listener));
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // SHOUTcast answers 7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            InputStream in = (status < HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getInputStream() : connection.getErrorStream();
            this.html = (in != null) ? read(in) : "";
            if (status != HttpURLConnection.HTTP_OK) {
                this.code = ERROR_PAGE;
                return null;
            }
            TrackMetadata metadata = parse(this.html);
            if (metadata == null) {
                this.code = NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException | ClassCastException e) {
            // ClassCastException: a url whose scheme is not http or https.
            this.html = null;
            this.code = NO_PAGE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            this.listener.onMetadata(metadata);
        } else {
            this.listener.onError(this.html, this.code);
        }
    }

    /** The numbers of a 7.html page, or null when its body is not the seven-field line. */
    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] n = new int[6];
        try {
            for (int i = 0; i < n.length; i++) {
                n[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(Html.fromHtml(fields[6]).toString().trim(), null);
        metadata.currentListeners = n[0];
        metadata.online = n[1];
        metadata.peakListeners = n[2];
        // The page has one maximum: the listener limit, shown both after the current count and alone.
        metadata.listenerLimit = n[3];
        metadata.maxListeners = n[3];
        metadata.bitrate = n[5];
        return metadata;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (out.size() < MAX_PAGE) && ((count = in.read(buffer)) != -1); ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
