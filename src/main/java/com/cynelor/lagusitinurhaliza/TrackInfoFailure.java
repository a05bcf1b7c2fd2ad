/*
 * Serves as a lookup's failure action: it closes the activity's dialog 3 and shows a long toast
 * saying the track info could not be read.
 */
package com.cynelor.lagusitinurhaliza;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
		private final Audio569846 activity;
		
		TrackInfoFailure(Audio569846 activity) {
				this.activity = activity;
		}


		@Override
		public final void run() {
				// Only dismisses dialog 3 and shows a toast. The info dialog is not opened.
				this.activity.removeDialog(3);

				Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
