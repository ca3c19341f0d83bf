/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static query helpers can read it
 * without a service instance. A successful load or expand replaces the static currentPlaylist, and
 * later expand and save intents work on that playlist, so one has to be loaded or set first.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the loader or
 * builder the worker is using.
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

public class Audio610761_PlaylistManager extends IntentService
{
	// Actions
	public static final String ACTION_LOAD =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.broadcast.ERROR";

	// Extra data
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev883951.app1032951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy and broadcastError
	 * read it while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; read by getCurrentPlaylist and replaced by
	 * setCurrentPlaylist and by successful loads and expansions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader or builder of the job in progress, so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Set only by a cancel intent; no code in this class sets it back to false, so it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every result and error broadcast is sent through it, so none leave the
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio610761_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio610761_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the 24-hour
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio610761_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a Playlist only when the stored timestamp is recent enough, otherwise null with a
	 * status saying why. Age is measured from just before loading: a timeBeforeLoading of 10,000
	 * and a timestamp of 4,000 give an age of 6,000, which is accepted with a maxAgeMillis of 0 or
	 * at least 6,000 and marked STALE with 5,000. A negative age, from a timestamp later than the
	 * load start, counts as stale unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long timeBeforeLoading = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A cancelled or failed load returns null without setting a status, so the
				// caller's LOADING stays in place.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
				
				long age = timeBeforeLoading - playlistLoader.timestamp;
				
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
				{
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist here, before onHandleIntent stores it
					// in currentPlaylist and broadcasts it.
					AudioService.playlistLoaded(playlist);
				}
				else setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
				// A missing file has already become NOT_FOUND above; any other IOException ends as
				// ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it answers from any ContextWrapper in the app
	 * without the service running; it gives UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this string, so a receiver can match them
	 * with startsWith; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write sets
	 * ERROR_SAVING and broadcasts an error carrying the filename. Success broadcasts
	 * PLAYLIST_SAVED with the filename. The status is SAVING during the write, which keeps
	 * onDestroy from cancelling the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The wrapping loader is kept in the field so that onStartCommand can flag it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		else error = true;
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The enum name is persisted with commit, which writes synchronously, so getStatus and the is…
	 * helpers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev883951.app1032951.Audio610761.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The error carries the current status name, which tells receivers which step failed, so
	 * setStatus must run before this. The filename and the playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This helper and the next two report the last stored status, which stays as written after the
	 * service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return
		(
			Audio610761_PlaylistManager.getStatus(contextWrapper)
				== PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio610761_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio610761_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result goes out through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy()
	{
		// While a save is running the loader is left alone so the file write can finish; otherwise
		// a pending or running loader is marked cancelled. The builder is cancelled whenever it is
		// pending or running.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
			    	playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		    	}
			}
		}
		
		if (playlistExpander != null)
		{
    		if (playlistExpander.isPending() || playlistExpander.isRunning())
    		{
    			playlistExpander.cancel();
    		}
    	}
    	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
            	Playlist playlist = null;
            	// LOADING is stored before the filename check so that isLoadingOrExpanding reports
            	// true for the whole job.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent the limit is 24 hours, 86,400,000 ms; createLoadIntent
            	// passes 0 instead.
            	long maxAgeMillis = intent.getLongExtra(
            		EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            	
            	if (filename != null && !"".equals(filename))
            	{
	            	playlist = loadPlaylist(filename, maxAgeMillis);
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Cancellation wins over a result: even a loaded playlist is dropped, and the
            	// status becomes CANCELLED_LOADING with an error broadcast. The builder check also
            	// catches a cancel flagged during an earlier expand in this instance.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            		|| (playlistExpander != null && playlistExpander.isCancelled())
            	)
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            	else if (playlist != null)
            	{
            		if (playlist != null)
            		{
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// currentPlaylist is replaced only by a successful load that was not
            			// cancelled.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            	else
            	{
            		// A null playlist without cancellation ends here; EXTRA_STATUS holds the last
            		// status set, such as STALE, NOT_FOUND, ERROR_LOADING or LOADING.
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcastIntent);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	Playlist expandedPlaylist = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	// The build works on this local reference, so a concurrent setCurrentPlaylist does
            	// not change the source halfway through.
            	Playlist playlistToExpand = currentPlaylist;
            	String playlistId = null;
            	
            	if (playlistToExpand != null)
            	{
            		playlistId = playlistToExpand.id;
            		// Each of these extras must name a string-array resource, and an absent extra
            		// reads as 0. The four arrays are passed together to addTracks.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A save needs both a non-empty filename and SAVE_AFTER_EXPANDING set to true;
                	// a null filename passes the first test, and savePlaylist then rejects it with
                	// ERROR_SAVING.
                	boolean savePlaylist = ! "".equals(filename);
                	savePlaylist &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// A cancel that arrived before the build starts returns at once with
                	// CANCELLED_EXPANDING.
                	if (cancelled)
            		{
            			expandedPlaylist = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistToExpand.id);
            			return;
            		}
            		else if (playlistToExpand != null)
                	{
            			Resources resources = getResources();
                		
                		if (resources != null)
                		{
	                		// The builder takes the source id and title, and the lines below copy
	                		// the rest of the metadata before the new tracks are added.
	                		playlistExpander = new Playlist.Builder(
	                			playlistToExpand.id, playlistToExpand.title);
	                		
	                		if (playlistExpander != null)
	                    	{
	                			String[] files = resources.getStringArray(filesResId);
	                			String[] titles = resources.getStringArray(titlesResId);
	                			String[] descriptions = resources.getStringArray(descriptionsResId);
	                			String[] trackTypes = resources.getStringArray(trackTypesResId);
	                			Playlist.Builder builder = playlistExpander;
	                			builder.creator = playlistToExpand.creator;
	                			builder.info = playlistToExpand.info;
	                			builder.annotation = playlistToExpand.annotation;
	                			builder.image = playlistToExpand.image;
	                			expandedPlaylist = builder.addTracks(
	                				files, titles, descriptions, trackTypes).build();
	                    	}
                		}
                	}
            		
            		// The builder can be cancelled from the main thread during addTracks or build,
            		// and any result it produced is then discarded.
            		if (playlistExpander != null && playlistExpander.isCancelled())
            		{
                		expandedPlaylist = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
                	else if (expandedPlaylist != null)
                	{
                		// The order is status, AudioService, currentPlaylist, broadcast, then the
                		// optional save, which moves the status on to SAVING and then SAVED or
                		// ERROR_SAVING.
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the expanded playlist, which currentPlaylist
                		// becomes below.
                		AudioService.playlistExpanded(expandedPlaylist);
                		
                		if (expandedPlaylist != null)
                		{
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = expandedPlaylist;
                			broadcastIntent.putExtra(
                				EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                			broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		
                		if (savePlaylist) savePlaylist(expandedPlaylist, filename);
                	}
                	else
                	{
                		// Reached when the resources are null or the build returned null.
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	}
            	else
            	{
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
        	else if (ACTION_SAVE.equals(action))
        	{
        		// Saves whatever currentPlaylist holds; savePlaylist reports an error when it is
        		// null, for example before any load.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	}
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * reaches the job the worker is running instead of waiting behind it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (playlistLoader != null)
            	{
            		playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            	}
            	if (playlistExpander != null)
            	{
            		playlistExpander.cancel();
            	}
            	// After the flags are set the cancel intent still goes to super.onStartCommand
            	// below, and onHandleIntent does nothing with it.
            	stopSelf();
            }
        }
        
		return super.onStartCommand(intent, flags, startId);
    }
}
