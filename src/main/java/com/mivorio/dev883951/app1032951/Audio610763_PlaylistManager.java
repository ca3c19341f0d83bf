/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is... helpers. The last loaded or expanded playlist is kept in a
 * static field that outlives any one service instance, and expand and save both act on it, so they
 * have nothing to work on until a load has succeeded. Cancel intents are caught in onStartCommand
 * on the main thread, which marks flags that the running job checks once its work returns.
 */
package com.mivorio.dev883951.app1032951;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610763_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, so it exists before any intent is handled; every reply goes out through it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean canceled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist loadedPlaylist;

	public Audio610763_PlaylistManager() {
		super("Audio610763_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old it is; an intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio610763_PlaylistManager.ACTION_LOAD, null, context, Audio610763_PlaylistManager.class);
		intent.putExtra(Audio610763_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio610763_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a cancelled or failed load, a stale file, a missing file or an I/O error,
	 * and in every case except the first two it also records a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this,filename);
				// Neither exit changes the status, so it stays LOADING; onHandleIntent then
				// reports a cancelled loader as CANCELLED_LOADING and a failed one as
				// PLAYLIST_NOT_LOADED.
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					return playlist;
				}
				// Example: now 10,000, stored timestamp 4,000 and max age 5,000 give an age of
				// 6,000, which is past the limit, so the result is STALE and null; a timestamp
				// later than now gives a negative age and is also STALE.
				long ageMillis = now - this.playlistStore.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || maxAgeMillis < ageMillis)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistStore.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}
	public static String getActionPrefix(){
		return "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager.";
	}
	/**
	 * Static initializers run in textual order, so ACTION_PREFIX must stay above the constants
	 * that are built from it.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a different prefix from the actions, so receivers must match these exact strings.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev883951.app1032951.Audio610763.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a constant of the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return Audio610763_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio610763_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Read from preferences, not from the field, so these work without a service instance; if the
	 * process dies mid-job, the in-progress value stays stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a write is not cut off, while an expander
		// is cancelled whenever it is pending or running.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistStore != null
				&& (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				// Create (and load) a new playlist from file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename goes straight to ERROR_LOADING, and the error broadcast
				// then carries no filename.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// A cancelled expander left over from an earlier expand job in this instance
					// also counts as a cancel here.
					if (!this.canceled
							&& !(this.playlistStore != null && this.playlistStore.isCancelled())
							&& !(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent reply = null;
							if (playlist != null) {
								reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_LOADED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getLoadedPlaylist already see it.
								Audio610763_PlaylistManager.loadedPlaylist = playlist;
								reply.putExtra(EXTRA_FILENAME, filename);
								reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(reply);
							}
						}  else {
							// Failed to load a valid playlist
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why the load failed: NOT_FOUND, STALE or
							// ERROR_LOADING, or LOADING when the loader failed without setting
							// one.
							reply.putExtra(EXTRA_STATUS, this.status.name());
							reply.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(reply);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// create a new expander for the currently loaded playlist
				Playlist playlist = Audio610763_PlaylistManager.loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expanded = null;
					// All four extras must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id with no resource, such as the default
					// 0, and nothing here catches it.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID ,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING ,false);
					if (canceled) {
						expanded = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id, title and metadata, and takes its
							// tracks from the four parallel arrays.
							this.playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descs = resources.getStringArray(descsId);
									String[] types = resources.getStringArray(typesId);
									Playlist.Builder expander = this.playlistExpander;
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									expanded = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// Checked after building, because a cancel from the main thread can arrive
					// while addTracks is running.
					if (this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) {
						expanded = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
					} else {
						if (expanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// Order is AudioService first, then the static playlist is replaced,
							// then the broadcast, then the optional save, so listeners learn of
							// the expansion before any save result.
							AudioService.playlistExpanded(expanded);
							Intent reply = null;
							if (expanded != null) {
								reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								Audio610763_PlaylistManager.loadedPlaylist = expanded;
								reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(reply);
							}
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is loaded now; with none loaded, or no filename, the
				// result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio610763_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early; a null playlist, an empty or null filename and an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and because the status is SAVING, onDestroy will not
			// cancel it.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(reply);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename,null);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the next broadcast goes
	 * out and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS,status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status; the filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(reply);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is busy; super still
		// queues the intent, where onHandleIntent treats it as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.canceled = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
