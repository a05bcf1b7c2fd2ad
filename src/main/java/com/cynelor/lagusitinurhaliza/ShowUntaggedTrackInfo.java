package com.cynelor.lagusitinurhaliza;

final class ShowUntaggedTrackInfo implements Runnable {
		private final AudioItem val$item;
		private final Audio569846 this$0;
		
		ShowUntaggedTrackInfo(Audio569846 this$0, AudioItem audioItem) {
				this.this$0 = this$0;
				this.val$item = audioItem;
		}


		@Override
		public final void run() {
				this.this$0.removeDialog(3);

				// This ends in the same state as a null track info, except that playback is reset
				// before the fields are set.
				this.this$0.resetPlaybackState();
				this.this$0.trackInfoTitle = this.val$item.title;
				this.this$0.trackInfoArtist = "";
				this.this$0.trackInfoAlbum = "";
				this.this$0.trackInfoYear = "";
				this.this$0.trackInfoShoutcast = "";
				this.this$0.trackInfoDescription = this.val$item.description;

				this.this$0.updateTrackDisplay();
				this.this$0.showingTrackInfo = true;
				this.this$0.showDialog(2);
		}
}
