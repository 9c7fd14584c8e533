package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by uri. It is read and changed from the main thread
 * and from the loader, saver and updater threads: entries are created and the map is merged or
 * saved under its lock. The listeners are not saved.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    CacheListener.StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem get(String key) {
        return key != null ? items.get(key) : null;
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Every change is reported with the record's status, so the service stamps it for saving
    private void changed(String key, CacheItem item) {
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    void setAvailable(String key, boolean available) {
        CacheItem item = item(key);
        if (item.available != available) {
            item.available = available;
            changed(key, item);
        }
    }

    void setPath(String key, String path) {
        CacheItem item = item(key);
        if (!item.path.equals(path)) {
            item.path = path;
            changed(key, item);
        }
    }

    void setPosition(String key, int ms) {
        CacheItem item = item(key);
        if (item.position != ms) {
            item.position = ms;
            changed(key, item);
        }
    }

    void setProgress(String key, int bytes) {
        item(key).progress = bytes;
    }

    CacheItem.Status getStatus(String key) {
        CacheItem item = get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    boolean isTracked(String key) {
        return get(key) != null;
    }

    boolean isCached(String key) {
        CacheItem item = get(key);
        return item != null && item.available;
    }

    // An untracked key comes back as it is, so a record's own path reads back as that path
    String getPath(String key) {
        CacheItem item = get(key);
        return item != null ? item.path : key != null ? key : "";
    }

    CacheItem getItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    String getDirectory() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    // The same uri always gets the same file, which keeps the name and extension of the download
    String generatePath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The entries of src are newer and replace those here, but a downloaded copy that src does
     * not have is kept. A downloaded copy that src replaces with another file is deleted.
     */
    synchronized void merge(AudioCacheMap src) {
        for (Map.Entry<String, CacheItem> entry : src.items.entrySet()) {
            CacheItem item = entry.getValue().copy();
            CacheItem old = items.put(entry.getKey(), item);
            if (old != null && old.available) {
                if (!item.available) {
                    item.available = true;
                    item.path = old.path;
                }
                else if (!old.path.equals(item.path) && new File(old.path).exists()) {
                    boolean success = new File(old.path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(entry.getKey(), old.path, success);
                    }
                }
            }
        }
    }

    /**
     * Writes a temporary file in the files dir and renames it, so a failed save leaves the old
     * file whole.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        File tmp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.available);
                    out.writeUTF(item.path);
                    out.writeInt(item.position);
                }
            }
            if (!tmp.renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to save " + fileName);
            }
        }
        finally {
            tmp.delete();
        }
    }

    // Throws FileNotFoundException when the file does not exist
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.path = in.readUTF();
                item.position = in.readInt();
                // A download does not outlive the process that ran it, so it is queued again
                if (item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.QUEUED;
                }
                map.items.put(key, item);
            }
        }
        return map;
    }
}
