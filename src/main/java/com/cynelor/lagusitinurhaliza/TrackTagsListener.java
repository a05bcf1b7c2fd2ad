package com.cynelor.lagusitinurhaliza;

final class TrackTagsListener implements TrackInfoListener {
		private final AudioItem val$item;
		private final Audio569846 this$0;
		
		TrackTagsListener(Audio569846 this$0, AudioItem audioItem) {
				this.this$0 = this$0;
				this.val$item = audioItem;
		}


		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
				// Dialog 3 is removed before dialog 2 is shown.
				this.this$0.removeDialog(3);

				this.this$0.trackInfoTitle = this.val$item.title;
				// A null result still shows the info dialog, with empty strings rather than null
				// for artist, album and year.
				if (trackInfo != null) {
						this.this$0.trackInfoArtist = trackInfo.artist;
						this.this$0.trackInfoAlbum = trackInfo.album;
						this.this$0.trackInfoYear = trackInfo.year;
				} else {
						this.this$0.trackInfoArtist = "";
						this.this$0.trackInfoAlbum = "";
						this.this$0.trackInfoYear = "";
				}
				// The comment field is always cleared.
				this.this$0.trackInfoShoutcast = "";
				this.this$0.trackInfoDescription = this.val$item.description;

				this.this$0.updateTrackDisplay();
				this.this$0.showingTrackInfo = true;
				this.this$0.resetPlaybackState();
				this.this$0.showDialog(2);
		}
}
