/*
 * Connects a stream-status lookup to the activity: results go to showTrackInfo together with the
 * captured item, and failure statuses record the stream's address.
 */
package com.cynelor.lagusitinurhaliza;

final class StreamInfoListener implements PlaylistListener {
		private final AudioItem item;
		private final Audio569846 activity;
		
		StreamInfoListener(Audio569846 activity, AudioItem audioItem) {
				this.activity = activity;
				this.item = audioItem;
		}


		@Override
		public final void onPlaylistResult(PlaylistResult result) {
				// Forwards the result together with the item captured when the listener was made.
				this.activity.showTrackInfo(this.item, result);
		}


		@Override
		public final void onPlaylistStatus(String url, int status) {
				// Only statuses -3 and -1 record the stream's address on the activity, so that it is
				// not asked again. Other statuses are ignored.
				if (status == -3 || status == -1) {
						// A later failure overwrites this, so only the most recent bad address is
						// kept.
						this.activity.lastBadHtml = url;
				}
		}
}
