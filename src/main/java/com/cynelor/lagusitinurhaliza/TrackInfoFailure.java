package com.cynelor.lagusitinurhaliza;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
		private final Audio569846 this$0;
		
		TrackInfoFailure(Audio569846 this$0) {
				this.this$0 = this$0;
		}


		@Override
		public final void run() {
				// Only dismisses dialog 3 and shows a toast. The info dialog is not opened.
				this.this$0.removeDialog(3);

				Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
