/*
 * Holds the artist, album and year read from a MediaMetadataRetriever whose source the caller has
 * already set; each field is null where that tag is missing.
 */
package com.cynelor.lagusitinurhaliza;

import android.media.MediaMetadataRetriever;

/** A file's tags. */
class TrackInfo {
    String artist;
    String album;
    String year;

    /** The tags of the retriever's source, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A source with only some of the tags still returns an object, with the missing fields
        // left null.
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
