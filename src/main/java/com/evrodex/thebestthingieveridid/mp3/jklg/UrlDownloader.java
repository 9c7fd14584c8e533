package com.evrodex.thebestthingieveridid.mp3.jklg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download into a file. The body goes to dest + ".part", which is renamed to dest
 * only when the download is complete, so dest never holds a partial file.
 */
final class UrlDownloader {
    interface Callback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        // Returns true to cancel
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * A status other than 2xx, or a Content-Type listed in unacceptableMimeTypes (for example an
     * HTML page in place of audio), fails with IOException before anything is written. A
     * cancelled download returns normally and leaves no file.
     */
    static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(dest.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (type.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            long step = callback.getBufferSize();
            long bytes = 0;
            long next = step;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        next = bytes + step;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            }
            if (callback.onProgress(bytes)) {
                return;
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
            complete = true;
        }
        finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
