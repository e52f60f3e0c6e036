/*
 * Holds an ordered track list with a current position and the shuffle and repeat modes that steer
 * previous, advance and shuffle. PlaylistExpander is a Playlist used as a builder: it accumulates
 * source arrays, and build copies its identity into a new Playlist and turns each entry into
 * items, downloading and parsing RSS for podcast entries. PlaylistLoader writes a built list's
 * identity and items to a JSON file with a timestamp, and reads them back with load followed by
 * readPlaylist. Volatile flags let another thread cancel either job while it runs.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index (-1 for none) and the shuffle and repeat
 * modes. PlaylistExpander builds one from a screen's four resource arrays, fetching the podcast
 * feeds among them; PlaylistLoader keeps one as a JSON file in app storage.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum AdvanceReason { MANUAL }

    enum ExpansionMode { AUTOMATIC }

    /** The class name of the screen that owns the list: lists with the same id are one list. */
    String id;
    /** Such as "Audio509947/playlist_1": the part before the last slash is the folder. */
    String name;
    /** The assets folder of the bundled tracks. */
    String folder;
    String description, type, author, version, artwork, category, options;
    /** The entries the list was built from, before any feed was expanded. */
    String[] sourceFiles, sourceTitles, sourceDescriptions, sourceTypes;
    /**
     * New lists play in order with no repeat; the copy constructor carries these modes into each
     * built list.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The audio service's state while it holds this list, which the rows show. */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The items and current index are left out of the copy constructor, so a freshly built list
     * starts empty with index -1, where getCurrentItem returns null.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** A list with the other's id, name, folder, details, entries and modes, and no items. */
    private Playlist(Playlist other) {
        // The source arrays are assigned by reference, so a built list and its expander share the
        // same arrays.
        id = other.id;
        name = other.name;
        folder = other.folder;
        description = other.description;
        type = other.type;
        author = other.author;
        version = other.version;
        artwork = other.artwork;
        category = other.category;
        options = other.options;
        sourceFiles = other.sourceFiles;
        sourceTitles = other.sourceTitles;
        sourceDescriptions = other.sourceDescriptions;
        sourceTypes = other.sourceTypes;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
    }

    /** A list that holds a podcast feed must be expanded, which the playlist manager does. */
    static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        // The loop runs over the files array's length but reads the types array, so types must be
        // at least as long; valueOf throws on a name that is not a TrackType constant.
        for (int i = 0; i < resources.getStringArray(trackFilesArrayRes).length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Lists are compared by value, so nothing has to be prepared before two are merged. */
    static void prepareMerge() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // An index of -1 never counts as current, even while no item is current.
        return index >= 0 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.matches, not equals; the first matching position is
            // returned, or -1 when none matches.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and always gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back; before the first track only ALL_TRACKS wraps round to the last. */
    void previous() {
        // From index 3 the index becomes 2; from 0 or -1 it stays unless ALL_TRACKS, which moves
        // it to the last index, such as 4 in a five-item list, or -1 in an empty one.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /** Steps on; after the last track only ALL_TRACKS wraps round to the first. */
    void advance(AdvanceReason reason) {
        // The reason is not read. In a five-item list index 3 becomes 4, and 4 stays unless
        // ALL_TRACKS sends it to 0; from -1 the first call selects 0, and an empty list keeps its
        // index.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Puts the items in a random order; the current item stays current. */
    void shuffle() {
        // The current item is held by reference and found again after the reorder with
        // List.indexOf, which compares with equals; with no current item the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    boolean isSamePlaylist(Playlist other) {
        // Two lists with a null id are never the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Lists of different sizes differ at once; otherwise items are compared pairwise with
        // AudioItem.matches, so any difference in order also fails.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list with the same tracks in the same order. */
    boolean matches(Object other) {
        // Accepts any Object, but anything that is not a Playlist gives false.
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /**
     * Builds a list from entries (files, titles, descriptions and types). A screen uses it as a
     * builder: it names the list and calls withResources() and build(). A playlist manager expands
     * the list it was given: it makes an expander with that list's id and name and calls expand()
     * and build(), on its worker thread, where cancel() from another thread stops it.
     */
    static class PlaylistExpander extends Playlist {

        ExpansionMode expansionMode;

        /**
         * Volatile because cancel and the state queries run on other threads than build.
         */
        private volatile boolean running, finished, cancelled;
        /**
         * Holds the feed connection currently open, so that cancel can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * Makes an unnamed expander with no entries; a screen names it afterwards.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            // Reads the four arrays and appends them through expand; build reads index i of each,
            // so titles, descriptions and types must be at least as long as files.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds these entries after the ones the list already has. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays must grow together, because build pairs entries by index and an
            // uneven append would shift the pairing of every later entry.
            sourceFiles = concat(sourceFiles, files);
            sourceTitles = concat(sourceTitles, titles);
            sourceDescriptions = concat(sourceDescriptions, descriptions);
            sourceTypes = concat(sourceTypes, types);
            return this;
        }

        private static String[] concat(String[] first, String[] second) {
            // On the first call the given array is stored as it is, not copied; later calls
            // append, so ["a","b"] followed by ["c"] gives ["a","b","c"].
            if (first == null) {
                return second;
            }
            String[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }

        /**
         * One row per entry, where a podcast feed gives one row per episode, in shuffled order in
         * SHUFFLE mode. Null when a feed could not be read or the expander was cancelled.
         */
        Playlist build() {
            // Set before any work, so isPending turns false and isRunning true for the whole
            // build.
            running = true;
            // Copies identity, details, entries and modes into a new list with no items; the
            // expander's own item list stays empty.
            Playlist playlist = new Playlist(this);
            // The folder comes from the name only when none is set and a slash follows at least
            // one character: "music/list" gives "music", while "/list" or a name without a slash
            // leaves it null.
            int slash = name == null ? -1 : name.lastIndexOf('/');
            if (folder == null && slash > 0) {
                playlist.folder = name.substring(0, slash);
            }
            try {
                // cancelled is checked before each entry, so a cancel between entries stops the
                // loop without reading the rest.
                for (int i = 0; sourceFiles != null && i < sourceFiles.length && !cancelled; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(sourceTypes[i]);
                    if (trackType == AudioItem.TrackType.PODCAST) {
                        // A feed entry blocks on the network and is replaced by its episodes, in
                        // feed order.
                        playlist.items.addAll(fetchFeed(sourceFiles[i]));
                    } else {
                        playlist.items.add(new AudioItem(sourceFiles[i], sourceTitles[i], sourceDescriptions[i],
                                trackType));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable or unparsable feed discards the whole list, not just that feed's
                // episodes.
                playlist = null;
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which some connections answer this way
                if (!cancelled) {
                    // A runtime failure while not cancelled is a real error and propagates to the
                    // caller.
                    throw e;
                }
                playlist = null;
            } finally {
                // Runs however the build ends, even when an exception is rethrown, so isFinished
                // becomes true in every case.
                running = false;
                finished = true;
            }
            // A cancel that arrives after the loop has ended still discards a complete list.
            if (cancelled || playlist == null) {
                return null;
            }
            // The mode was copied from the expander, so SHUFFLE there shuffles the built list; its
            // current index is -1 and stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            // Stored in the field before reading, so cancel can disconnect it while getInputStream
            // or the parser is blocked.
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return parseFeed(in);
            } finally {
                // Disconnects whether parsing returns or throws.
                connection.disconnect();
            }
        }

        /** An RSS 2.0 feed gives one remote file per item that has an enclosure. */
        static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            // Walks the parser events once, keeping a single episode under construction between an
            // item's start and end tags.
            XmlPullParser parser = Xml.newPullParser();
            // Unprocessed, an extension's tag keeps its prefix, so <itunes:title> is not <title>.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                // Each item start drops any unfinished episode and begins a new remote-file entry
                // with no uri, title or description.
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop's next() carries on after the element.
                    episode.title = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                    episode.description = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                    // An item with several enclosures keeps the url of the last one.
                    episode.uri = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // Three items of which one lacks an enclosure url give two episodes.
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            return episodes;
        }

        /** Stops the expansion, also in the middle of fetching a feed. */
        void cancel() {
            // The flag is set before disconnecting, so the RuntimeException a disconnect may raise
            // inside build is recognised as a cancel and swallowed.
            cancelled = true;
            // The field is read once into a local so it cannot change between the null check and
            // the disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean isPending() {
            // Pending means build has not started and no cancel has come; a cancel before build
            // makes build add nothing and return null.
            return !running && !finished && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isFinished() {
            return finished;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as a JSON file in app storage with its save time, and loads it back in two
     * steps: load() reads the file and its save time, readPlaylist() makes the list.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to cancel a load. */
        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;

        /**
         * The list that save writes; only the one-argument constructor sets it, so save needs that
         * constructor.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept between load and readPlaylist, so readPlaylist needs a successful
         * load first.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops at the end of the stream or as soon as another thread sets
                // CANCELLED; the check runs once per 8 KB buffer.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without an exception, leaving json unset and the state
                // CANCELLED.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails the load with a JSONException.
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped so callers handle a single exception type; the state is
                // FAILED either way, including for a missing file.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Builds a plain Playlist holding only id, name, folder and items; modes, details and
         * source arrays keep their defaults, and the current index is -1.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // save drops keys whose value is null, so the null fallbacks turn a missing key
                // back into a null field.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                JSONArray rows = json.getJSONArray("items");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // A missing uri or type fails the read with an IOException; a type name that
                    // is not a TrackType throws IllegalArgumentException from valueOf instead.
                    result.items.add(new AudioItem(row.getString("uri"), row.optString("title", null),
                            row.optString("description", null), AudioItem.TrackType.valueOf(row.getString("type"))));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name and keeps it private to the app.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray rows = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put removes a key whose value is null, so a null title or description is
                    // simply absent in the file.
                    rows.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // The time of writing, which load later reads back into timestamp.
                JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("items", rows);
                // The whole file is built in memory and written in one call.
                out.write(file.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
