/*
 * Keeps one section's tracks as a fixed list of AudioItems, together with a mutable current index,
 * repeat and shuffle modes and playback state. Builder collects the tracks, and Expander fills a
 * Builder by replacing each M3U entry with the tracks it lists. Loader saves a playlist as JSON
 * and rebuilds it through prepare, then load. advance and previous step through play-order
 * positions, which map to item indices either directly or through a shuffled order made at
 * construction. The static OWNERS map carries an owner class from one build to later builds with
 * the same id.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of a section and where playback is in them. playlistId is the builder's path, and
 * folder is the path's parent: the asset folder of the local tracks.
 * Track types (the _types arrays): "asset" bundled asset, "remote" remote file, "live" live stream,
 * "m3u" M3U playlist (asset or URL) that the Expander turns into the tracks it lists.
 */
public class Playlist {
    static final String TYPE_M3U = "m3u";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is the user's Next, AUTOMATIC the end of a track.
     */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /**
     * Owner classes by playlist id, so an expanded playlist keeps the owner of the placeholder
     * that was built for it.
     */
    private static final Map<String, String> OWNERS = Collections.synchronizedMap(new HashMap<String, String>());

    final String playlistId;
    final String playlistName;
    final String folder;
    final String ownerClass;
    final int fileResId;
    final int titleResId;
    final int descriptionResId;
    final int trackTypeResId;
    /**
     * Both modes are read on every advance and previous call, so a change takes effect on the next
     * move without rebuilding the order.
     */
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    /**
     * Kept with the playlist so the adapter can mark the current row and the Loader can save and
     * restore it.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /** The shuffled play order, used in SHUFFLE mode. */
    private Integer[] order;
    /**
     * -1 means no current track; setCurrentIndex, advance and previous keep it at -1 or a valid
     * index.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        this.playlistId = builder.path;
        // With no name given, the last path segment is used: path "music/jazz/list" gives "list",
        // and that path's folder is "music/jazz". With no path, the name stays null.
        this.playlistName = (builder.name != null || builder.path == null) ? builder.name : builder.path.substring(builder.path.lastIndexOf('/') + 1);
        this.folder = folderOf(builder.path);
        this.ownerClass = builder.ownerClass;
        this.fileResId = builder.fileResId;
        this.titleResId = builder.titleResId;
        this.descriptionResId = builder.descriptionResId;
        this.trackTypeResId = builder.trackTypeResId;
        this.repeatMode = builder.repeatMode;
        this.shuffleMode = builder.shuffleMode;
        // The builder's list is copied before wrapping, so later adds to the same builder don't
        // reach this playlist and callers can't change its items.
        this.items = Collections.unmodifiableList(new ArrayList<>(builder.items));
        if (this.ownerClass != null) {
            OWNERS.put(this.playlistId, this.ownerClass);
        }
        // Making the order here gives indexAt and positionOf one entry per item, even when SHUFFLE
        // mode is set before any explicit shuffle call.
        shuffle();
    }

    private static String folderOf(String path) {
        return (path == null || path.lastIndexOf('/') < 0) ? "" : path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * True when a track type of the section needs the manager's expansion (an M3U entry).
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // True as soon as one entry of the types array equals TYPE_M3U; the comparison is exact,
        // case included.
        return Arrays.asList(context.getResources().getStringArray(trackTypesRes)).contains(TYPE_M3U);
    }

    static boolean isLoggingEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    int size() {
        return this.items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    int currentIndex() {
        return this.currentIndex;
    }

    /**
     * An index that is not valid sets none (-1).
     */
    void setCurrentIndex(int index) {
        // setCurrentIndex(5) on a three-track list leaves no current track rather than clamping to
        // the last one.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem currentItem() {
        return itemAt(this.currentIndex);
    }

    boolean isPlayable(int index) {
        return index == this.currentIndex;
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // Uses AudioItem.matches and returns the first hit, so with duplicates the lowest
            // index wins.
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && this.playlistId != null && this.playlistId.equals(other.playlistId);
    }

    boolean isIdentical(Playlist other) {
        return this == other;
    }

    boolean sameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares the two lists position by position, so the same tracks in a different order
            // give false.
            if (!AudioItem.isSameTrack(this.items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new shuffled play order.
     */
    void shuffle() {
        Integer[] newOrder = new Integer[this.items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        // Arrays.asList is a write-through view of the array, so shuffling the list permutes
        // newOrder itself.
        Collections.shuffle(Arrays.asList(newOrder));
        // The new order replaces the old one as a whole. currentIndex still points at the same
        // item, so in SHUFFLE mode its position changes, and with it what Next plays.
        this.order = newOrder;
    }

    // Position in play order <-> item index.
    private int indexAt(int position) {
        // With order [2, 0, 1], position 0 plays item 2 and position 2 plays item 1.
        return this.shuffleMode == ShuffleMode.SHUFFLE ? this.order[position] : position;
    }

    private int positionOf(int index) {
        return this.shuffleMode == ShuffleMode.SHUFFLE ? Arrays.asList(this.order).indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. From none it goes to the first. ONE_TRACK stays on
     * the track when it ended; past the last track ONE_TRACK and ALL_TRACKS wrap, OFF stays.
     */
    void advance(PlaylistTrigger trigger) {
        // A manual Next still moves on under ONE_TRACK, and with no current track an AUTOMATIC
        // trigger starts the first one; an empty list never moves.
        if (this.items.isEmpty() || (this.repeatMode == RepeatMode.ONE_TRACK && trigger == PlaylistTrigger.AUTOMATIC && this.currentIndex != -1)) {
            return;
        }
        // Sequential, three tracks, current 1: position 2 gives item 2. From item 2 the position
        // is 3, which is past the end and goes to the branches below.
        int position = (this.currentIndex == -1) ? 0 : positionOf(this.currentIndex) + 1;
        if (position < this.items.size()) {
            this.currentIndex = indexAt(position);
        } else if (this.repeatMode != RepeatMode.OFF) {
            this.currentIndex = indexAt(0);
        }
    }

    /**
     * Moves to the previous track in play order. Before the first, ALL_TRACKS wraps to the last,
     * otherwise the first stays.
     */
    void previous() {
        if (this.items.isEmpty()) {
            return;
        }
        int position = (this.currentIndex == -1) ? 0 : positionOf(this.currentIndex) - 1;
        if (position < 0) {
            // Unlike advance, ONE_TRACK does not wrap here: at position 0 of three tracks,
            // ALL_TRACKS goes to position 2, while ONE_TRACK and OFF stay at 0.
            position = (this.repeatMode == RepeatMode.ALL_TRACKS) ? this.items.size() - 1 : 0;
        }
        this.currentIndex = indexAt(position);
    }

    /**
     * Loader and Expander are nested in the same outer class, so they set this builder's fields
     * directly, private ones included, before calling build.
     */
    public static class Builder {
        String path;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        private final Context context;
        private String name;
        private int fileResId;
        private int titleResId;
        private int descriptionResId;
        private int trackTypeResId;
        private final List<AudioItem> items = new ArrayList<>();
        /** Set when an entry could not be expanded: build() then gives null. */
        private boolean failed;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Adds the tracks of the four parallel string-arrays.
         */
        Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays are parallel and indexed by the files array, so a shorter titles,
            // descriptions or types array throws ArrayIndexOutOfBoundsException. The ids are kept
            // so a saved playlist can record them.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                add(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i]));
            }
            this.fileResId = filesRes;
            this.titleResId = titlesRes;
            this.descriptionResId = descriptionsRes;
            this.trackTypeResId = typesRes;
            return this;
        }

        private AudioItem add(String uri, String title, String description, AudioItem.Source source) {
            AudioItem item = new AudioItem(uri, title, description, source);
            this.items.add(item);
            return item;
        }

        Playlist build() {
            // failed is set only in Expander.expand, so builders filled by withResources or by
            // Loader always build.
            return this.failed ? null : new Playlist(this);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, or reads one back: prepare, then load.
     */
    public static class Loader {
        public enum CancelMode { NONE, CANCELLED }

        /** Set from the main thread; a running load stops, a save goes on. */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** Save time of the prepared file, epoch ms. */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;
        private volatile boolean running;
        private volatile boolean finished;

        Loader() {
            this(null);
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.cancelMode == CancelMode.CANCELLED;
        }

        /**
         * The file is not a saved playlist.
         */
        boolean isFailed() {
            return this.failed;
        }

        boolean isRunning() {
            return this.running;
        }

        boolean isPending() {
            // True before any call. Also true after a prepare that read a playlist, since the
            // Loader then waits for load.
            return !this.running && !this.finished;
        }

        /**
         * Reads the file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void prepare(Context context, String filename) throws IOException {
            this.running = true;
            // A missing file throws FileNotFoundException from openFileInput before the reader
            // exists; finally still clears running and, with no json, sets finished.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // Cancel is checked once per 4096-char chunk. Returning here leaves json null, so
                // finally marks the loader finished with nothing to load.
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                // Text that is not a JSON object, or that has no long timestamp, throws
                // JSONException and marks the loader failed instead of throwing.
                JSONObject read = new JSONObject(text.toString());
                this.timestamp = read.getLong("timestamp");
                this.json = read;
            } catch (JSONException e) {
                this.failed = true;
            } finally {
                this.running = false;
                // Only a successful read leaves finished false, so isPending stays true until load
                // runs; cancel, a bad file and a missing file all end finished.
                this.finished = (this.json == null);
            }
        }

        /**
         * The prepared playlist, or null when cancelled.
         */
        Playlist load(Context context) throws IOException {
            // Needs a successful prepare first, since it builds from the json that prepare kept.
            this.running = true;
            try {
                Builder builder = new Builder(context);
                builder.path = this.json.optString("playlistId", null);
                builder.name = this.json.optString("playlistName", null);
                builder.ownerClass = this.json.optString("ownerClass", null);
                builder.fileResId = this.json.getInt("fileResId");
                builder.titleResId = this.json.getInt("titleResId");
                builder.descriptionResId = this.json.getInt("descriptionResId");
                builder.trackTypeResId = this.json.getInt("trackTypeResId");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException like any JSON error.
                builder.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
                JSONArray tracks = this.json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancel is checked before each track; returning null still runs finally,
                    // which marks the loader finished.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = builder.add(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.of(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.extra = track.optString("extra", null);
                }
                Playlist result = builder.build();
                result.state = AudioService.PlaybackState.valueOf(this.json.getString("state"));
                // A saved index that no longer fits the tracks becomes -1 instead of failing the
                // load.
                result.setCurrentIndex(this.json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                this.running = false;
                this.finished = true;
            }
        }

        void save(Context context, String filename) throws IOException {
            this.running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Playlist p = this.playlist;
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    // org.json drops a key whose value is null, so a missing uri, artist, album or
                    // extra leaves no key, and load reads it back as null through optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("source", item.source.code).put("artist", item.artist).put("album", item.album).put("extra", item.extra));
                }
                // The timestamp is the save time that prepare reads back. Modes and state are
                // stored by enum name, so load fails with an IOException on a name the enums do
                // not contain.
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlistId", p.playlistId).put("playlistName", p.playlistName).put("ownerClass", p.ownerClass)
                        .put("fileResId", p.fileResId).put("titleResId", p.titleResId)
                        .put("descriptionResId", p.descriptionResId).put("trackTypeResId", p.trackTypeResId)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("state", p.state.name()).put("currentIndex", p.currentIndex).put("items", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                this.running = false;
                this.finished = true;
            }
        }
    }

    /**
     * Builds a section's playlist from its arrays on the manager's worker thread: each M3U entry
     * (an asset in the playlist folder, or a URL) becomes the tracks it lists, other entries stay.
     */
    public static class Expander {
        int fileResId;
        int titleResId;
        int descriptionResId;
        int trackTypeResId;
        private final String playlistId;
        private final String playlistName;
        /**
         * volatile so a cancel from another thread is seen by the loops in expand and addM3u.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;

        Expander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isRunning() {
            return this.running;
        }

        boolean isPending() {
            return !this.running && !this.finished;
        }

        /**
         * The builder's build() gives null when an M3U entry could not be read.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.running = true;
            Builder builder = new Builder(AudioApplication.getContext());
            builder.path = this.playlistId;
            builder.name = this.playlistName;
            // The owner comes from OWNERS, so it is null unless a playlist with this id was built
            // with an owner earlier.
            builder.ownerClass = OWNERS.get(this.playlistId);
            builder.fileResId = this.fileResId;
            builder.titleResId = this.titleResId;
            builder.descriptionResId = this.descriptionResId;
            builder.trackTypeResId = this.trackTypeResId;
            try {
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    if (TYPE_M3U.equals(trackTypes[i])) {
                        addM3u(builder, files[i], descriptions[i]);
                    } else {
                        builder.add(files[i], titles[i], descriptions[i], AudioItem.Source.of(trackTypes[i]));
                    }
                }
            } catch (IOException e) {
                // Any IOException, whether from one M3U, a malformed URL or a timeout, fails the
                // whole playlist. The tracks already added stay in the builder, but build returns
                // null.
                e.printStackTrace();
                builder.failed = true;
            } finally {
                this.running = false;
                this.finished = true;
            }
            return builder;
        }

        /**
         * Lines that are not URLs name assets beside the M3U, or are relative to its URL. An
         * "#EXTINF:seconds,Artist - Title" line gives the next track's title and artist; a
         * negative length marks a URL as a live stream.
         */
        private void addM3u(Builder builder, String file, String description) throws IOException {
            boolean remote = file.contains("://");
            InputStream in;
            if (remote) {
                URLConnection connection = new URL(file).openConnection();
                // Allows 15 seconds for connecting and 15 seconds for each wait on data; a timeout
                // surfaces as an IOException and fails the expansion.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                // Asset paths are relative to the playlist folder: id "music/jazz" has folder
                // "music", so file "a.m3u" opens "music/a.m3u". With no folder, the file name is
                // used as it is.
                String folder = folderOf(this.playlistId);
                in = builder.context.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String info = null;
                for (String line; (line = reader.readLine()) != null && !this.cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The info is kept until the next track line, so only that track gets its
                        // length and title; a second EXTINF before it replaces the first.
                        info = line;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = line.contains("://") ? line
                                : remote ? new URL(new URL(file), line).toString() : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        boolean url = uri.contains("://");
                        // Text after "#EXTINF:" that starts with "-" marks a live stream:
                        // "#EXTINF:-1,Name" is live, "#EXTINF:215,Name" is not.
                        boolean live = info != null && info.substring(8).trim().startsWith("-");
                        // The title is everything after the first comma of the EXTINF line.
                        // Without one, it is the last path segment of the line, so "dir/song.mp3"
                        // gives "song.mp3".
                        String title = (info != null && info.indexOf(',') >= 0) ? info.substring(info.indexOf(',') + 1).trim() : line.substring(line.lastIndexOf('/') + 1);
                        int dash = title.indexOf(" - ");
                        AudioItem item = builder.add(uri, dash >= 0 ? title.substring(dash + 3) : title, description,
                                !url ? AudioItem.Source.ASSET : live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE);
                        if (dash >= 0) {
                            // Splits at the first " - ": "A - B - C" gives artist "A" and title "B
                            // - C".
                            item.artist = title.substring(0, dash);
                        }
                        info = null;
                    }
                }
            }
        }
    }
}
