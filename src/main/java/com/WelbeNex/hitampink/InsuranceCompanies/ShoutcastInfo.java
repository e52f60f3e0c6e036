/*
 * Parses a stream server's status page into listener counts, an up flag, the bitrate and the song
 * title. parse returns a new object or null, while none() always returns the same shared empty
 * instance.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/**
 * A live stream server's status. Its status page (/7.html) holds one line of seven comma-separated
 * values: current listeners, status (1 when the stream is up), peak listeners, maximum listeners,
 * unique listeners, bitrate and the song title.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one "no data" instance; the screens compare it by identity. */
    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; null when it does not hold the seven values. */
    public static ShoutcastInfo parse(String page) {
        // Tags are stripped and the split stops at seven parts, so commas inside the title stay in
        // it: "<body>3,1,10,100,5,128,A, B</body>" gives the title "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed and may be empty.
        info.songTitle = values[6];
        return info;
    }
}
