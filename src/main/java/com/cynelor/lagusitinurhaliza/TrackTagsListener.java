/*
 * Shows a file's tags in the activity's info dialog for the captured item. Title and description
 * come from the item, while artist, album and year come from the lookup.
 */
package com.cynelor.lagusitinurhaliza;

final class TrackTagsListener implements TrackInfoListener {
		private final AudioItem item;
		private final Audio569846 activity;
		
		TrackTagsListener(Audio569846 activity, AudioItem audioItem) {
				this.activity = activity;
				this.item = audioItem;
		}


		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
				// Dialog 3 is removed before dialog 2 is shown.
				this.activity.removeDialog(3);

				this.activity.trackInfoTitle = this.item.title;
				// A null result still shows the info dialog, with empty strings rather than null
				// for artist, album and year.
				if (trackInfo != null) {
						// A tag that is missing from an otherwise tagged file stays null here
						// rather than becoming an empty string.
						this.activity.trackInfoArtist = trackInfo.artist;
						this.activity.trackInfoAlbum = trackInfo.album;
						this.activity.trackInfoYear = trackInfo.year;
				} else {
						this.activity.trackInfoArtist = "";
						this.activity.trackInfoAlbum = "";
						this.activity.trackInfoYear = "";
				}
				// The stream status is always cleared.
				this.activity.trackInfoShoutcast = "";
				this.activity.trackInfoDescription = this.item.description;

				this.activity.resetTrackInfoScroll();
				this.activity.showingTrackInfo = true;
				// Unlike ShowUntaggedTrackInfo, the lookup ends after the fields are set, just
				// before dialog 2 opens.
				this.activity.endTrackInfoLookup();
				this.activity.showDialog(2);
		}
}
