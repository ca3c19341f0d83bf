/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, handling queued
 * intents one at a time on a worker thread and reporting each outcome through local broadcasts.
 * The last loaded or expanded playlist sits in a static field. An expand or save request works on
 * whatever a previous load or expand left there, and other code can read or replace it through the
 * static accessors. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static query methods can report progress from outside the service.
 * Cancel requests are acted on in onStartCommand, on the main thread, so they can reach the loader
 * or expander that is busy with another intent.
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

public class Audio593282_PlaylistManager extends IntentService {

	/**
	 * Used both as the shared preferences file name and as the prefix of every action and
	 * broadcast name; the extras use a different prefix.
	 */
	private final static String PREFERENCES_NAME = "com.mivorio.dev883951.app1032951.Audio593282.PlaylistManager";
	public final static String PLAYLIST_SAVED_BROADCAST = PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
	public final static String PLAYLIST_LOADED_BROADCAST = PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_BROADCAST = PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED_BROADCAST = PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public final static String ERROR_BROADCAST = PREFERENCES_NAME + ".broadcast.ERROR";
	public final static String LOAD_ACTION = PREFERENCES_NAME + ".action.LOAD";
	public final static String SAVE_ACTION = PREFERENCES_NAME + ".action.SAVE";
	public final static String EXPAND_ACTION = PREFERENCES_NAME + ".action.EXPAND";
	public final static String CANCEL_ACTION = PREFERENCES_NAME + ".action.CANCEL";
	public final static String STATUS_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.STATUS";
	public final static String PLAYLIST_ID_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.PLAYLIST_ID";
	public final static String FILENAME_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME";
	public final static String FILES_RES_ID_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev883951.app1032951.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String STATUS_KEY = "STATUS";
	/**
	 * 1000*60*60*24 is 86,400,000, which fits in int arithmetic before widening to long.
	 */
	private final static long ONE_DAY_MILLISECS = 1000*60*60*24;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader currently in use, kept in a field so the main thread can flag it as cancelled;
	 * savePlaylist also replaces it with the loader doing the save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio593282_PlaylistManager() {
		super("Audio593282_PlaylistManager");
	}

	public final static String getPrefix() {
		return PREFERENCES_NAME + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile, whereas an intent without
	 * this extra gets the one-day default.
	 */
	final static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio593282_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; otherwise the stored name must match a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	final static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it reflects the last value any instance wrote, whether or not
	 * the service is running now.
	 */
	final static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	final static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	final static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	final static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// never abort a save in progress
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String action = intent.getAction();
		if(LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLISECS);
			// A missing or empty filename ends the request with ERROR_LOADING before any loader is
			// created.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylistFile(filename, maxAgeMillisecs);
			// Any of the three signals counts as cancellation, including an expander kept from an
			// earlier expand request.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null) {
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylistFile, or LOADING
				// when the loader reported failure without throwing.
				broadcastIntent.putExtra(STATUS_EXTRA, status.name());
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if(EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			boolean saveAfterExpanding = false;
			// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
			// template partway through the expand.
			final Playlist templatePlaylist = currentPlaylist;
			if(templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = templatePlaylist.id;
			final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A null filename passes the empty-string test. If the flag is set, savePlaylist then
			// rejects the null and reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if(templatePlaylist != null) {
				final Resources res = getResources();
				if(res != null) {
					// Stored in the field before building, so a cancel arriving on the main thread
					// can reach it while tracks are added.
					expander = new Playlist.Builder(playlistId, templatePlaylist.title);
					if(expander != null) {
						final String[] filenames = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptionStrings = res.getStringArray(descriptionsResId);
						final String[] trackTypeNames = res.getStringArray(trackTypesResId);
						// The id and title go through the constructor and the remaining metadata
						// is copied here; tracks come only from the resource arrays.
						expander.creator = templatePlaylist.creator;
						expander.info = templatePlaylist.info;
						expander.annotation = templatePlaylist.annotation;
						expander.image = templatePlaylist.image;
						playlist = expander
								.addTracks(filenames, titles, descriptionStrings, trackTypeNames)
								.build();
					}
				}
			}
			// A cancel during building wins even if build returned a playlist.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(playlist != null) {
				// Success order: the status becomes EXPANDED, AudioService is told, the static
				// playlist is replaced, the broadcast goes out, and last comes the optional save,
				// which writes its own SAVING and SAVED statuses.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if(saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if(SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static playlist holds; a null playlist or filename ends in
			// ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		} else if(CANCEL_ACTION.equals(action)) {
			// nothing to do here; cancelling is handled in onStartCommand()
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				// flag the loader so that it aborts
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id asks the service to stop even if other requests are
				// queued; onDestroy then runs its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on every failure path after setting the matching status; only the success path
	 * sets FRESH and tells AudioService.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					// Example: with a max age of 86,400,000 and a stored timestamp 90,000,000 ms
					// before the start time, the age exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative age, which is also STALE. A max age
					// of 0 or less skips the check.
					final long age = time - loader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader stored in the field, where onDestroy skips it
	 * while the status is SAVING. Every failure, including bad arguments, falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				localBroadcastManager.sendBroadcast(intent);
				return; // return on success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns;
	 * blocking here is acceptable because callers run on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status before calling this; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

}
