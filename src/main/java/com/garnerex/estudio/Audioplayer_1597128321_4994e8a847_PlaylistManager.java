/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks taken from resource string arrays, and saves it back to a file. Intents are handled one
 * at a time on the service's worker thread. Each step records its progress both in a volatile
 * field and in private SharedPreferences under one key, so the static helpers can read the status
 * from any context. The static currentPlaylist is shared across the process: a load sets it, an
 * expand replaces it, and a save writes it. Results go out as local broadcasts carrying a file
 * name, a playlist id or a status name. Cancel intents are acted on in onStartCommand on the main
 * thread, which marks the running loader or expander cancelled.
 */
package com.garnerex.estudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597128321_4994e8a847_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and read or
     * cancel them while onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives the service instance, which the system destroys once its queue drains;
     * getCurrentPlaylist and setCurrentPlaylist expose it to the rest of the package.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_NAME = "com.garnerex.estudio.Audioplayer_1597128321_4994e8a847.PlaylistManager";
    static final String PREFIX = "com.garnerex.estudio.Audioplayer_1597128321_4994e8a847.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, not PREFIX, so they do not start with the action prefix
     * returned by getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.garnerex.estudio.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; this is the maximum age a load intent uses when it
     * carries no max-age extra.
     */
    private static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Set only by a cancel intent and never reset here, so it stays true for the rest of this
     * instance's life and every later load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the status persisted by saveStatus, so it works without a running service; it gives
     * UNKNOWN when the key was never written, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                PREFS_NAME,
                    Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(
                    preferences.getString(
                        STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1597128321_4994e8a847_PlaylistManager() {
		super("Audioplayer_1597128321_4994e8a847_PlaylistManager");
	}

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, which only applies when
     * maxAge > 0, so this intent loads the file however old it is.
     */
    static Intent createLoadIntent(Context context,
                                                      String fileName) {
        Intent intent =
            new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1597128321_4994e8a847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(
            Audioplayer_1597128321_4994e8a847_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports an error. A
     * cancel without an exception leaves the caller's LOADING status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus error;

        // Kept in the field so a cancel arriving on the main thread can mark this loader cancelled
        // while read is still running.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Get the current time so that we can compare it with the file's last-modified time.
                long now = System.currentTimeMillis();
                
                // Read the file or throw an exception if we can't.
                loader.read(
                    this,
                    fileName);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
					// Calculate the file's age.  A playlist older than maxAge is stale.
					long age = now - loader.lastModified;
					
					// If maxAge > 0 then we only need to worry about checking whether it's older than that
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// Example: with maxAge 86,400,000 and a file last modified 25 hours ago,
						// age is 90,000,000, which exceeds maxAge, so the result is STALE and null
						// without building a playlist; a negative age, from a modified time in the
						// future, also counts as stale.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.toPlaylist(this);
					// Status becomes FRESH only after toPlaylist returns the playlist.
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only after FRESH is stored, so anything it does can
					// already see the fresh status.
					AudioService.onPlaylistLoaded(
						playlist);
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This handler must come before the IOException one because FileNotFoundException
                // is a subclass; in the other order NOT_FOUND would never be reported.
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return playlist;
    }
    
	@Override
	public void onCreate() {
		  super.onCreate();
	        // Every broadcast helper uses this manager, so they can only run after onCreate.
	        broadcastManager = LocalBroadcastManager.getInstance(
	            this);
	}

	@Override
	public void onDestroy() {
	    // A loader in use for a save is left alone, so destroying the service while the status is
	    // SAVING does not mark the write cancelled.
	    if (status != PlaylistStatus.SAVING && loader != null &&
	        (loader.isPending() ||
	            loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a cancellation intent then stop the load or expansion and then stop ourselves
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before the file name is checked, so isLoadingOrExpanding
	        	// reports true for the whole request.
	        	setStatus(PlaylistStatus.LOADING);
	            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            
	            final long maxAge = intent.getLongExtra(
	                EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
	            
	            // A null name gives an error broadcast without a file name extra, because
	            // broadcastError skips nulls; an empty name is sent as is.
	            if (fileName == null ||
	                "".equals(fileName)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(
	                    fileName,
	                        null);
	                
	            } else {
	                final Playlist playlist =
	                	loadPlaylist(
	                        fileName,
	                        maxAge);

					// Checked only after loadPlaylist returns, so a cancel that lands after a
					// successful load still ends as CANCELLED_LOADING with an error broadcast,
					// even though FRESH was stored and AudioService was already told; an expander
					// left over from an earlier expand is checked too.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
	                    ((expander != null) && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(
	                        fileName,
	                            null);
	                	
	                } else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast =
								new Intent();
							
					        broadcast.setAction(
					            BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(
					            Intent.CATEGORY_DEFAULT);
					
					        // The shared playlist is replaced before the broadcast goes out, so
					        // receivers can read it through getCurrentPlaylist.
					        currentPlaylist = playlist;
					        
					        broadcast.putExtra(
					            EXTRA_FILENAME,
					            fileName);
					        broadcast.putExtra(
					            EXTRA_PLAYLIST_ID,
					            playlist.id);
				            
					        broadcastManager.sendBroadcast(
					            broadcast);
						}
					} else {
						final Intent broadcast =
							new Intent();
						
				        broadcast.setAction(
				            BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(
				            Intent.CATEGORY_DEFAULT);
				        // Carries STALE, NOT_FOUND or ERROR_LOADING.
				        broadcast.putExtra(
				            EXTRA_STATUS,
				            status.name());
				        broadcast.putExtra(
					        EXTRA_FILENAME,
					        fileName);
			            
				        broadcastManager.sendBroadcast(
				            broadcast);
					}
	        	}
	        	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

	            final Playlist playlist =
	            	currentPlaylist;
	            
	            // Expanding works on the shared playlist, so a load or setCurrentPlaylist must
	            // have come first; without one the request ends as ERROR_EXPANDING with an error
	            // broadcast carrying neither file name nor id.
	            if (playlist != null) {
		            final String playlistId = playlist.id;
		
		            // Callers must supply all four resource ids; a missing extra yields 0, and
		            // getStringArray throws Resources.NotFoundException for that id.
		            final int filesResId =
		            	intent.getIntExtra(
		            		EXTRA_FILES_RES_ID, 0);
		            final int titlesResId =
		            	intent.getIntExtra(
		            		EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId =
		            	intent.getIntExtra(
		            		EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId =
		            	intent.getIntExtra(
		            		EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String fileName =
		            	intent.getStringExtra(
		            		EXTRA_FILENAME);
		            // A null file name passes the empty-string test, so with the save flag set,
		            // savePlaylist is reached and then ends as ERROR_SAVING.
		            final boolean saveAfterExpanding =
		            	(! "".equals(fileName)) &&
		            	intent.getBooleanExtra(
		            		EXTRA_SAVE_AFTER_EXPANDING, false);

		            Playlist expanded;
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(
		                    null,
		                    playlist.id);
		                
						return;
					} else {
						final Resources resources =
							getResources();
						if (resources == null) {
							expanded =
								null;
						} else {
							// Stored in the field so a cancel on the main thread can reach it
							// while addTracks is running.
							expander =
								new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expander == null) {
								expanded =
									null;
							} else {
								final String[] files =
									resources.getStringArray(
										filesResId);
								
								final String[] titles =
									resources.getStringArray(
										titlesResId);
								final String[] descriptions =
									resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(
										trackTypesResId);
								
								final Playlist.PlaylistExpander playlistExpander =
									expander;
								// The expander's constructor takes only the id and title, so the
								// remaining metadata is copied over from the current playlist
								// here.
								playlistExpander.description =
									playlist.description;
								playlistExpander.imageName =
									playlist.imageName;
								playlistExpander.author =
									playlist.author;
								playlistExpander.genre =
									playlist.genre;
								
								expanded =
									playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
		
					// The expander's cancel state wins even when addTracks returned a result.
					if ((expander != null) &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null, playlistId);
						
					} else if (expanded != null) {
						// Order on success: EXPANDED is stored, AudioService is told, the shared
						// playlist is replaced and announced, then an optional save moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(
							expanded);
		
						if (expanded != null) {
							final Intent broadcast =
								new Intent();
							
					        broadcast.setAction(
					            BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(
					            Intent.CATEGORY_DEFAULT);
					
					        currentPlaylist = expanded;
					        
					        broadcast.putExtra(
					            EXTRA_PLAYLIST_ID,
					            expanded.id);
				            
					        broadcastManager.sendBroadcast(
					            broadcast);
						}
		
						if (saveAfterExpanding) {
							savePlaylist(
								expanded,
									fileName);
						}
					} else {
						// Reached when no resources were available or the expander produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
							null, playlistId);
					}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(
	            		null, null);
	            }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with no playlist, or a null or empty name,
				// savePlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				
	            String fileName = intent.getStringExtra(
	            		EXTRA_FILENAME);
	            
	            savePlaylist(
	            		playlist, fileName);
	            
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Writes through a new loader wrapping the playlist and stores it in the shared field, which
     * onDestroy leaves running while the status is SAVING. On success it stores SAVED, sends the
     * saved broadcast and returns, so the error path below runs only for bad input or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null &&
            fileName != null &&
            ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(
                playlist);
            
            if (loader == null) {
                return;
            }
            try {
                loader.write(
                    this,
                    fileName);
                
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(
            fileName, null);
    }

    /**
     * Each status change goes both to the field and to preferences; a caller must set the status
     * before broadcastError, because that method sends the field's name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Null file names and ids are left out of the intent, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(
            BROADCAST_ERROR);
        broadcast.addCategory(
            Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(
            EXTRA_STATUS,
            status.name());

        if (fileName != null) {
        	broadcast.putExtra(
                EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(
                EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(
            broadcast);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcast = new Intent();

        broadcast.setAction(
            BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(
            Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(
            EXTRA_FILENAME, fileName);
        
        broadcastManager.sendBroadcast(
            broadcast);
    }

    /**
     * commit writes synchronously, so getStatus called right after a status change already sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME,
                    Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(
                    key, value.name());
                edit.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code seed the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Action and broadcast names all begin with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
}
