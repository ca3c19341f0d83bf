/*
 * Keeps a list of tracks, the current index into it and the modes that steer navigation, together
 * with the Builder that makes a list and the PlaylistLoader that saves and restores one. Builder
 * either fills tracks straight from four parallel resource arrays or, as the expander on a worker
 * thread, replaces podcast feeds with their episodes read over HTTP. build records or restores the
 * key by id in a shared map, so an expanded list keeps its folder. advance and previous both go
 * through move, which walks a play order that is either the natural order or a cached shuffle.
 * PlaylistLoader writes the fields as JSON and load rebuilds them through a Builder, so both sides
 * must use the same names.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that decide
 * where previous and advance go. Built by Builder, stored and restored by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL moves come from the user; COMPLETED ones from a track that played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Key of each playlist built so far, by id. The expander is given only the id and title of
     * the playlist it expands; its result takes the key from here, so it matches that playlist
     * and keeps its asset folder.
     */
    private static final Map<String, String> keysById = new ConcurrentHashMap<>();

    public String key;
    public String id;
    /** Asset folder: the part of the key before '/', "" when the key has none. */
    public String folder;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order made by shuffle(), used while shuffleMode is SHUFFLE. */
    private int[] shuffledOrder;

    private Playlist(final Builder builder) {
        key = builder.key;
        id = builder.id;
        // Example: key "news/daily" gives folder "news", while key "daily" or a null key gives "".
        // Only the first '/' counts, so "a/b/c" gives "a".
        folder = key != null && key.indexOf('/') >= 0 ? key.substring(0, key.indexOf('/')) : "";
        title = builder.title;
        creator = builder.creator;
        info = builder.info;
        annotation = builder.annotation;
        image = builder.image;
        source = builder.source;
        // Null modes set on the builder fall back to OFF and SEQUENTIAL, so these fields are never
        // null after construction.
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        // Copies the builder's list, so tracks added to the builder afterwards do not reach this
        // playlist.
        items = new ArrayList<>(builder.items);
    }

    /**
     * A playlist can be expanded when one of its entries is a podcast feed with an address.
     */
    public static boolean isExpandable(final Context context, final int typesRes,
                                       final int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array. A type that has no matching file entry is never
        // considered.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared by the activities and AudioService and changed without locks, so they
     * are compared and adopted on the main thread only. Throws IllegalStateException elsewhere.
     */
    public static void validate() {
        // Compares loopers, so a thread with no looper at all also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are adopted on the main thread only");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(final int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    /** -1 when there is no current item. */
    public int currentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current item. */
    public void setCurrentIndex(final int index) {
        // Example: with 3 items, setCurrentIndex(3) or setCurrentIndex(-2) both leave -1.
        currentIndex = hasItem(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A feed entry that was never expanded is a list of episodes, not audio, so it does not play. */
    public boolean isPlayable(final int index) {
        final AudioItem item = getItem(index);
        // Also false for an index with no item and for a track whose uri is empty.
        return item != null && item.stream != AudioItem.Stream.FEED && item.uri.length() > 0;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first index whose item isSameAs the given one, or -1 when none is.
     */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /**
     * Exact string match on the first equal uri. A null uri never matches, so it gives -1.
     */
    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same list: same key and id, whatever its tracks. False for null. */
    public boolean matches(final Playlist other) {
        // Two playlists whose keys and ids are both null match each other, because equal treats
        // two nulls as equal.
        return other != null && equal(key, other.key) && equal(id, other.id);
    }

    /** The very same playlist object. */
    public boolean isIdentical(final Playlist other) {
        return this == other;
    }

    /** The same list with the same tracks in the same order. */
    public boolean sameAs(final Playlist other) {
        // The tracks are compared pairwise with isSameAs, so the same tracks in a different order
        // do not count.
        if (!matches(other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Makes a new random play order for SHUFFLE. The current track stays current and comes first,
     * so playback goes on from it.
     */
    public void shuffle() {
        // Collects every index except the current one. Example: 4 items with current index 2 give
        // rest = 0, 1, 3 before the shuffle.
        final List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest);
        final int[] order = new int[items.size()];
        int position = 0;
        // Puts the current index first only when it is valid. With no current track, rest already
        // holds all indices and fills the whole array, e.g. [2, 3, 0, 1] with one and [3, 1, 0, 2]
        // without.
        if (hasItem(currentIndex)) order[position++] = currentIndex;
        for (final int index : rest) order[position++] = index;
        shuffledOrder = order;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Builds a new order when none exists or when its length no longer matches the item
            // count. An order of the same length is reused as it is.
            if (shuffledOrder == null || shuffledOrder.length != items.size()) shuffle();
            return shuffledOrder;
        }
        // Sequential play uses the identity order, built afresh on each call.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    /**
     * Moves to the next track of the play order. A completed track under ONE_TRACK stays current.
     * At the end ALL_TRACKS wraps to the start; otherwise the index stays and false is returned.
     */
    public boolean advance(final AdvanceReason reason) {
        // A completed track under ONE_TRACK stays current and counts as a successful move. Manual
        // moves and a missing current track go through move instead.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && hasItem(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Mirrors advance(MANUAL): back one track, wrapping to the end only under ALL_TRACKS. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(final int step) {
        // An empty list has nothing to move to, so the index is left unchanged.
        if (items.isEmpty()) return false;
        final int[] order = playOrder();
        // Finds where the current track sits in the play order; it stays -1 when there is no
        // current track.
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) position = i;
        }
        // With no current track, forward starts at the first entry of the order and backward at
        // the last. Example: 5 tracks and step -1 give next = 4.
        int next = position == -1 ? (step > 0 ? 0 : order.length - 1) : position + step;
        // Only ALL_TRACKS wraps past either end. With 5 tracks, position 4 and step 1, next 5
        // becomes (5+5)%5 = 0, and position 0 with step -1 becomes 4. Under any other mode the
        // current index is left unchanged.
        if (next < 0 || next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = (next + order.length) % order.length;
        }
        // Stores the track index taken from the order, not the position in it, so under SHUFFLE
        // the index jumps around the list.
        currentIndex = order[next];
        return true;
    }

    /**
     * Builds a playlist from the resource arrays (setResources), or, as the expander, from the
     * arrays with each podcast feed read over HTTP (addTracks). The expander runs on a worker
     * thread while cancel may come from the main thread.
     */
    public static class Builder {
        /**
         * PENDING until addTracks starts. CANCELLED is never overwritten by addTracks or build,
         * and build turns it and FAILED into null.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String key;
        public String id;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by setResources or addTracks and copied by the Playlist constructor when build
         * runs.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private State state = State.PENDING;

        /**
         * The context is not kept. Fields such as key and id are left for the caller to set, as
         * PlaylistLoader.load does.
         */
        public Builder(final Context context) {
        }

        /** The expander for the playlist with this id and title. */
        public Builder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays; feeds are not read here. */
        public Builder setResources(final Context context, final int filesRes, final int titlesRes,
                                    final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // Iterates over files, so titles, descriptions and types must be at least as long, or
            // the indexing throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Stream.fromType(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, replacing each podcast entry by the
         * episodes of its feed. A feed that cannot be read fails the whole expansion, and build
         * then returns null.
         */
        public Builder addTracks(final String[] files, final String[] titles,
                                 final String[] descriptions, final String[] types) {
            // Only the first call does any work. A second call, or one made after cancel or build,
            // returns at once without adding tracks.
            synchronized (this) {
                if (state != State.PENDING) return this;
                state = State.RUNNING;
            }
            State result = State.DONE;
            try {
                // Cancel is checked before each entry. Tracks added so far stay in the list, but
                // build then returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioItem.Stream stream = AudioItem.Stream.fromType(types[i]);
                    if (stream == AudioItem.Stream.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], stream));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                result = State.FAILED;
            }
            synchronized (this) {
                // Keeps CANCELLED if cancel arrived during the run, so build still returns null.
                if (state != State.CANCELLED) state = result;
            }
            return this;
        }

        /** Each RSS item with an enclosure url becomes a FILE track with its title and description. */
        private void readFeed(final String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // 15 seconds to connect and 15 seconds between reads, so a stalled feed fails with
                // an IOException instead of blocking the worker.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status other than 200 fails the whole expansion through the catch in
                // addTracks.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String itemTitle = "";
                String itemDescription = "";
                String enclosure = null;
                // Cancel is checked at every parse event, so a cancel can stop reading part-way
                // through a feed; episodes already added stay in the list.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    // Namespaced elements such as itunes:title are not the RSS ones.
                    final boolean rss = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG && rss) {
                        final String name = parser.getName();
                        // Each item start resets the fields, so a title, description or url from
                        // an earlier item never carries over.
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = "";
                            itemDescription = "";
                            enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            itemTitle = parser.nextText().trim();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(name)) {
                            // Keeps only the url attribute. A later enclosure in the same item
                            // replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && rss && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item without an enclosure url, or with an empty one, adds no track.
                        if (enclosure != null && enclosure.length() > 0) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.Stream.FILE));
                        }
                    }
                }
            } finally {
                // Runs even when parsing throws or is cancelled, so the connection is always
                // released.
                connection.disconnect();
            }
        }

        /** Safe from any thread; a running addTracks stops at its next step. */
        public synchronized void cancel() {
            // Overwrites any state, DONE included, so a build after cancel also returns null.
            state = State.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Null when the expansion was cancelled or failed. */
        public Playlist build() {
            // Marks DONE under the lock. A builder filled by setResources never ran addTracks, so
            // it goes straight from PENDING to DONE.
            synchronized (this) {
                if (state == State.CANCELLED || state == State.FAILED) return null;
                state = State.DONE;
            }
            // An expander usually has only an id, so it takes the key recorded by an earlier build
            // with that id, and folder then matches that playlist. A builder with both records its
            // key for later expanders. With only an id and nothing recorded, key stays null and
            // folder is "".
            if (key == null && id != null) {
                key = keysById.get(id);
            } else if (key != null && id != null) {
                keysById.put(id, key);
            }
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist as JSON in app-private storage with its save time, and loads it back. The
     * manager may set state to CANCELLED from the main thread while load runs on its worker.
     */
    public static class PlaylistLoader {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, because the manager writes CANCELLED from the main thread while load reads the
         * state on its worker.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** Save time in epoch milliseconds, stored in the file. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /**
         * Never replaces CANCELLED, so a cancel during load or save stays visible after it ends.
         */
        private void finish(final StoreState result) {
            if (state != StoreState.CANCELLED) state = result;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException. A cancelled
         * load keeps nothing.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A load cancelled before it starts does nothing and stays CANCELLED. Otherwise it
            // moves to RUNNING, even from DONE or FAILED.
            if (isCancelled()) return;
            state = StoreState.RUNNING;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    // Cancel is checked between reads of up to 8192 bytes. The bytes already read
                    // are dropped by the check that follows.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) return;
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Builder builder = new Builder(context);
                // save leaves out any field whose value is null, because put with a null value
                // removes the key, and optString with a null fallback turns that missing key back
                // into null.
                builder.key = json.optString("key", null);
                builder.id = json.optString("id", null);
                builder.title = json.optString("title", null);
                builder.creator = json.optString("creator", null);
                builder.info = json.optString("info", null);
                builder.annotation = json.optString("annotation", null);
                builder.image = json.optString("image", null);
                // valueOf throws IllegalArgumentException for a name that is not in the enum, and
                // the catch below turns that into a FAILED load.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("uri"),
                            track.getString("title"), track.getString("description"),
                            AudioItem.Stream.valueOf(track.getString("stream")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    builder.items.add(item);
                }
                // Goes through build so the key-by-id map is updated. A fresh Builder is never
                // cancelled or failed, so build cannot return null here.
                final Playlist loaded = builder.build();
                // setCurrentIndex turns a stored index outside the loaded items into -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(StoreState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(StoreState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist, or the one given to be saved. */
        public Playlist toPlaylist(final Context context) {
            // The context is not used. With the no-argument constructor this stays null until a
            // load succeeds.
            return playlist;
        }

        public void save(final Context context, final String filename) throws IOException {
            // Sets RUNNING unconditionally, so a save proceeds even after cancel. A cancel made
            // during the write still leaves CANCELLED through finish.
            state = StoreState.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                json.put("key", playlist.key);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                // A null source is saved as AUTOMATIC, so valueOf in load always finds the name.
                json.put("source", (playlist.source != null ? playlist.source
                        : PlaylistSource.AUTOMATIC).name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The raw index, -1 when there is no current track. load passes it back through
                // setCurrentIndex.
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("stream", item.stream.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                // The same time goes into the file and into the field, so the two agree.
                final long now = System.currentTimeMillis();
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // The timestamp changes only after the write has succeeded.
                timestamp = now;
                finish(StoreState.DONE);
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }
    }
}
