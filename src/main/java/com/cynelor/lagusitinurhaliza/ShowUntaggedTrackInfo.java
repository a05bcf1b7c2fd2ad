/*
 * Fills the activity's track-info fields from the item alone, with empty tag and stream fields,
 * then swaps dialog 3 for dialog 2. It touches the activity's dialogs, so it belongs on the main
 * thread.
 */
package com.cynelor.lagusitinurhaliza;

final class ShowUntaggedTrackInfo implements Runnable {
		private final AudioItem item;
		private final Audio569846 activity;
		
		ShowUntaggedTrackInfo(Audio569846 activity, AudioItem audioItem) {
				this.activity = activity;
				this.item = audioItem;
		}


		@Override
		public final void run() {
				this.activity.removeDialog(3);

				// This ends in the same state as a null track info, except that the lookup is ended
				// before the fields are set.
				this.activity.endTrackInfoLookup();
				this.activity.trackInfoTitle = this.item.title;
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
				this.activity.trackInfoShoutcast = "";
				this.activity.trackInfoDescription = this.item.description;

				this.activity.resetTrackInfoScroll();
				// The flag is set before showDialog, so it is already true when dialog 2 is built.
				this.activity.showingTrackInfo = true;
				this.activity.showDialog(2);
		}
}
