/*
 * Holds one snapshot of a station's listener counts, status, bitrate and title, made by parse from
 * the status page text; a shared EMPTY instance stands for no data.
 */
package com.cynelor.lagusitinurhaliza;

/** A live station's status, as its status page (7.html) gives it. */
class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult();

    int currentListeners;
    int onlineStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String streamTitle = "";

    /** The one result that holds nothing. */
    static PlaylistResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the page's text: current listeners, status, peak, maximum, unique listeners, bitrate
     * and stream title, separated by commas (the title may hold commas). Null for a short or
     * malformed page.
     */
    static PlaylistResult parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps any commas of the title in the last
        // field. Example: "<body>5,1,9,100,7,128,Song, Live</body>" gives 5 listeners, status 1,
        // bitrate 128 and title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        PlaylistResult result = new PlaylistResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamTitle = fields[6].trim();
        return result;
    }
}
