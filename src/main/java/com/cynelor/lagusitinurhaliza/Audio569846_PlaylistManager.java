/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each action handler records its progress
 * through setStatus, which writes both an instance field and a shared-preferences entry, so the
 * static helpers can report LOADING, EXPANDING or SAVING without a live service instance. The
 * loaded or expanded Playlist is kept in a static field shared by all instances: LOAD and EXPAND
 * replace it on success, and SAVE writes whatever it holds. A CANCEL intent is handled at once in
 * onStartCommand on the main thread by flagging the loader, the expander and the instance, and the
 * worker-thread handlers check those flags after their long steps.
 */
package com.cynelor.lagusitinurhaliza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569846_PlaylistManager extends IntentService {

		/**
		 * Prefix for both the incoming command actions and the outgoing broadcast actions;
		 * getActionPrefix exposes it so receivers can build matching filters.
		 */
		static final String ACTION_PREFIX = "com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager.";

		/** Broadcast actions ********************************************************************/
		/** The playlist has been loaded */
		public static final String ACTION_BROADCAST_PLAYLIST_LOADED = Audio569846_PlaylistManager.ACTION_PREFIX
						+ "broadcast.PLAYLIST_LOADED";
		/** The playlist could not be loaded */
		public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Audio569846_PlaylistManager.ACTION_PREFIX
						+ "broadcast.PLAYLIST_NOT_LOADED";
		/** The playlist has been saved */
		public static final String ACTION_BROADCAST_PLAYLIST_SAVED = Audio569846_PlaylistManager.ACTION_PREFIX
						+ "broadcast.PLAYLIST_SAVED";
		/** The playlist has been expanded */
		public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = Audio569846_PlaylistManager.ACTION_PREFIX
						+ "broadcast.PLAYLIST_EXPANDED";
		/** An error has occurred */
		public static final String ACTION_BROADCAST_ERROR = Audio569846_PlaylistManager.ACTION_PREFIX
						+ "broadcast.ERROR";

		/** Status ********************************************************************************/
		// The status is kept in shared preferences, so that it can be read statically,
		// also after the service instance has been destroyed
		static final String PLAYLIST_MANAGER_PREF = "com.cynelor.lagusitinurhaliza.Audio569846.PlaylistManager";

		/** Static fields for intent's extra *****************************************************/
		static final String PLAYLIST_MANAGER_PKG = "com.cynelor.lagusitinurhaliza." + "PlaylistManager";
		/**
		 * Extra keys use the PLAYLIST_MANAGER_PKG prefix, not ACTION_PREFIX, so a receiver must
		 * use these exact constants to read them.
		 */
		private static final String EXTRA_FILENAME = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.FILENAME";
		private static final String EXTRA_FILES_RES_ID = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.SAVE_AFTER_EXPANDING";
		private static final String EXTRA_PLAYLIST_ID = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.PLAYLIST_ID";
		private static final String EXTRA_STATUS = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.STATUS";
		/**
		 * Used in the load intent: maximum age in milliseconds of a loaded
		 * playlist; 0 or less disables the check
		 */
		private static final String EXTRA_MAX_AGE_MILLISECS = Audio569846_PlaylistManager.PLAYLIST_MANAGER_PKG + ".extra.MAX_AGE_MILLISECS";

		/** Static fields for intent's action *****************************************************/
		private static final String ACTION_LOAD = Audio569846_PlaylistManager.ACTION_PREFIX + "action.LOAD";
		/**
		 * CANCEL is acted on in onStartCommand; when it later reaches onHandleIntent it does
		 * nothing.
		 */
		private static final String ACTION_CANCEL = Audio569846_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
		private static final String ACTION_SAVE = Audio569846_PlaylistManager.ACTION_PREFIX + "action.SAVE";
		private static final String ACTION_EXPAND = Audio569846_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

		/**
		 * Set in onCreate; every broadcast from the handlers relies on it being non-null.
		 */
		private LocalBroadcastManager broadcaster;
		/**
		 * Static, so it outlives the service instance and is what getCurrentPlaylist, EXPAND and
		 * SAVE read.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Volatile because onStartCommand and onDestroy run on the main thread while
		 * onHandleIntent runs on the worker thread; a new loader is created for each load and each
		 * save.
		 */
		private volatile Playlist.PlaylistFile playlistLoader;
		private volatile Playlist.PlaylistExpander playlistExpander;
		/**
		 * Set only by CANCEL in onStartCommand, and nothing in this class clears it, so it affects
		 * every later LOAD and EXPAND handled by this instance.
		 */
		private volatile boolean cancelled;
		/**
		 * Mirrors the "STATUS" preference written by setStatus; broadcasts carry its name as
		 * EXTRA_STATUS.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

		/** Constructor **************************************************************************/
		public Audio569846_PlaylistManager() {
				// The name is passed to IntentService, which uses it for its worker thread.
				super("Audio569846_PlaylistManager");
		}

		/**
		 * Creates a LOAD intent for the given file, without age limit
		 *
		 * @param filename
		 */
		static Intent createLoadIntent(Context context, String filename) {
				// The explicit component means only this service receives the intent.
				final Intent intent = new Intent(Audio569846_PlaylistManager.ACTION_LOAD, null, context,
								Audio569846_PlaylistManager.class);
				intent.putExtra(Audio569846_PlaylistManager.EXTRA_FILENAME, filename);
				// 0 disables the age check. Without this extra, onHandleIntent would default to
				// one day.
				intent.putExtra(Audio569846_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
				return intent;
		}

		/**
		 * Returns the loaded playlist, or null if it was cancelled, failed, stale or missing. The
		 * time is taken before loading, so slow reads don't age the file. With the one-day default
		 * of 86,400,000 ms, a file stamped 90,000,000 ms earlier gives an age over the limit, so
		 * it becomes STALE and null is returned. A negative age, from a timestamp in the future,
		 * is also STALE unless maxAgeMillis is 0 or less.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillis) {
				Playlist playlist = null;
				this.playlistLoader = new Playlist.PlaylistFile();
				if (this.playlistLoader != null) {
						try {
								final long currentTime = System.currentTimeMillis();
								this.playlistLoader.load(this, filename);
								// On cancel or failure no status is set here, so the caller's
								// LOADING stays in place until onHandleIntent decides what to
								// report.
								if (this.playlistLoader.isCancelled()
												|| this.playlistLoader.state == Playlist.PlaylistFile.State.FAILED) {
										// Cancelled or failed: nothing is returned
										return playlist;
								}
								final long ageInMillis = currentTime
												- this.playlistLoader.timestampMillis;
								if (maxAgeMillis <= 0
												|| (ageInMillis >= 0 && !(ageInMillis > maxAgeMillis))) {
										// The playlist is recent enough
										playlist = new Playlist(this.playlistLoader, this);
										this.setStatus(PlaylistStatus.FRESH);
										// AudioService is told about the playlist before
										// onHandleIntent stores it in currentPlaylist and
										// broadcasts PLAYLIST_LOADED.
										AudioService.onPlaylistLoaded(playlist);
								} else {
										// The playlist is too old
										this.setStatus(PlaylistStatus.STALE);
								}
						} catch (FileNotFoundException x) {
								this.setStatus(PlaylistStatus.NOT_FOUND);
						} catch (IOException e) {
								e.printStackTrace();
								this.setStatus(PlaylistStatus.ERROR_LOADING);
						}
				}
				return playlist;
		}

		/**
		 * Read playlist status from shared preferences
		 *
		 * @param context
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
				// Returns UNKNOWN when no status has been written; PlaylistStatus.valueOf throws
				// IllegalArgumentException if the stored string names no constant.
				PlaylistStatus status = PlaylistStatus.UNKNOWN;
				final SharedPreferences prefs = context.getSharedPreferences(
								Audio569846_PlaylistManager.PLAYLIST_MANAGER_PREF,
								Context.MODE_PRIVATE);
				if (prefs != null && prefs.contains("STATUS")) {
						status = PlaylistStatus.valueOf(prefs.getString("STATUS",
										PlaylistStatus.UNKNOWN.name()));
				}
				return status;
		}

		public static String getActionPrefix() {
				return Audio569846_PlaylistManager.ACTION_PREFIX;
		}

		/**
		 * Lets clients replace the shared playlist; a later SAVE writes whatever is stored here.
		 */
		static void setCurrentPlaylist(Playlist playlist) {
				Audio569846_PlaylistManager.currentPlaylist = playlist;
		}

		/**
		 * Save a playlist to a file
		 *
		 * @param playlist
		 * @param filename
		 */
		private void savePlaylist(Playlist playlist, String filename) {
				// A null or empty filename or a missing playlist is reported as ERROR_SAVING, with
				// the bad filename included when it isn't null.
				if (playlist == null || filename == null || "".equals(filename)) {
						this.setStatus(PlaylistStatus.ERROR_SAVING);
						this.broadcastError(filename, null);
						return;
				}
				DataOutputStream dos = null;
				// With status SAVING, onDestroy leaves the loader alone, so a write already in
				// progress is not flagged as cancelled.
				this.setStatus(PlaylistStatus.SAVING);
				this.playlistLoader = new Playlist.PlaylistFile(
								playlist);
				if (this.playlistLoader == null) {
						return;
				}
				try {
						// The loader's state moves from SAVING to DONE on success or to FAILED on
						// an IOException.
						this.playlistLoader.state = Playlist.PlaylistFile.State.SAVING;
						try {
								// MODE_PRIVATE replaces any existing file with the same name, so
								// the old contents are lost once writing starts.
								dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(
												filename, Context.MODE_PRIVATE)));
								this.playlistLoader.write(dos);
								this.playlistLoader.state = Playlist.PlaylistFile.State.DONE;
						} catch (IOException e) {
								this.playlistLoader.state = Playlist.PlaylistFile.State.FAILED;
								// Rethrown so the outer catch reports ERROR_SAVING; the finally
								// block still flushes and closes, and the nested finally closes
								// even if flush throws.
								throw e;
						} finally {
								if (dos != null) {
										try {
												dos.flush();
										} finally {
												dos.close();
										}
								}
						}
						// Reached only when writing, flushing and closing all succeeded; an
						// IOException from flush or close also goes to the outer catch.
						this.setStatus(PlaylistStatus.SAVED);
						final Intent intent = new Intent();
						intent.setAction(Audio569846_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(Audio569846_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(intent);
						// Returns so the error reporting below runs only after an IOException.
						return;
				} catch (IOException e) {
						e.printStackTrace();
				}
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
		}

		/**
		 * Write the status of the playlist to preferences
		 *
		 * @param status
		 */
		private void setStatus(PlaylistStatus status) {
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				this.status = status;
				final SharedPreferences prefs = this.getSharedPreferences(
								Audio569846_PlaylistManager.PLAYLIST_MANAGER_PREF,
								Context.MODE_PRIVATE);
				if (prefs != null) {
						final SharedPreferences.Editor editor = prefs.edit();
						if (editor != null) {

								editor.putString("STATUS", this.status.name());
								editor.commit();
						}
				}
		}

		private void broadcastError(String filename, String playlistId) {
				final Intent intent = new Intent();
				intent.setAction(Audio569846_PlaylistManager.ACTION_BROADCAST_ERROR);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the current status name, so receivers can tell the cause apart; callers
				// set the status first.
				intent.putExtra(Audio569846_PlaylistManager.EXTRA_STATUS, this.status.name());
				if (filename != null) {
						intent.putExtra(Audio569846_PlaylistManager.EXTRA_FILENAME, filename);
				}
				if (playlistId != null) {
						intent.putExtra(Audio569846_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
				}
				this.broadcaster.sendBroadcast(intent);
		}

		/** Method for clients */
		static Playlist getCurrentPlaylist() {
				return Audio569846_PlaylistManager.currentPlaylist;
		}

		/**
		 * Statically check whether the playlist manager is in the middle of an expanding
		 * operation
		 *
		 * @param svc
		 */
		static boolean isExpanding(ContextWrapper svc) {
				// Reads the preference rather than an instance field, so it works whether or not a
				// service instance exists.
				return readStatus(svc) == PlaylistStatus.EXPANDING;
		}

		/**
		 * Statically check whether the playlist manager is in the middle of a loading
		 * operation or of an expanding operation
		 *
		 * @param svc
		 */
		static boolean isLoadingOrExpanding(ContextWrapper svc) {
				final PlaylistStatus status = readStatus(svc);
				return status == PlaylistStatus.LOADING
								|| status == PlaylistStatus.EXPANDING;
		}

		/**
		 * Statically check whether the playlist manager is in the middle of a saving
		 * operation or of an expanding operation
		 *
		 * @param svc
		 */
		static boolean isSavingOrExpanding(ContextWrapper svc) {
				final PlaylistStatus status = readStatus(svc);
				return status == PlaylistStatus.SAVING
								|| status == PlaylistStatus.EXPANDING;
		}

		@Override
		public void onCreate() {
				super.onCreate();
				// IntentService calls onCreate before any onHandleIntent, so the broadcaster
				// exists for every handler.
				this.broadcaster = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy() {
				// For files which are being loaded or expanded, I set a cancellation
				// request on the playlistLoader/playlistExpander
				if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
						if (this.playlistLoader.state == Playlist.PlaylistFile.State.LOADING
										|| this.playlistLoader.state == Playlist.PlaylistFile.State.SAVING) {
								this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
						}
				}
				if (this.playlistExpander != null) {
						if (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
										|| this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
								// Only a PENDING or RUNNING expander is cancelled; one that has
								// finished is left as it is.
								this.playlistExpander.cancel();
						}
				}
				super.onDestroy();
		}

		/** We define what the Service must do with each incoming call ****************************/
		@Override
		protected void onHandleIntent(Intent intent) {
				// Dispatches on the action; a null intent or an unknown action does nothing.
				String action;
				if (intent != null) {
						action = intent.getAction();
						if (Audio569846_PlaylistManager.ACTION_LOAD.equals(action)) {
								this.setStatus(PlaylistStatus.LOADING);
								final String filename = intent.getStringExtra(Audio569846_PlaylistManager.EXTRA_FILENAME);
								// If the extra is absent, the limit defaults to one day;
								// createLoadIntent passes 0 to turn the check off.
								final long maxAgeMillis = intent.getLongExtra(
												Audio569846_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
												DateUtils.DAY_IN_MILLIS);
								if (filename == null || "".equals(filename)) {
										this.setStatus(PlaylistStatus.ERROR_LOADING);
										this.broadcastError(filename, null);
										return;
								}
								final Playlist audioItems = this.loadPlaylist(filename, maxAgeMillis);
								// Three cancellation sources are checked: the instance flag, the
								// loader, and an expander that may be left over from an earlier
								// EXPAND handled by this instance.
								if (this.cancelled
												|| (this.playlistLoader != null && this.playlistLoader
												.isCancelled())
												|| (this.playlistExpander != null && this.playlistExpander
												.isCancelled())) {
										this.setStatus(PlaylistStatus.CANCELLED_LOADING);
										this.broadcastError(filename, null);
										return;
								}
								// On success the shared playlist is replaced before the broadcast,
								// so receivers calling getCurrentPlaylist get the new one.
								if (audioItems != null) {
										if (audioItems != null) {
												final Intent broadcastIntent = new Intent();
												broadcastIntent
																.setAction(Audio569846_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
												broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												Audio569846_PlaylistManager.currentPlaylist = audioItems;
												broadcastIntent.putExtra(
																Audio569846_PlaylistManager.EXTRA_FILENAME,
																filename);
												broadcastIntent.putExtra(
																Audio569846_PlaylistManager.EXTRA_PLAYLIST_ID,
																audioItems.playlistId);
												this.broadcaster.sendBroadcast(broadcastIntent);
										}
								} else {
										// The status sent here is STALE, NOT_FOUND, ERROR_LOADING
										// or, after a failed load, still LOADING.
										final Intent broadcastIntent = new Intent();
										broadcastIntent
														.setAction(Audio569846_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra(Audio569846_PlaylistManager.EXTRA_STATUS,
														this.status.name());
										broadcastIntent.putExtra(Audio569846_PlaylistManager.EXTRA_FILENAME,
														filename);
										this.broadcaster.sendBroadcast(broadcastIntent);
								}
								return;
						} else if (Audio569846_PlaylistManager.ACTION_EXPAND.equals(action)) {
								// EXPAND works on the shared playlist, so a LOAD must have
								// succeeded first or this reports ERROR_EXPANDING.
								this.setStatus(PlaylistStatus.EXPANDING);
								final Playlist playlist = Audio569846_PlaylistManager.currentPlaylist;
								if (playlist == null) {
										this.setStatus(PlaylistStatus.ERROR_EXPANDING);
										this.broadcastError(null, null);
										return;
								}
								final String oldPlaylistId = playlist.playlistId;
								Playlist audioItems = null;
								// Each resource id defaults to 0 when its extra is absent; the
								// four string arrays are read by these ids and passed together to
								// expand.
								final int filesRId = intent.getIntExtra(Audio569846_PlaylistManager.EXTRA_FILES_RES_ID,
												0);
								final int titlesRId = intent.getIntExtra(Audio569846_PlaylistManager.EXTRA_TITLES_RES_ID,
												0);
								final int descRId = intent.getIntExtra(Audio569846_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
												0);
								final int tracktypesRId = intent.getIntExtra(
												Audio569846_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
												0);
								final String filename = intent.getStringExtra(Audio569846_PlaylistManager.EXTRA_FILENAME);
								// Saving needs the flag and a non-empty filename; a null filename
								// passes this check and is then rejected in savePlaylist with
								// ERROR_SAVING.
								final boolean save = !"".equals(filename)
												&& intent
												.getBooleanExtra(
																Audio569846_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
																false);
								// A CANCEL received earlier in this instance reports the
								// cancellation and skips expansion; audioItems stays null.
								if (this.cancelled) {
										this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
										this.broadcastError(null, playlist.playlistId);
								} else if (playlist != null) {
										final Resources r = this.getResources();
										if (r != null) {
												this.playlistExpander = new Playlist.PlaylistExpander(
																playlist.playlistId, playlist.name);
												if (this.playlistExpander != null) {
														final String[] files = r.getStringArray(filesRId);
														final String[] titles = r.getStringArray(titlesRId);
														final String[] descriptions = r.getStringArray(descRId);
														final String[] tracktypes = r
																		.getStringArray(tracktypesRId);

														// The expander receives the original playlist's id
														// and name in its constructor and its other metadata
														// here, so the expanded playlist keeps them.
														this.playlistExpander.title = playlist.title;
														this.playlistExpander.language = playlist.language;
														this.playlistExpander.description = playlist.description;
														this.playlistExpander.category = playlist.category;
														audioItems = this.playlistExpander.expand(files,
																titles, descriptions, tracktypes).toPlaylist();
												}
										}
								}
								// A cancelled expander takes precedence over any result, and the
								// error carries the id read before expansion.
								if (this.playlistExpander != null
												&& this.playlistExpander.isCancelled()) {
										this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
										this.broadcastError(null, oldPlaylistId);
								} else if (audioItems != null) {
										// AudioService is notified with the playlist read at the
										// start, before currentPlaylist is replaced by the
										// expanded one.
										this.setStatus(PlaylistStatus.EXPANDED);
										// Update status in service
										AudioService.onPlaylistExpanded(playlist);
										if (audioItems != null) {
												final Intent broadcastIntent = new Intent();
												broadcastIntent
																.setAction(Audio569846_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
												broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												Audio569846_PlaylistManager.currentPlaylist = audioItems;
												broadcastIntent.putExtra(
																Audio569846_PlaylistManager.EXTRA_PLAYLIST_ID,
																audioItems.playlistId);
												this.broadcaster.sendBroadcast(broadcastIntent);
										}
										// Saving runs after the EXPANDED broadcast, so the stored
										// status then becomes SAVING and ends as SAVED or
										// ERROR_SAVING.
										if (save) {
												this
																.savePlaylist(audioItems, filename);
										}
								} else {
										// The expansion failed
										this.setStatus(PlaylistStatus.ERROR_EXPANDING);
										this.broadcastError(null, oldPlaylistId);
								}
								return;
						} else if (Audio569846_PlaylistManager.ACTION_SAVE.equals(action)) {
								// Saves the static shared playlist, which may have been set by
								// LOAD, EXPAND or setCurrentPlaylist.
								this.setStatus(PlaylistStatus.SAVING);
								this
												.savePlaylist(
																Audio569846_PlaylistManager.currentPlaylist,
																intent.getStringExtra(Audio569846_PlaylistManager.EXTRA_FILENAME));
								return;
						} else if (Audio569846_PlaylistManager.ACTION_CANCEL.equals(action)) {
								// Cancellation is handled in onStartCommand
								return;
						}
				}
				return;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
				if (intent != null) {
						final String action = intent.getAction();
						// Handled here on the main thread so it takes effect while the worker
						// thread is still busy with a long load or expansion.
						if (Audio569846_PlaylistManager.ACTION_CANCEL.equals(action)) {
								// Cancel any running load or expansion and stop the service
								this.cancelled = true;
								if (this.playlistLoader != null) {
										this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
								}
								if (this.playlistExpander != null) {
										this.playlistExpander.cancel();
								}
								this.stopSelf();
						}
				}
				// The superclass queues every intent for onHandleIntent, including CANCEL, which
				// is then ignored there.
				return super.onStartCommand(intent, flags, startId);
		}

}
