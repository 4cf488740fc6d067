/*
 * Shows one playlist of audio tracks with player controls, and keeps that view in step with a
 * bound playback service and a bound audio cache service. The playlist is either built at once
 * from resource arrays or loaded and expanded by a playlist manager service that reports back
 * through local broadcasts. Three receivers feed service events into the views, and the
 * `playlist`, `audioService` and `cacheService` fields plus lazily found view references are
 * shared by all of it. onCreate picks how the playlist is obtained, onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters. Context menus add
 * per-track actions: track info dialogs, cache control, sharing, and setting a track as ringtone,
 * notification or alarm sound after permission checks.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist activity.
 */
public class Audio472797 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

	private static boolean initialized = true;

       /**
        * 
        * @return a string used in generating Analytics event names
        */
       private static String getEventName () {

          // Lowercasing the literal gives "audio_event". The result uses no instance state, which
          // is why the method can be static.
          return "Audio".toLowerCase() + "_event";
       }

	/**
	 * Used when selecting which theme best matches a given theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Gets the activity's title, formatted for Analytics logs and events.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString (R.string.Audio472797_activity_title);
	}

	/**
	 * Gets the activity's type, formatted for Analytics logs and events.
	 */
	@Override	
	protected String getActivityTypeForAnalytics() {
		
		return "Audio";
	}

	/**
	 * The index of this item's theme.
	 */
	int themeIndex = -1;
        
        /**
         * Determines if the activity is a "Detail" activity.
         * @return true if this activity is a "detail" activity
         */
        @Override
        protected boolean isDetailActivity () {

		return false;
	}

       /**
        * Indicates whether this Activity uses a Toolbar instead of an ActionBar or a legacy title bar widget.
        * @return true if this Activity uses a Toolbar, false otherwise
        */
       @Override
       protected boolean isToolbarEnabled () {
              
           return true;
       }

	/**
	* Indicates whether this Activity determines toolbar color by itself.
	* @return true if this Activity determines toolbar color by itself, false otherwise
	*/
	@Override	
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected boolean isParentReachable () {

		// Reachability of the parent is decided by the shared static themeChecker, asked on each
		// call whether this activity fits the "material" theme.
		return themeChecker.check (this, "material");
	}

	 /**
	  * Gets a string array containing the class names of this activity's parents.
	  */
	 @Override
	 public String[] getParentClassNamesArray () {

		// The parent class names come from a string array resource, so changing the parent chain
		// means editing that array rather than this code.
		return (getResources ().getStringArray (R.array.activity_000_classes));
	}

        @Override
        protected void setContentView() {

                // The audio_main layout has to supply R.id.recycler, because onCreate calls
                // setHasFixedSize on it without a null check. It also supplies the music_controls
                // stub, the content ad layout and the player control ids that are looked up later.
                setContentView(R.layout.audio_main);
        }
    
	/**
	 * Turns local broadcasts from the audio service into updates of the title, seek bar, time text
	 * and play or pause buttons. onStart registers it and onStop unregisters it, so it only runs
	 * while the activity is started and after onCreate has set recyclerView.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			// If not actively monitoring our service right now, then just stop here
			if (! isPlayingCurrentPlaylist()) {
    			
				return;
			}
			
			// The state arrives as an enum constant name and is parsed with PlayerState.valueOf. A
			// name that is not a constant throws IllegalArgumentException, and a missing extra
			// (null) throws NullPointerException.
			if ("com.brivorio.ringtonesdragonballforandroid.broadcast.STATE_CHANGED".equals(action)) { // service state changed
                            String stateName = intent.getStringExtra ("com.brivorio.ringtonesdragonballforandroid.extra.STATE");
                            intent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
    				
                            switch(AudioService.PlayerState.valueOf(stateName)) {
                                
                                // Preparing: the title is taken from the service, the pause button
                                // is shown and the blink is stopped so the time stays visible. The
                                // position is reset to 0 and "0:00" because no progress exists yet
                                // for the new track.
                                case Preparing:
                                   
                                   // Update the UI
                                   if (audioService != null)
                                       setTrackTitle (audioService.getTrackTitle());
                                   
                                   updatePlayPauseButtons(true);
                                   startTitleBlink ();
                                   if (seekBar != null)
                                       seekBar.setProgress(0);
                                   
                                   setTimeCurrent ("0:00");
                                   break;
                                   
                                // Stopped: onStop clears the cached seekBar reference, so it is
                                // looked up again here before being zeroed.
                                case Stopped:

                                    if (seekBar == null)
                                       seekBar = (SeekBar) findViewById (R.id.seekbar);

                                    if (seekBar != null)
                                       seekBar.setProgress (0);

                                    setTimeCurrent ("0:00");
                                    updatePlayPauseButtons(false);
                                    startTitleBlink ();
                                    
                                    // Any real track title is blanked on stop. The "no track"
                                    // placeholder is left in place, so a list that never played
                                    // keeps showing it.
                                    if (statusText != null && (! statusText.equals(getString (R.string.no_track)))) {

                                       setTrackTitle ("");
                                    }
                                    break;
    					
                                // Playing: refreshPlayerUi reloads the duration and position and
                                // posts the one-second progress updates, which a Preparing
                                // broadcast does not do.
                                case Playing:
                                    
                                    // Update the UI
                                    refreshPlayerUi ();
                                    updatePlayPauseButtons(true);
                                    startTitleBlink ();
                                    break;
                                    
                                // Paused: the blinker toggles the current time view between
                                // visible and invisible until a later state calls startTitleBlink,
                                // which stops it.
                                case Paused:

                                    updatePlayPauseButtons(false);
                                    if (titleBlinker != null)
                                       titleBlinker.start();
                                    
                                    break;

                                default:
                                    break;
                            }
                            
                            // Every handled state change redraws the list, because rows show
                            // per-track play state.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
    				
                               adapter.notifyDataSetChanged();
                            }
                        }
                        else if ("com.brivorio.ringtonesdragonballforandroid.broadcast.POSITION_CHANGED".equals(action)) { // playback position changed
    				
                            // One progress number drives both the bar and the formatted time, so
                            // the two cannot drift apart. A missing extra counts as 0.
                            if (seekBar != null) {
                               
                                int progress = intent.getIntExtra ("com.brivorio.ringtonesdragonballforandroid.extra.SEEK_POSITION", 0);
                                seekBar.setProgress (progress);
                                setTimeCurrent (TimeFormatter.format(progress));
                            }
                        }
                        else if ("com.brivorio.ringtonesdragonballforandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // track text changed
    				
                            // An absent or empty text becomes the "no track" placeholder. When the
                            // service is stopped and the title shows something other than that
                            // placeholder, the new text is replaced by an empty string, which
                            // matches the blanking done for the Stopped state.
                            String text = intent.getStringExtra ("com.brivorio.ringtonesdragonballforandroid.extra.NOW_PLAYING_TEXT");
                            if ((text == null) || (text.length () == 0)) {

                                text = getString (R.string.no_track);
                            }
                            else if (audioService != null && audioService.getPlayerState () == AudioService.PlayerState.Stopped) {

                                if (statusText != null && (! statusText.equals(getString (R.string.no_track)))) {

                                    text = "";
                                }
                            }

                            setTrackTitle (text);
                        }
                        else if ("com.brivorio.ringtonesdragonballforandroid.broadcast.TRACK_CHANGED".equals(action)) { // track changed

                            // Nothing to do
                        }
                        else if ("com.brivorio.ringtonesdragonballforandroid.broadcast.ERROR".equals(action)) { // player error
    				
                            // An error message overwrites the title so the user sees it. A
                            // broadcast without a message changes nothing.
                            String error = intent.getStringExtra ("com.brivorio.ringtonesdragonballforandroid.extra.ERROR_MESSAGE");
                            if (error != null) {

                                setTrackTitle (error);
                            }
			}
		}
	}

	/**
	 * Receives the results of SetRingtoneService. Both the success action and the error action are
	 * matched, and neither changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	String action = intent.getAction();
	    	
			if ("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {
                            // Nothing to do
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.ERROR".equals(action)) { // ringtone error
                            // Nothing to do
			}
	    }
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the one
	 * shown, a missing one triggers expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	String action = intent.getAction();
	    	
			if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // playlist loaded
				
	         // Does the audio service play the playlist we show?
	         boolean audioServicePlaylistSame = true;
	         // The comparison must run before `playlist` is replaced, because afterwards it would
	         // compare against the new list. The flag stays true when the service exists but holds
	         // no playlist at all, so a fresh service also receives the new list.
	         if (audioService == null
	                 || (audioService.getPlaylist() != null && (! audioService.getPlaylist().matches(playlist)))) {
	            audioServicePlaylistSame = false;
	         }
	         
				// Keep the repeat and shuffle modes we had before
				Playlist.RepeatMode originalRepeatMode = getRepeatMode ();
				// Both modes are read from preferences (see getRepeatMode and getShuffleMode), so
				// the user's stored choice overrides whatever modes the loaded file carried.
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode ();
				
	                        // Get the playlist
	                        Playlist playlistFromPlaylistManager = Audio472797_PlaylistManager.getCurrentPlaylist();
	                        // A null result from the manager leaves the current list, indicators
	                        // and service untouched.
	                        if (playlistFromPlaylistManager != null) {
				
					playlist = playlistFromPlaylistManager;
					
					// Ensure toggle modes are copied over
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					
					// syncPlaylists runs before refreshList so that the new list already carries
					// the service's current index and player state when the adapter draws it.
					syncPlaylists (playlist);
					
					refreshList ();
					
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());
					
					// Save a copy for later loading
					savePlaylist ();

					// The service is handed the new list only if it had been playing the old one
					// or had none, so playback of another activity's list is not replaced.
					if (audioServicePlaylistSame) {
						
					    audioService.setPlaylist (playlist);
					    audioService.trackIndex = 0;
					}
					
					refreshPlayerUi ();
					
				        // refreshPlayerUi never starts the blinker, so a paused service on this
				        // playlist needs it started again after the reload.
				        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState () == AudioService.PlayerState.Paused) {

				            if (titleBlinker != null)
				        	titleBlinker.start ();
				        }
	                        }
                        }
                        else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // playlist doesn't exist, so it needs to be expanded
				
				// No usable saved copy exists, so the playlist is rebuilt from the resource arrays
				// through expandPlaylist, which also shows the refresh progress.
				expandPlaylist ();
                        }
                        else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // playlist expanded

	         // Does the audio service play the playlist we show?
	         boolean audioServicePlaylistSame = true;
	         // The same steps as the loaded case, except that no save is requested here (the
	         // expand request already asked the manager to save afterwards) and the player UI is
	         // not refreshed.
	         if (audioService == null
	                 || (audioService.getPlaylist() != null && (! audioService.getPlaylist().matches(playlist)))) {
	            audioServicePlaylistSame = false;
	         }
	         
				// Keep the repeat and shuffle modes we had before
				Playlist.RepeatMode originalRepeatMode = getRepeatMode ();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode ();
				
	                        // Get the playlist
	                        Playlist playlistFromPlaylistManager = Audio472797_PlaylistManager.getCurrentPlaylist();
	                        if (playlistFromPlaylistManager != null) {
				
					playlist = playlistFromPlaylistManager;
					
					// Ensure toggle modes are copied over
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;

					syncPlaylists (playlist);
					
					refreshList ();
					
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());
					
					if (audioServicePlaylistSame) {
						
					    audioService.setPlaylist (playlist);
						audioService.trackIndex = 0;
					}
	                        }
				
				// This runs whether or not the manager returned a playlist, so the refresh action
				// never stays in progress after an expansion result.
				hideRefreshProgress (); // to re-enable the refresh button
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // playlist saved
	                    // Nothing is needed right now
			}
			else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.ERROR".equals(action)) { // playlist error of some sort
				
	            	// Get the status
	            	String statusParameter = intent.getStringExtra ("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.STATUS");
	            	// An error broadcast without a status extra is ignored. A status name outside
	            	// PlaylistStatus makes valueOf throw IllegalArgumentException.
	            	if (statusParameter != null) {
					
	            		PlaylistStatus status = PlaylistStatus.valueOf (statusParameter);
	            		switch (status) {
							
	            			// Save and load errors need no UI change. An expansion error also ends
	            			// the progress that expandPlaylist started, since no PLAYLIST_EXPANDED
	            			// broadcast comes for that attempt.
	            			case ERROR_SAVING:
	            			case ERROR_LOADING:
	            				break;
								
	            			case ERROR_EXPANDING:
	            				hideRefreshProgress ();
	            				break;
						
	            			default:
	            				return;
	            		}
	            	}
			}
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

			// Nothing to do
	    }
	}

	/**
	 * Reconciles the cache service's records for each track with the files on disk and with what
	 * the audio service is playing, off the main thread. It returns whether any row changed. The
	 * `activity` field must be set before execute, as cacheConnection does, because doInBackground
	 * reads everything through it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void,Void,Boolean> {

            /**
            * The activity instance.
            */
            Audio472797 activity;
		
	    @Override
	    protected final Boolean doInBackground(Void... params) {

	    	boolean needListRefresh = false;
	    	// Without a playlist or a bound cache service nothing is checked and false is
	    	// returned.
	    	if (activity.playlist != null && activity.cacheService != null) {
				
	    		// When keepCached is false the file check below is skipped, so currentFileExists
	    		// stays false. Every track marked cached is then set uncached, and every
	    		// DOWNLOADED track goes back to NONE. For example, with keepCached false and
	    		// cacheItem.cached true, the track ends up with setCached(uri, false).
	    		boolean keepCached = CachePreferences.keepCached ();
	    		boolean autoDownload = CachePreferences.autoDownload ();

				if (activity.audioService != null) {
					
					boolean servicePlaylistIsSame = false;

					// When the service plays a different playlist, serviceCurrentTrack stays
					// AudioItem.empty(), so no row counts as the current track and none receives a
					// playing or paused state.
					servicePlaylistIsSame = activity.playlist.matches(activity.audioService.getPlaylist ()); 
		    
					AudioItem serviceCurrentTrack = AudioItem.empty ();
					if (servicePlaylistIsSame) {
						
						serviceCurrentTrack = activity.audioService.getCurrentItem ();
					}
					
					int trackCount = activity.playlist.size ();
					
					// Checking isCancelled on each pass lets onStop's cancel(true) end the scan
					// between tracks.
					for (int i = 0; ((i < trackCount) && (! isCancelled ())); i++) {
						
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null) {
							
							String trackUri = trackInfo.uri;
									
							// Is the current track the one we're playing?
							boolean currentTrackIsSame = trackInfo.matches(serviceCurrentTrack);

							// Put the cache info and ui in sync, with the audio service taking priority
							CacheItem cacheItem = null;
							// Tracks the cache service has no record of are skipped, apart from
							// the play-state update at the end of the loop body.
							if (activity.cacheService.isCached(trackUri)) {
								
								cacheItem = activity.cacheService.getCacheItem(trackUri);
								// Two inconsistent records are repaired. A track flagged cached
								// whose file is gone loses the flag. A track in state DOWNLOADED
								// gets the cached flag if its file exists and is reset to NONE if
								// not.
								if (cacheItem.cached) {
									
									// Check actual file too
									boolean currentFileExists = false;
									if (keepCached && activity.cacheService != null) {
															
										if (cacheItem.file != null && cacheItem.file.length() > 0) {
																	
											// The stored name is turned into a full path by the
											// cache service. A null or empty stored name counts as
											// a missing file.
											File file = new File (activity.cacheService.getCachedPath(cacheItem.file));
											if (file.exists ()) {
												
												currentFileExists = true;
											}
										}
									}
															
									if (! currentFileExists) {
																
										activity.cacheService.setCached(trackUri, false);
										needListRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Check actual file too
									boolean currentFileExists = false;
									if (keepCached && activity.cacheService != null) {
															
										if (cacheItem.file != null && cacheItem.file.length() > 0) {
																	
											File file = new File (activity.cacheService.getCachedPath(cacheItem.file));
											if (file.exists ()) {
												
												currentFileExists = true;
											}
										}
									}
																	
									if (currentFileExists) {

										activity.cacheService.setCached(trackUri, true);
									}
									else { // not cached any more!

										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									
									needListRefresh = true;
								}
								
								// With auto download on, a QUEUED track starts downloading, but
								// only if it is streamable and its source is not live.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									
									if (trackInfo.isStreamable() && (! trackInfo.source.isLive ())) {

										activity.cacheService.startDownload(trackInfo.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! (servicePlaylistIsSame && currentTrackIsSame))) {
									
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									needListRefresh = true;
								}
							}
									
							// The service's live state wins over the stored one for the current
							// track. It becomes STREAMING or PLAYING while playing and PAUSED
							// while paused, and keeps its stored state otherwise.
							if (servicePlaylistIsSame && currentTrackIsSame) {

								if (activity.audioService.isPlaying()) {
    					    		
									if (activity.audioService.isStreamingMode()) {
										
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
									}

									needListRefresh = true;
								}
								else if (activity.audioService.isPaused()) {

									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									needListRefresh = true;
								}
							}
						}
					}
				}
				else { // playlist exists but we have no audio service

					// Without an audio service only the file checks run. No play states change and
					// no queued downloads start.
					int trackCount = activity.playlist.size ();

					for (int i = 0; ((i < trackCount) && (! isCancelled ())); i++) {

						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null) {
							
							String trackUri = trackInfo.uri;

							CacheItem cacheItem = null;
							if (activity.cacheService.isCached(trackUri)) {
								
								cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									
									// Check actual file too
									boolean currentFileExists = false;
									if (keepCached && activity.cacheService != null) {
										
										if (cacheItem.file != null && cacheItem.file.length() > 0) {
											
											File file = new File (activity.cacheService.getCachedPath(cacheItem.file));
											if (file.exists ()) {
												
												currentFileExists = true;
											}
										}
									}
									
									if (! currentFileExists) {
										activity.cacheService.setCached(trackUri, false);
										needListRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Check actual file too
									boolean currentFileExists = false;
									if (keepCached && activity.cacheService != null) {
															
										if (cacheItem.file != null && cacheItem.file.length() > 0) {
																	
											File file = new File (activity.cacheService.getCachedPath(cacheItem.file));
											if (file.exists ()) {
												
												currentFileExists = true;
											}
										}
									}
																	
									if (currentFileExists) {

										activity.cacheService.setCached(trackUri, true);
									}
									else { // not cached any more!

										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									
									needListRefresh = true;
								}
							}
						}
					}
				}
			}
	    		    	
	        // The flag is boxed for AsyncTask and comes back to onPostExecute on the main thread.
	        return new Boolean(needListRefresh);
	    }

	    @Override
	    protected final void onCancelled () {

		// No UI action
	    }

	    @Override
	    protected final void onPostExecute (Boolean needListRefresh) {
	    	
	        // Update list if needed
	        if (! isCancelled ()) {
				
	        	if (needListRefresh && activity.recyclerView != null) {
					    					
	        		final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        		if (adapter != null) {
	        			
	        			adapter.notifyDataSetChanged();
	        		}
	        	}
	        }
	    }
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the refresh action only while needRefreshAction is true. It is null before the options
	 * menu is created and after the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before the menu item existed. onCreateOptionsMenu
	 * replays the request, and the value survives recreation through the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action. It is set for playlists that the manager
	 * loads or expands.
	 */
	private boolean needRefreshAction;
	
	/**
	 * The list on screen. It is null until it has been built or loaded, is replaced by the
	 * manager's broadcasts, and in onServiceConnected may become the very instance the service
	 * holds.
	 */
	private Playlist playlist;

	/**
	* True while the track info popup is showing.
	*/
	boolean showingTrackInfo;

	/**
	* The view currently being used for the track info popup (stored here
	* to facilitate use of saved scrolling position).
	*/
	private View trackInfoView;

	/**
	* The position of the scroll bar for the detail popup.
	*/
	int trackInfoScrollY;

	/**
	* The title of the track.
	*/
	String trackInfoTitle;
	
	/**
	* The album of the track.
	*/
	String trackInfoAlbum;
	
	/**
	* The artist of the track.
	*/
	String trackInfoArtist;
	
	/**
	* The year of the track.
	*/
	String trackInfoYear;
	
	/**
	* The shoutcast status information.
	*/
	String trackInfoShoutcast;
	
	/**
	* The description of the track.
	*/
	String trackInfoDescription;
	
	/**
	* The track that we are retrieving info for.
	*/
	AudioItem gettingTrackInfo;
	
	/**
	* Asynchronous task used to get metadata.
	*/
	TrackInfoTask trackInfoTask;
	
	/**
	* The stream whose status page could not be read, so its info is not fetched again.
	*/
	volatile String lastBadHtml;
	
	/**
	* If true, the playlist is loaded or expanded by the playlist manager
	* instead of being built directly from the resources.
	*/
	private boolean playlistExpandable;
	
	
	/**
	 * Builds the "listening to" text for a track.
	 * @param item
	 * @return
	 */
   private String describeItem (AudioItem item) {

      // Builds the text as title followed by whatever of album, artist and year are present, in
      // brackets. For example, title "Song", album "A", no artist and year "2000" gives "Song (A,
      // 2000)", and artist "B" alone gives "Song (B)". Without a title the uri is used alone, and
      // a null item leaves the text empty.
      String trackInfo = "";
      if (item != null) {

         String title = item.title;
         if (title != null && title.length() > 0) {

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean trackHasAlbum = false;
            if (album != null && album.length() > 0) {

               trackHasAlbum = true;
            }

            boolean trackHasArtist = false;
            if (artist != null && artist.length() > 0) {

               trackHasArtist = true;
            }

            boolean trackHasYear = false;
            if (year != null && year.length() > 0) {

               trackHasYear = true;
            }

            if (trackHasAlbum || trackHasArtist || trackHasYear) {

               trackInfo = title + " (";
               if (trackHasAlbum) {

                  trackInfo = trackInfo + album;

                  if (trackHasArtist) {

                     trackInfo = trackInfo + ", " + artist;
                  }

                  if (trackHasYear) {

                     trackInfo = trackInfo + ", " + year;
                  }
               }
               else {
                  if (trackHasArtist) {

                     trackInfo = trackInfo + artist;
                     if (trackHasYear) {

                        trackInfo = trackInfo + ", " + year;
                     }
                  }
                  else if (trackHasYear) {

                     trackInfo = trackInfo + year;
                  }
               }

               trackInfo = trackInfo + ")";
            }
            else {

               trackInfo = title;
            }

            // For items that show their uri, the uri follows the title part after one space.
            if (item.showsUri()) {

               if (trackInfo.length() > 0) {

                  trackInfo = trackInfo + " ";
               }

               trackInfo = trackInfo + item.uri;
            }
         }
         else {

            if (item.uri != null && item.uri.length() > 0) {

               trackInfo = item.uri;
            }
         }
      }

      // The result is always wrapped in the listening_to format string, so it is never empty, even
      // when trackInfo is.
      return (getString (R.string.listening_to, trackInfo));
   }
	
	
	/**
	 * 
	 * @param groupPosition
	 */
	@Override
	public final void onTrackSelected (int groupPosition) {
	    
		int trackIndex = groupPosition;
		// Negative positions are ignored, so nothing is played for them.
		if (trackIndex < 0) {
			
			return;
		}
		
		playTrack(trackIndex);

		getEventName ();
		getActivityTitleForAnalytics ();
	}
	
	/**
	 * 
	 * @param trackIndex
	 */
	private void playTrack (int trackIndex) {
    
		// The current index moves even when no service is bound, so the list can still mark the
		// choice.
		if (playlist != null) {

			playlist.setCurrentIndex(trackIndex);
		}
		
		// The item is taken from the adapter, not from the playlist, so the adapter must be
		// holding this same playlist for the index to refer to the same track.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = null;
		if (adapter != null) {
			
    		item = (AudioItem)adapter.getItem(trackIndex);
		}
		
		// Playback needs both a real row and a bound service. Otherwise only the current index has
		// changed.
		if (item != null && audioService != null) {
   		
                   audioService.setPlaylist (playlist);
	            
                   audioService.trackIndex = 0;
        	   
                   audioService.setAutoPlay (false);
                   
                   // The play action and class are taken from the service object itself, and the
                   // chosen index travels as the TRACK_INDEX extra.
                   Intent intent = new Intent (audioService.getActionPlay (), null, this,
                                               audioService.getClass ());
                   
                   intent.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.TRACK_INDEX", trackIndex);
                    	 
                   // Start playback
                   startService (intent);
                   
                   // Clearing the cached title view makes refreshPlayerUi rewrite the title, since
                   // it does so whenever this reference is null.
                   trackTitleView = null;
                    	 
                   // If the service is not bound yet, it is bound here and the method returns.
                   // onServiceConnected then refreshes the UI instead of this method.
                   if (! serviceBound) {
                	  
                       serviceStarting = true;
                       bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
                       return;
                   }

                   refreshPlayerUi ();
		}
	}

	/**
	* True if the first track should be played once the service is connected.
	*/
	private boolean pendingAutoPlay;
	
	/**
	 * True while the activity is being recreated for a configuration change.
	 */
	private boolean configChanging;

	/**
	 * 
	 * @param groupPosition
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int groupPosition) {
		
		// The row position becomes each entry's item id and the action becomes its group id.
		// onContextItemSelected reads both back, so they must keep these roles.
		int trackIndex = groupPosition;
		
		// An unknown or out-of-range row gets no menu entries at all.
		if (playlist == null || (! playlist.isValidIndex(trackIndex))) {
			
			return;
		}
		
		AudioItem track = playlist.getItem (trackIndex);
		if (track != null) {
			
			menu.setHeaderTitle(track.title);
               
            menu.add(MENU_GROUP_TRACK_INFO, groupPosition, 0, R.string.audio_context_menu_track_info);
		}
		else {
			
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}	
		// The ringtone entry appears only on devices with a phone radio (see hasTelephony).
		// Notification, alarm and share depend only on their flags.
		if (showRingtoneItem && hasTelephony ()) {
			
			menu.add(MENU_GROUP_RINGTONE, groupPosition, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (showNotificationItem) {
			
			menu.add(MENU_GROUP_NOTIFICATION, groupPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (showAlarmItem) {
			
			menu.add(MENU_GROUP_ALARM, groupPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (showShareItem) {
			
			menu.add (MENU_GROUP_SHARE, groupPosition, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * 
	 * @param item
	 * @return
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		
		// An item id of -1 is not a row position set by onTrackContextMenu, so the item is left to
		// the superclass.
		int position = item.getItemId ();
		if (position == -1) {
			
			return super.onContextItemSelected (item);
		}
			
		switch (item.getGroupId ()) {
	
		// Only the track is remembered here. showDialog leads to onPrepareDialog, which starts the
		// metadata fetch for gettingTrackInfo.
		case MENU_GROUP_TRACK_INFO:
			
			if (playlist != null) {
			
				AudioItem track = playlist.getItem (position);
				if (track != null) {
				
			     
					this.gettingTrackInfo = track;
					showDialog (DIALOG_GETTING_TRACK_INFO);
				}
                }
			
			break;
                        
                // Download the track, then play it when the download ends. The play request is
                // wrapped in a PendingIntent for the cache service to fire later, and it carries a
                // second PendingIntent that reloads the saved playlist file, so the list can be
                // found again even if this activity is gone.
                case MENU_GROUP_CACHE_PLAY:
                    
                   if (playlist != null) {

                      AudioItem item1 = playlist.getItem (position);
                      if (item1 != null && item1.isStreamable() && (! item1.source.isLive())) {
                            
                            // Set up to play the item from cache after it downloads
                            int id = IdGenerator.next ();

                            Playlist p = playlist;
                            String t = item1.title;

                            // The pending intent has an intent inside it
                            Intent i1 = new Intent ("com.brivorio.ringtonesdragonballforandroid.audio.action.PLAY", null, this, AudioService.class);
                            i1.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.TRACK_INDEX", position);
                            i1.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
                            if (p != null) {

                               i1.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.PLAYLIST_ID", p.id);
                            }

                            i1.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.PLAYLIST_MANAGER_PREFIX", Audio472797_PlaylistManager.getActionPrefix());
                            if (t != null && (! t.isEmpty())) {

                               i1.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.TITLE", t);
                            }
                            
                            Intent load = Audio472797_PlaylistManager.createLoadIntent(this, "Audio472797_playlist.json");
                            i1.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load, 0));
                            
                            PendingIntent pi = PendingIntent.getService(this, id, i1, 0);

                            if (pi != null) {
                           
                               // A bound cache service is called directly. Otherwise the same
                               // download, with the autoplay flag and PendingIntent as extras, is
                               // sent to AudioCacheService through startService.
                               if (cacheService != null) {

                                  cacheService.download (item1.uri, false, true, pi);
                               }
                               else {
                                  Intent i = new Intent ("com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                  i.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI", item1.uri);
                                  i.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY", true);
                                  i.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY_INTENT", pi);
                                  startService (i);
                               }

                               getEventName ();
                               getActivityTitleForAnalytics ();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                      }
                   }
                   break;
                        
                case MENU_GROUP_CACHE_DOWNLOAD:
                    
                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem (position);
                        // Manual downloads also skip tracks that are not streamable or that come
                        // from a live source.
                        if (item2 != null && item2.isStreamable() && (! item2.source.isLive())) {
                              
                                if (cacheService != null) {

                                   cacheService.startDownload(item2.uri);
                                }
                                else {
                                   Intent i = new Intent ("com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                   i.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI", item2.uri);
                                   i.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY", false);
                                   startService (i);
                                }
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_CANCEL:

                    // Cancelling works only through a bound cache service. With no service bound
                    // the entry does nothing.
                    if (playlist != null && cacheService != null) {
                       
                        AudioItem item3 = playlist.getItem (position);
                        if (item3 != null) {

                           cacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;

                // Both entries play the row immediately through playTrack, with the same analytics
                // calls as a normal tap.
                case MENU_GROUP_CACHE_PLAY_NEXT:
                case MENU_GROUP_CACHE_STREAM:

                    playTrack (position);

                    getEventName ();
                    getActivityTitleForAnalytics ();
                    break;

                case MENU_GROUP_CACHE_PAUSE:
                    
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track. Otherwise the entry does nothing.
                    if (audioService != null && playlist != null) {

                       if (playlist.matches(audioService.getPlaylist ()) && playlist.isCurrent(position)) {

                          audioService.trackIndex = 0;
                          audioService.setAutoPlay (false);

                          Intent intent = new Intent (audioService.getActionPause(), null, this, audioService.getClass());
                          startService (intent);
                       }
                    }
                    break;

                case MENU_GROUP_CACHE_STOP:
                    
                    if (audioService != null && playlist != null) {

                       if (playlist.matches(audioService.getPlaylist ()) && playlist.isCurrent(position)) {

                          audioService.trackIndex = 0;
                          audioService.setAutoPlay (false);

                          Intent intent = new Intent (audioService.getActionStop(), null, this, audioService.getClass());
                          startService (intent);
                       }
                    }
                    break;

                // On the service's current track, replay seeks to 0 and clears the stored
                // progress. On any other row it only clears the stored progress, so that track
                // starts from the beginning next time. In both cases the list is redrawn.
                case MENU_GROUP_CACHE_REPLAY:

                    if (audioService != null && playlist != null) {
                        
                       boolean currentlyPlaying = false;

                       if (playlist.matches(audioService.getPlaylist ()) && playlist.isCurrent(position)) {

                           audioService.trackIndex = 0;
                           audioService.setAutoPlay (false);
                           audioService.seekTo(0);
                           
                           if (cacheService != null) {

                               cacheService.setProgress(playlist.getUri (position), 0);
                           }
                           currentlyPlaying = true;
                       }
                       else if (cacheService != null) {

                           cacheService.setProgress(playlist.getUri (position), 0);
                           currentlyPlaying = true;
                       }

                       if (currentlyPlaying) {

                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null) {

                              adapter.notifyDataSetChanged ();
                           }
                       }
                    }
                    break;
                    
                case MENU_GROUP_CACHE_DELETE:
                        
                        if (playlist != null) {

                            AudioItem item5 = playlist.getItem(position);
                            if (item5 != null) {

                                // A bound cache service deletes the file directly. Otherwise the
                                // delete request goes to AudioCacheService by intent.
                                if (cacheService != null) {

                                   cacheService.deleteCachedFile(item5.uri);
                                }
                                else {

                                   Intent i = new Intent ("com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                   i.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI", item5.uri);
                                   startService (i);
                                }
                            }
                        }
                        break;
                
		case MENU_GROUP_RINGTONE:
			if (! showRingtoneItem) {
				
				break;
			}
			
			// Two permissions are needed in sequence. Writing system settings is checked first,
			// and setRingtoneWithPermission then checks storage access. Denial at either step
			// clears the pending request.
			if (canWriteSettings()) {

			    setRingtoneWithPermission(REQUEST_SET_CURRENT_TO_RINGTONE, position);
			}
			else {

			    requestWriteSettingsPermission(REQUEST_SET_CURRENT_TO_RINGTONE, position);
			}
                        
			break;
			
		case MENU_GROUP_NOTIFICATION:
			
			if (! showNotificationItem) {
			    
				break;
			}
			
			if (canWriteSettings()) {

			    setRingtoneWithPermission(REQUEST_SET_CURRENT_TO_NOTIFICATION, position);
			}
			else {

			    requestWriteSettingsPermission(REQUEST_SET_CURRENT_TO_NOTIFICATION, position);
			}
			
			break;
			
		case MENU_GROUP_ALARM:
			
			if (! showAlarmItem) {
				
				break;
			}
			
                        if (canWriteSettings()) {

                            setRingtoneWithPermission(REQUEST_SET_CURRENT_TO_ALARM, position);
                        }
                        else {

                            requestWriteSettingsPermission(REQUEST_SET_CURRENT_TO_ALARM, position);
                        }
			
			break;
			
		case MENU_GROUP_SHARE:
	    		if (! showShareItem) {

	    			break;
	    		}
	    	    
		    	Intent intent = null;
		        if (playlist != null) {
		        
		        	AudioItem track = playlist.getItem (position);
		        	if (track != null) {
		        	
		        		// The share text is the same description used for the listening_to
		        		// message. An empty result falls back to the app's title.
		        		String trackInfo = describeItem (track);

						if (trackInfo.length() == 0) {

							String listeningTo = getString (R.string.listening_to, AppInfo.getTitle(this, themeIndex));
							trackInfo = listeningTo;
						}
			            
		                intent = new Intent(android.content.Intent.ACTION_SEND);
		                intent.setType("text/plain");
		                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
		        	}
		        	else {
                	    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        	}
		        }
		        else {
            	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		        
		        if (intent != null) {
		        
		        	startActivity(intent);
		        }
                        break;

		default:
			
			return super.onContextItemSelected (item);
		}

		// Every group handled above ends with true, including guard exits such as a hidden menu
		// flag.
		return true;
	}

	/**
	 * Shows the progress indicator on the refresh action, or remembers to do so
	 * once the menu item exists.
	 */
	private void showRefreshProgress () {
		
		// If the options menu has not been created yet, the request is kept in progressWhenReady,
		// and onCreateOptionsMenu calls this method again once the item exists.
		boolean pending = false;
		if (refreshMenuItem != null) {
		
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			pending = true;
		}
		
		progressWhenReady = pending;
	}
	
	/**
	 * Hides the progress indicator on the refresh action.
	 */
	private void hideRefreshProgress () {
		
		if (refreshMenuItem != null) {

			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound once storage access is granted.
	 * @param requestType
	 * @param trackIndex
	 */
	private void setRingtoneWithPermission (int requestType, int trackIndex) {

		// The request is stored first so that onRequestPermissionsResult or the dialog's listeners
		// can finish or clear it later. The request type (1 to 3) doubles as the permission
		// request code.
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When Android asks for a rationale, a dialog is shown first. Only OK goes on to the
			// system prompt, and Cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showOkCancelDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						if (which == DialogInterface.BUTTON_POSITIVE) {

							ActivityCompat.requestPermissions(Audio472797.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							return;
						}

						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {

						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}

		// With storage access granted, the request type maps directly to the RingtoneManager type,
		// and the pending request is cleared afterwards.
		switch (requestType) {

			case REQUEST_SET_CURRENT_TO_RINGTONE:
				setAsRingtoneOf (trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_CURRENT_TO_NOTIFICATION:
				setAsRingtoneOf (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_CURRENT_TO_ALARM:
				setAsRingtoneOf (trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow changing the system settings.
	 * @param requestType
	 * @param trackIndex
	 */
	private void requestWriteSettingsPermission (int requestType, int trackIndex) {

		// The request is kept while the user visits the system settings screen. onActivityResult,
		// matched by REQUEST_WRITE_SETTINGS, resumes it if the permission was given.
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

		showOkCancelDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {

					// The package: uri opens this app's own entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.brivorio.ringtonesdragonballforandroid"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					return;
				}

				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {

				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Starts the service that sets the track as the given default sound.
	 * @param trackIndex
	 * @param ringtoneType
	 */
	private void setAsRingtoneOf (int trackIndex, int ringtoneType) {

		// Checks run in this order, each ending with a toast and a return: external storage
		// mounted, a playlist present, a valid item, a non-live source, and telephony when the
		// type is ringtone. Only then does SetRingtoneService get the item, the playlist folder
		// and the type.
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {

			item = playlist.getItem(trackIndex);
		}

		if (item == null) {

			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLive()) {

			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * 
	 * @param ringtoneType
	 * @return the display name of the given default sound type
	 */
	private String getRingtoneTypeName (int ringtoneType) {

		// Every caller passes TYPE_ALARM, TYPE_RINGTONE or TYPE_NOTIFICATION. Any other value
		// throws IllegalArgumentException.
		int nameResId;
		switch (ringtoneType) {

			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameResId);
	}

	private void showOkCancelDialog (String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, so callers tell them apart by comparing `which` with
		// BUTTON_POSITIVE. Dismissing without a button goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A reference to the receiver we register locally.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Registered in onStart and set back to null in onStop, like the other receivers.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * A reference to the receiver we register locally.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * A reference to the broadcast manager, which is used to send and receive broadcasts during runtime.
	 */
	private LocalBroadcastManager broadcastManager;
        
	//  Dialog IDs
	protected static final int DIALOG_TRACK_INFO = 2;
	
	/**
	 * The dialog ids are passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog, so they must stay distinct.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	//  Context menu groups
	protected static final int MENU_GROUP_RINGTONE = 1;
	
        /**
         * The context menu group ids serve as case labels in onContextItemSelected, so each value
         * must stay distinct.
         */
        protected static final int MENU_GROUP_NOTIFICATION = 2;
	
        protected static final int MENU_GROUP_ALARM = 3;
        
	protected static final int MENU_GROUP_SHARE = 4;
	
	protected static final int MENU_GROUP_TRACK_INFO = 6;

        protected static final int MENU_GROUP_CACHE_PAUSE = 16;
    
        protected static final int MENU_GROUP_CACHE_STOP = 17;
    
        protected static final int MENU_GROUP_CACHE_REPLAY = 18;

        protected static final int MENU_GROUP_CACHE_DELETE = 19;

        protected static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    
        protected static final int MENU_GROUP_CACHE_CANCEL = 13;
    
        protected static final int MENU_GROUP_CACHE_PLAY_NEXT = 14;

	protected static final int MENU_GROUP_CACHE_PLAY = 11;

	protected static final int MENU_GROUP_CACHE_STREAM = 15;

	/**
	 * View references are found lazily on first use. onStop clears trackTitleView and seekBar, so
	 * they are looked up again after a restart.
	 */
	private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitle. It is compared against the "no track" placeholder and
	 * saved in the instance state.
	 */
	private String statusText;
	private TextView timeCurrentView, timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;

	//  Pending requests
        
        private static final int REQUEST_WRITE_SETTINGS = 50;
        
	/**
	 * These values serve as both request types and permission request codes, and must differ from
	 * REQUEST_WRITE_SETTINGS (50) so that results can be routed back.
	 */
	private static final int REQUEST_SET_CURRENT_TO_RINGTONE        =  1;
	private static final int REQUEST_SET_CURRENT_TO_NOTIFICATION    =  2;
	private static final int REQUEST_SET_CURRENT_TO_ALARM           =  3;
	
	/**
	 * A value of -1 means no ringtone request is waiting for a permission result.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when playerConnection connects and cleared in onDestroy. A null value means there is no
	 * service to control, and most actions then do nothing.
	 */
	private AudioService audioService;
	/**
	 * Set to true before bindService in onStart, so a second onStart does not bind again before
	 * the connection arrives.
	 */
	private boolean cacheBound;
        private AudioCacheService cacheService;
	/**
	 * A single Toast is reused, so quick toggles replace the shown text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * serviceBound becomes true on connection. serviceStarting marks a bind in flight, and onStop
	 * unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	
	/**
	 * Started on each cache service connection and cancelled in onStop.
	 */
	private PlaylistCacheTask cacheTask;

        /**
         * Determines whether we should show the "Set as ringtone" menu item.
         */
        private boolean showRingtoneItem = true;

	/**
	 * Determines whether we should show the "Set as notification" menu item.
	 */
	private boolean showNotificationItem = true;
        
	/**
	 * Determines whether we should show the "Set as alarm" menu item.
	 */
	private boolean showAlarmItem = true;

	/**
	 * Determines whether we should show the "Share" menu item.
	 */
	private boolean showShareItem = true;

	/**
	 * Determines whether we should show the "Share" action menu item.
	 */
	private boolean showShareMenu = true;

	/**
	 * If true, the blinking time view is shown on the next blink.
	 */
	private boolean titleVisible = false;

	/**
	 * Handler used to post UI updates.
	 */
	private final Handler handler = new Handler ();

	/**
	 * The display rotation, primarily used to determine whether user
	 * is changing to/from portrait/landscape mode.
	 */
	private int rotation = -1;

	/**
	 * The index of the current item to play now.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Processes callbacks for the service connection (for Audio Player Service).
	 */
	private ServiceConnection playerConnection = new ServiceConnection () {

	    @Override
	    public final void onServiceConnected (ComponentName name, IBinder service) {

	    	// The binder is cast to ServiceBinder and the service is read through its reference,
	    	// which may yield null. That is why the steps below check audioService again.
	    	audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
	    	serviceBound = true;
	        
	    	refreshPlayerUi ();  // updates seekbar, buttons, etc.
	    	
	        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
	    	
	            if (titleBlinker != null) {
	    		
	        	titleBlinker.start();
	            }
	        }
		
	    	// Three cases. If the service has no tracks, it receives this playlist. If its list
	    	// matches this one, this activity adopts the service's instance so both share one
	    	// object. Otherwise the service keeps playing its own list.
	    	if (playlist != null && audioService != null) {
	    	
		        Playlist servicePlaylist = audioService.getPlaylist ();
		        if (servicePlaylist == null || servicePlaylist.size() == 0) {
		        	
		            audioService.setPlaylist(playlist);
		            audioService.trackIndex = 0;
		            audioService.setAutoPlay (false);
		        }
		        else if (playlist.matches (servicePlaylist)) {
		    	
		    		// If looking at one of the service's playlists,
		    		// update list with it
		    		playlist = servicePlaylist;
		    		audioService.trackIndex = 0;
		    		audioService.setAutoPlay (false);
					
		    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();	    			
		    		if (adapter != null) {
		    			
		    			adapter.setPlaylist (servicePlaylist);
		    		}
		        }
		    	
		    	// If we know what track should be playing, then play it when we first connect
				if (autoPlayTrack >= 0) {
		    		
					playTrack (autoPlayTrack);
		    		
		    		autoPlayTrack = -1;
		    		pendingAutoPlay = false;
		    	}
		    	else if (pendingAutoPlay) {
		    		
		    		playTrack (0);
		    		pendingAutoPlay = false;
		    	}
	    	}

                // Indicators are redrawn after every connection, because the repeat and shuffle
                // fallbacks can depend on the service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected (ComponentName name) {

	    	// Only the bound flag changes, so audioService keeps pointing at the old object until
	    	// onDestroy.
	    	serviceBound = false;
	    }
	};

	/**
	 * Processes callbacks for the service connection (for Audio Cache Service).
	 */
	private ServiceConnection cacheConnection = new ServiceConnection () {

	    @Override
	    public final void onServiceConnected (ComponentName name, IBinder service) {

	    	// Once connected, the cache service opens the shared cache file and merges this
	    	// activity's own cache file. The reconciliation task then starts, with the activity
	    	// set before execute as that task requires.
	    	cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
		cacheBound = true;
		
           cacheService.openCache("audio_cache.dat");
	    	cacheService.requestMerge("Audio472797_cache.dat");

		cacheTask = new PlaylistCacheTask ();
		cacheTask.activity = Audio472797.this;
		cacheTask.execute ();
	    }

	    @Override
	    public final void onServiceDisconnected (ComponentName name) {

		cacheBound = false;
		pendingTask = null;
	    }
	};

	/**
	 * Blinks the current time view while playback is paused.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {

		@Override
		public final void run() {

			// Each run flips the visibility flag, so two runs make one blink. It does nothing
			// until the time view has been looked up.
			if (timeCurrentView != null) {

				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = ! titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {

			// The runnable reposts itself every 1000 ms only while the service is playing, so the
			// updates stop on their own after a pause or stop. A position of -1 shows "0:00".
			if (audioService != null && seekBar != null) {

				int position = audioService.getPosition();
				seekBar.setProgress(position);
				if (position != -1) {

					setTimeCurrent(TimeFormatter.format(position));
				}
				else {

					setTimeCurrent("0:00");
				}

				if (audioService.isPlaying()) {

					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private CacheStatusCallback pendingTask;

	private SharedPreferences getPrefs () {

		// A fixed private preferences file holds REPEAT_MODE and PLAYLIST_MODE. This is separate
		// from getPreferences, which holds the list position.
		return getSharedPreferences ("com.brivorio.ringtonesdragonballforandroid.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode () {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs ();
		if (prefs != null) {

			// valueOf either returns a constant or throws IllegalArgumentException for an unknown
			// stored name. The fallbacks below therefore run only when no preferences object is
			// available.
			repeatMode = Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ()));
		}

		if (repeatMode == null) {

			if (playlist != null) {

				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {

				repeatMode = audioService.getDefaultRepeat ();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return (repeatMode);        	
	}

	private Playlist.ShuffleMode getShuffleMode () {
	
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs ();
		if (prefs != null) {

			// Same scheme as the repeat mode, with SEQUENTIAL as the stored default.
			shuffleMode = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name ()));
		}

		if (shuffleMode == null) {

			if (playlist != null) {

				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {

				shuffleMode = audioService.getDefaultShuffle ();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return (shuffleMode);        	
	}

	private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {

		// SEQUENTIAL restores the plain shuffle icon in the icon tint. SHUFFLE keeps the current
		// drawable and switches to the accent colour. Unknown modes fall back to the plain look.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) {

			return;
		}

		int tint;
		switch (shuffleMode) {

			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = iconTint;
				break;

			case SHUFFLE:
				tint = accentColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				return;
		}

		shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {

		// This activity's list is reshuffled when shuffle is turned on. The service's list is
		// reshuffled only if it does not already share this shuffle order, so a shared instance
		// (see onServiceConnected) is not shuffled twice.
		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {

			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameShuffle(playlist))) {

				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once, for
				// example in onPrepareOptionsMenu.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {

			return;
		}

		int tint;
		// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
		// told apart by the icon tint versus the accent colour.
		switch (repeatMode) {

			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = iconTint;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = accentColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				tint = accentColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {

		// The service receives the mode through its own setter, while this playlist's field is set
		// directly. The stored preference is what later reads return.
		if (audioService != null) {

			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {

			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	private void showToast (String message) {

		// Null or empty messages show nothing, which is how menu handlers passing null suppress
		// the toast.
		if (message == null || message.length() == 0) {

			return;
		}

		if (toast == null) {

			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {

			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Shows the play or the pause button.
	 * @param playing
	 */
	private void updatePlayPauseButtons (boolean playing) {

		// Pause is shown only when something is playing and the service is playing this playlist.
		// A track from another list therefore shows Play here.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * For example, with lastBadHtml "u1", the value "u2" is new, "u1" is not, and null never is.
	 */
	private boolean isNewHtml (String html) {

		// Null is never new. Otherwise a value is new when it differs from lastBadHtml, which is kept
		// across recreation.
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Fills the track info fields from the track and its shoutcast data.
	 */
	private void setTrackInfo (AudioItem item, ShoutcastInfo info) {

		String shoutcast;
		// Shoutcast data is used only when present and not the ShoutcastInfo.empty() instance,
		// compared by reference. The title then gains a blank line and the stream's song title.
		// The status text is built from five resource strings: online or offline by whether status
		// is non-zero, listeners, peak, maximum and bitrate.
		if (info != null && info != ShoutcastInfo.empty()) {

			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {

			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections for
		// tracks shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Replaces the progress dialog with the track info dialog.
	 */
	void showTrackInfo (final AudioItem item, final ShoutcastInfo info) {

		// The fields are cleared at once, but the dialog work is posted. The handler was created
		// along with the activity, so the posted work runs on the main thread.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public final void run() {

					// The progress dialog is removed before the info dialog is shown, and the
					// scroll position starts at the top for the new track.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished fetch and the track it was for.
	 */
	void dismissProgress () {

		// Clears the fetch without touching any dialog.
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * A newly fetched track opens scrolled to the top.
	 */
	void prepareTrackInfo () {

		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds its view afresh.
	 */
	void showTrackInfoView () {

		removeDialog (DIALOG_TRACK_INFO);
	}

	/**
	 * Gives the audio service the given playlist, keeping the service's current track.
	 */
	private void syncPlaylists (Playlist newPlaylist) {

		// Does nothing without a service or a new list. When the service's list is not the one
		// shown and does not match the new list either, the service is left alone entirely.
		if (audioService == null || newPlaylist == null) {

			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {

			Playlist.ensureInitialized();
			if (! servicePlaylist.sameAs(playlist)) {

				if (! servicePlaylist.matches(newPlaylist)) {

					return;
				}

				// The service's index is kept if it still points at the service's current item.
				// Otherwise that item is searched in the new list, first as an item and then by
				// its uri. For example, index 3 no longer holding the playing item leads to
				// indexOf, and if that gives -1, to indexOfUri.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {

						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {

							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {

						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {

					newPlaylist.setCurrentIndex(index);
				}
			}

			// The player state is copied whenever the service has a list, so the adapter can show
			// it.
			newPlaylist.playerState = audioService.getPlayerState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * The manager reads the JSON file named below and is given the allowed age in milliseconds.
	 * Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
	 */
	private void loadPlaylist (long maxAgeMillisecs) {

		Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.LOAD",
				null, this, Audio472797_PlaylistManager.class);
		intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME",
				"Audio472797_playlist.json");
		intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Saves the list position and playback state.
	 */
	private void savePlaylistState () {
            
            // The first fully visible row is stored as listIndex, and -1 (no fully visible row)
            // becomes 0. refreshList scrolls back to it, and the player state and current index
            // are stored next to it.
            if (layoutManager != null) {
               
               // The scroll position
               int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
               if (scrollY == -1) {
                  scrollY = 0;
               }

               SharedPreferences settings = getPreferences(MODE_PRIVATE);
               if (settings != null) {
                  SharedPreferences.Editor editor = settings.edit ();
                  if (editor != null) {
                     editor.putInt ("listIndex", scrollY);
                     if (playlist != null) {
                        editor.putString ("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                     }
                     editor.commit ();
                  }
               }
            }
	}

	/**
	 * 
	 * @return true if the audio service plays the playlist shown here
	 */
	private boolean isPlayingCurrentPlaylist () {
		
	    // Both sides must exist, and the shown list must match the service's list.
	    return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}
	
	private boolean canWriteSettings () {

           // Before Android 6.0 there is no runtime grant for writing settings, so the check
           // passes.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

              return (Settings.System.canWrite(this));
           }

           return true;
       }

	private boolean hasTelephony () {

		// Only PHONE_TYPE_NONE counts as having no telephony. A missing TelephonyManager is
		// treated as a device with a phone.
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE));
		if  (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

			return false;
		}
		else {

			return true;
		}
	}

	/**
	 * Updates the seek bar, times, title and buttons from the audio service.
	 */
	private void refreshPlayerUi () {
		
		// The seek bar is always looked up again, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration ());

					// The title is rewritten only when the view is not cached yet or the current
					// text is empty or the placeholder. An error or other text already shown stays
					// until the next title change.
					if ((trackTitleView == null) || (statusText == null || (statusText.equals(getString(R.string.no_track))))) {
						
						setTrackTitle (audioService.getTrackTitle ());
					}

					// A position of -1 is shown as 0 and "0:00", and a duration of -1 as a total
					// of "0:00".
					int position = audioService.getPosition ();

					String timeString = "0:00";
					if (position != -1) {

						seekBar.setProgress(position);

						timeString = TimeFormatter.format(position);
					}
					else {

						seekBar.setProgress(0);
					}

					setTimeCurrent (timeString);

					String totalTimeString = "0:00";

					int duration = audioService.getDuration();
					if (duration != -1) {

						totalTimeString = TimeFormatter.format(duration);
					}

					setTimeTotal (totalTimeString);

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {

					seekBar.setProgress(0);
				}

				// The listener is attached again on each refresh. A drag by the user seeks in the
				// service only while it plays this playlist, but the time text follows the drag in
				// any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && (audioService != null)) {
							
							// Only seek in the service when it plays our playlist
							if (isPlayingCurrentPlaylist()) {
							
								audioService.seekTo(progress);
							}

							setTimeCurrent (TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons (audioService.isPlaying());
			}
			else {

				// Without a service playing this playlist, the controls are reset to an idle,
				// disabled state showing the placeholder title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons (false);

				setTimeCurrent ("0:00");
				setTimeTotal ("0:00");
				setTrackTitle (getString (R.string.no_track));
				startTitleBlink ();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 
	 */
	private void savePlaylist () {

            // The playlist is handed to the manager through its static setter before the SAVE
            // intent is sent, because the intent carries only the file name.
            Intent serviceIntent = new Intent ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.SAVE",
                    null, this, Audio472797_PlaylistManager.class);
            serviceIntent.putExtra ("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME",
                    "Audio472797_playlist.json");
            Audio472797_PlaylistManager.setCurrentPlaylist(playlist);
            startService (serviceIntent);
	}
	
	/**
	 * Stops the blinking and leaves the time view visible.
	 */
	private void startTitleBlink () {
		
		// Returns early while the time view has not been looked up yet. Otherwise the blinker is
		// stopped and the time is left visible.
		if (titleBlinker == null || timeCurrentView == null) {
			
			return;
		}
		
		titleBlinker.stop ();
		timeCurrentView.setVisibility (android.view.View.VISIBLE);
	}

	private void setTimeTotal (String text) {

		if (timeTotalView == null) {

			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {

			timeTotalView.setText(text);
		}
	}

	private void setTimeCurrent (String text) {

		if (timeCurrentView == null) {

			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {

			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle (String text) {

		// statusText is updated even when the view cannot be found, so saved state and placeholder
		// comparisons still see the latest text.
		statusText = text;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {

			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the toolbar text color to the player controls.
	 * @param color the color to use, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors (int color) {

		// A colour of -1 means the primary text colour of the toolbar theme is used. If that theme
		// attribute is 0, accentColor keeps its previous value. iconTint becomes the theme's
		// secondary text colour, or the accent colour when there is no theme.
		if (color == -1) {

			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {

				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		}
		else {

			accentColor = color;
		}

		iconTint = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {

			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		// Buttons, title and times take the accent colour, while the shuffle and repeat indicators
		// take the icon tint.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {

			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {

			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {

			title.setTextColor(accentColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {

			timeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {

			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {

			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {

			shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {

			repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {

			timeTotal.setTextColor(accentColor);
		}
	}
	
	/**
	 * 
	 */
	private void expandPlaylist () {
            
            // A playlist holding only its id, modes and owner name is handed to the manager, and
            // the resource array ids travel in the intent so the manager can fill it in.
            // SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file, and the
            // refresh action shows progress until the reply.
            Intent serviceIntent = new Intent ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio472797_PlaylistManager.class);

            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.id = "Audio472797/playlist_902778_714185_472797";
            playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerName = getClass().getName();
            Audio472797_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

            serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472797_track_files);
            serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472797_track_titles);
            serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472797_track_descriptions);
            serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472797_track_types);
            serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME", "Audio472797_playlist.json");
            serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService (serviceIntent);

            showRefreshProgress ();
	}
	
	/**
	 * Does nothing before onCreate has found the recycler.
	 */
	void refreshList () {

	    if (recyclerView == null) {

		return;
	    }

	    // The adapter is created once and later only receives the new playlist, so rows are not
	    // rebuilt from scratch.
	    if (recyclerView.getAdapter() == null) {
		    
	        recyclerView.setAdapter(new PlaylistAdapter(
	        		    /* this */ this,
			        /* v */ this,
	        		    /* controller */ this,
				    /* extra data */ playlist,
	        		    /* layoutResource */ (R.layout.audio_list_row_audio472797)));
	    }
	    else {

	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null) {

			adapter.setPlaylist(playlist);
	        }
	    }

            // The saved listIndex from savePlaylistState is restored, with 0 when nothing was
            // saved.
            SharedPreferences settings = getPreferences (MODE_PRIVATE);
            if (settings != null) {

                int scrollY = settings.getInt ("listIndex", 0);
                if (layoutManager != null) {

                   layoutManager.scrollToPosition(scrollY);
                }
            }

	    // A pending autoplay starts only if the service is stopped, or paused on a different
	    // playlist. For example, when the service is already playing this list nothing restarts,
	    // but autoPlayTrack is still reset to -1.
	    if (playlist != null && audioService != null) {

	    	// Check whether there was an item we wanted to auto-play
	    	if (autoPlayTrack >= 0) {

	    		boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist ()); 

	    		// Start the track only if playback is not already in progress on this playlist
	    		if (audioService.getPlayerState() == AudioService.PlayerState.Stopped || (audioService.isPaused() && (! servicePlaylistIsSame))) {

	    			playTrack (autoPlayTrack);
	    		}

			autoPlayTrack = -1;
	    	}
	        else {

	    		if (! pendingAutoPlay) {

	    			return;
	    		}

	    		boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist ());

	    		// Start the track only if playback is not already in progress on this playlist
	    		if (audioService.getPlayerState() == AudioService.PlayerState.Stopped || (audioService.isPaused() && (! servicePlaylistIsSame))) {

	    			playTrack (0);
	    		}
	    	}

	    	pendingAutoPlay = false;
	    }
	}

	/**
	 * 
	 * @param view
	 */
	void onPauseClicked (View view) {
		
		// Pause goes to the service even if it is playing another activity's list.
		if (audioService != null) {

			Intent serviceIntent = new Intent (audioService.getActionPause(), null, this,
					audioService.getClass());

			startService (serviceIntent);
		}
	}

	/**
	 * 
	 * @param view
	 */
	private void onStopClicked (View view) {
		
		if (audioService != null) {

			Intent serviceIntent = new Intent (audioService.getActionStop(), null, this,
					audioService.getClass());

			startService (serviceIntent);
		}
	}

	/**
	 * 
	 * @param view
	 */
	private void onPrevClicked (View view) {
		
		// If the service plays our playlist then use the service.  Otherwise, we need to handle it ourselves
		if (isPlayingCurrentPlaylist ()) {

			Intent serviceIntent = new Intent (audioService.getActionPrev(), null, this,
					audioService.getClass());

			startService (serviceIntent);
		}
		else if (playlist != null) {

			playlist.previous ();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();	    	    	    

			if (adapter != null) {

				adapter.notifyDataSetChanged ();
			}
		}
		else {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 
	 * @param view
	 */
	private void onNextClicked (View view) {
		
		// If the service plays our playlist then use the service.  Otherwise, we need to handle it ourselves
		if (isPlayingCurrentPlaylist ()) {

			Intent serviceIntent = new Intent (audioService.getActionNext(), null, this,
					audioService.getClass());

			startService (serviceIntent);
		}
		else if (playlist != null) {

			playlist.advance (Playlist.TriggerReason.MANUAL);

			RecyclerView.Adapter adapter = recyclerView.getAdapter();	    	    	    

			if (adapter != null) {

				adapter.notifyDataSetChanged ();
			}
		}
		else {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 
	 * @param view
	 */
	private void onPlayClicked (View view) {
		
		// The service is always handed this playlist before the play request, so Play switches
		// playback to this list at its current index, or index 0 when there is no playlist.
		if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    serviceIntent.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.TRACK_INDEX", playlist
                    != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName ();
                    getActivityTitleForAnalytics ();
		}
	}

	/**
	 * 
	 * @param view
	 */
	@Override
	public void onClick (View view) {

		if (view == null) {

			return;
		}

		// A single listener serves all the control buttons, which are told apart by view id.
		switch (view.getId()) {

		case R.id.play:
			onPlayClicked (view);
			break;
			
		case R.id.pause:
			onPauseClicked (view);
			break;
			
		case R.id.stop:
			onStopClicked (view);
			break;
			
		case R.id.prev:
			onPrevClicked (view);
			break;
			
		case R.id.next:
			onNextClicked (view);
			break;

                case R.id.indicator_shuffle:
                    
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK,
                    // then ALL_TRACKS, then back to OFF.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                       setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                    }
                    else {
                       setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {

                       case OFF:
                          setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                          break;

                       case ONE_TRACK:
                          setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                          break;

                       case ALL_TRACKS:
                          setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                          break;

                       default:
                          break;
                    }
                    break;

                default:
                    break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {

		// Marks a configuration change in progress. onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

        /**
         * Colours used until applyThemeColors runs.
         */
        private int accentColor = 0xdfffffff;
        private int iconTint = 0xdfffffff;
	
	/**
	 * Read from the launch intent's extras, not from the saved bundle.
	 */
	private static final String KEY_PENDING_AUTOPLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * The remaining keys are written in onSaveInstanceState and read in onCreate, so the names
	 * must match on both sides.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * 
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate (savedInstanceState);
		
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle (R.string.Audio472797_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
                if (stub != null) {
                   // The stub becomes the music controls, and NO_ID lets the inflated view keep
                   // the id its layout gives it. If inflation gives no view, the stub is hidden.
                   stub.setLayoutResource(R.layout.music_controls);
                   stub.setInflatedId(View.NO_ID);
                   if (stub.inflate () == null) {
                      
                      stub.setVisibility(View.GONE);
                   }
                }

		if (playButton == null) {

			playButton = (ImageButton) findViewById (R.id.play);
		}

		if (playButton != null) {

			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById (R.id.pause);
		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById (R.id.prev);
		if (prevButton != null) {

			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById (R.id.next);
		if (nextButton != null) {

			nextButton.setOnClickListener(this);
		}
                
                ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
                if (shuffleIndicator != null) {
                   shuffleIndicator.setOnClickListener(this);
                }

                ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
                if (repeatIndicator != null) {
                   repeatIndicator.setOnClickListener(this);
                }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
                // The recycler must exist in the layout, because it is used here without a null
                // check.
                recyclerView.setHasFixedSize(true); // to enhance performance
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {

                    themeIndex = AppInfo.getThemeIndex(this);
		}

		boolean expandList = false;
		
		// When a track info dialog was showing or a fetch was in progress, expandList is set. That
		// stops the 24-hour age limit from being used for the following load.
		if (savedInstanceState != null) {
			
			// General state
			showingTrackInfo = savedInstanceState.getBoolean (KEY_SHOWING_TRACK_INFO);
			expandList = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString (KEY_LAST_BAD7_HTML);
			
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable (KEY_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null) {
				
			   	expandList = true;
			}
			
			trackInfoTitle = savedInstanceState.getString (KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString (KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString (KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString (KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString (KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString (KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt (KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString (KEY_STATUS_TEXT);
			if (statusText != null) {

				setTrackTitle (statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean (KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean (KEY_NEED_REFRESH_ACTION);
			
			playlistExpandable = savedInstanceState.getBoolean (KEY_IS_EXPANDABLE);
		}

		Intent launchIntent = getIntent ();
		if (launchIntent != null) {
			
			// A value of -1 means no track was requested. refreshList or onServiceConnected plays
			// any other index once both the playlist and the service are ready.
			autoPlayTrack = launchIntent.getIntExtra (KEY_PENDING_AUTOPLAY_TRACK, -1);
			launchIntent.getBooleanExtra ("fromNotification", false);
		}

		// Prep the pending flag
		pendingAutoPlay = false;

		// While the manager is still loading or expanding, no new request is made and its
		// broadcasts, received after onStart, deliver the playlist. Only a fresh start recomputes
		// the flags, since a restored bundle already carries them.
		if (Audio472797_PlaylistManager.isLoadingOrExpanding(this)) { // playlist is loading or expanding

	    	      if (savedInstanceState == null) {
	    		
	    		      needRefreshAction = playlistExpandable = Playlist.isPrebuilt(this,
	        			R.array.Audio472797_track_types,
	        			R.array.Audio472797_track_files);
	    	      }

			if (Audio472797_PlaylistManager.isExpanding(this)) { // playlist is already expanding!

				showRefreshProgress ();
			}
        }
        else {

            // Prebuilt playlists go through the manager and its saved file. All other playlists
            // are built right here from the resource arrays and shown immediately.
            playlistExpandable = Playlist.isPrebuilt(this,
                R.array.Audio472797_track_types,
                R.array.Audio472797_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Force a fresh load unless the track info popup is being restored
                long maxAge = 0;
                if ((! showingTrackInfo) && (! expandList)) {

                    maxAge = 86400000L;
                }

                loadPlaylist (maxAge);
            }
            else {

                // Build the playlist right from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio472797/playlist_902778_714185_472797";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio472797_track_files,
                        R.array.Audio472797_track_titles,
                        R.array.Audio472797_track_descriptions,
                        R.array.Audio472797_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();

                // Built synchronously, so refreshList can show it at once and autoplay can start
                // once the service connects.
                playlist = resourceBuilder.build();

                refreshList ();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Build content ads
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine the current rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

           // The rotation is kept for telling portrait and landscape changes apart.
           rotation = display.getRotation();
		}

		// The theme colours apply first. onToolbarSwatchReady may apply colours again once the
		// toolbar swatch is known.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Returning from the settings screen: if writing is now allowed, the stored request
		// resumes, which may still ask for storage access. Otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {

			if (canWriteSettings()) {
			
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
				
                                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {

			    this.pendingRequestType = -1;
			    this.pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the request type, so each grant sets the matching sound type. The
		// pending request is cleared afterwards in every case, including the default one.
		switch (requestCode) {
			case Audio472797.REQUEST_SET_CURRENT_TO_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                    setAsRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
                        case Audio472797.REQUEST_SET_CURRENT_TO_NOTIFICATION: {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                setAsRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            }
			} break;
                        case Audio472797.REQUEST_SET_CURRENT_TO_ALARM: {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                setAsRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            }
			} break;
			default:
        	    	   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	       break;
		}
		
        	this.pendingRequestType = -1;
        	this.pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed () {

		super.onBackPressed ();
	}

	@Override
	protected void onResume () {
	
            super.onResume();
	}

	@Override
	protected void onPause () {

		super.onPause ();
		// The list position and player state are saved on every pause, so refreshList can restore
		// them.
		savePlaylistState ();
		configChanging = false;
	}

	@Override
	protected void onRestart () {

		super.onRestart ();

		// Only manager-backed playlists reload here. EXPANDED triggers a new expansion, and SAVED
		// loads the saved file with the one-day age limit.
		if (playlistExpandable) {

			AdManager.reset ();

			PlaylistStatus status = Audio472797_PlaylistManager.getStatus (this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist ();
				return;
			}

			if (status == PlaylistStatus.SAVED) {

				loadPlaylist (86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {

		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {

		super.onSaveInstanceState (outState);

		// The track being fetched is saved so that onCreate can restore the progress dialog and
		// fetch it again.
		if (gettingTrackInfo != null) {

			outState.putParcelable (KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}

		outState.putString (KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean (KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {

				// The dialog's current scroll is read from its scroll view here, because that view
				// does not survive recreation.
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt (KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString (KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString (KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString (KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString (KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString (KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString (KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean (KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean (KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean (KEY_IS_EXPANDABLE, playlistExpandable);
		outState.putString (KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart () {

		super.onStart ();

		playerType = PodcastPreferences.getPlayerType (this);

		// serviceStarting marks a bind in progress, so a second onStart before the connection does
		// not bind again.
		if (! serviceBound && ! serviceStarting) {

			serviceStarting = true;

			Intent intent = new Intent ("com.brivorio.ringtonesdragonballforandroid.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra ("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
			bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheBound) {

			cacheBound = true;
			bindService (new Intent (AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, keeping registrations one to one.
		if (audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter ("com.brivorio.ringtonesdragonballforandroid.broadcast.STATE_CHANGED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.broadcast.POSITION_CHANGED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.broadcast.TRACK_CHANGED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null) {

				broadcastManager.registerReceiver (audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter filter = new IntentFilter ("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null) {

				broadcastManager.registerReceiver (setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null) {

				broadcastManager.registerReceiver (playlistManagerReceiver, filter);
			}
		}

		// Runs before any connection arrives, so the controls start in their idle state.
		refreshPlayerUi ();
	}

	@Override
	protected void onStop () {

		super.onStop ();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the file itself.
		if (playlistExpandable && ! Audio472797_PlaylistManager.isSavingOrExpanding (this)) {

			savePlaylist ();
		}

		// The reconciliation task is cancelled so it stops at its next per-track check.
		if (cacheTask != null) {

			cacheTask.cancel (true);
			cacheTask = null;
		}

		// Both flags are reset after unbinding, so onStart binds again next time.
		if (serviceBound || serviceStarting) {

			unbindService (playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound) {

			unbindService (cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {

			broadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {

			broadcastManager.unregisterReceiver (setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {

			broadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views may be replaced before the next start, so these references are found again on next
		// use.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressWhenReady, so a stale progress request is not replayed.
		hideRefreshProgress ();
	}

	@Override
	protected void onDestroy () {

		// An unfinished metadata fetch is cancelled so it cannot report back to a destroyed
		// activity.
		if (trackInfoTask != null) {

			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy ();
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void onToolbarSwatchReady (int backgroundColor, int textColor) {

		// A background of -1 means there is no swatch colour, so only the text colour is applied.
		// That colour may itself be -1, which tells applyThemeColors to use the toolbar theme.
		if (backgroundColor != -1) {

			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
			if (controls != null) {

				controls.setBackgroundColor (toolbarColor);
			}
		}

		applyThemeColors (textColor);
	}

	@Override
	public void onDelayedAdLoad () {

		super.onDelayedAdLoad ();
		AdManager.loadInto (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		MenuInflater menuInflater = getMenuInflater ();
		menuInflater.inflate (R.menu.audio_list_options_menu, menu);

		// Share stays on the toolbar as an always-shown action. The refresh item is removed unless
		// needRefreshAction is set.
		if (showShareMenu) {

			MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null) {

				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {

					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {

			menu.removeItem (R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem (R.id.refresh);
			// Progress requested before the menu existed is shown now that the refresh item is
			// available.
			if (progressWhenReady) {

				showRefreshProgress ();
			}
		}
		else {

			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		MenuItem shuffleItem = menu.findItem (R.id.shuffle_mode);
		if (shuffleItem != null) {

			SubMenu subMenu = shuffleItem.getSubMenu ();
			if (subMenu != null) {

				// The checked entries follow the stored modes: shuffle on or off, and repeat off,
				// single or all.
				MenuItem checkedItem = subMenu.findItem (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {

					checkedItem.setChecked (true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem (R.id.repeat_mode);
		if (repeatItem != null) {

			SubMenu subMenu = repeatItem.getSubMenu ();
			if (subMenu != null) {

				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode ()) {

					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem (checkedId);
				if (checkedItem != null) {

					checkedItem.setChecked (true);
				}
			}
		}

		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * 
	 * @param id
	 * @return
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
	    
		switch (id) {
	    
		case DIALOG_TRACK_INFO:
			
			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate (R.layout.audio_track_info, null);

			return new AlertDialog.Builder (this)
				.setTitle (R.string.track_info_dialog_title)
				.setView (trackInfoView)
				.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int whichButton) {
			    	
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener (new DialogInterface.OnCancelListener () {
					@Override
					public void onCancel (DialogInterface dialog) {
	    			
						showingTrackInfo = false;
					}
				})
				.create ();
	                
		case DIALOG_GETTING_TRACK_INFO:
	        
			final ProgressDialog progress = new ProgressDialog (this);
			progress.setMessage (getString (R.string.getting_track_info));
			progress.setIndeterminate (true);
		
			// Cancelling the progress dialog also cancels the running fetch and forgets the track.
			progress.setOnCancelListener (new DialogInterface.OnCancelListener () {

				@Override
				public void onCancel (DialogInterface dialog) {
	       	        	
					if (trackInfoTask != null) {
		    	           
						trackInfoTask.cancel (true);
	       	        	        
						trackInfoTask = null;
						gettingTrackInfo = null;
	       	        	   
						removeDialog (DIALOG_GETTING_TRACK_INFO);
	       	        	}
				}
    	            });
    	
			return (progress);
	                
		default:
			
			return super.onCreateDialog (id);
		}
	}

	/**
	 * 
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog (final int id, Dialog dialog) {
	
	    super.onPrepareDialog (id, dialog);

	    switch (id) {
	   	
	    case DIALOG_TRACK_INFO:
	        // The info dialog is filled in only while showingTrackInfo is set. Each section
	        // (artist, album, year, shoutcast, description) is hidden, heading and rule included,
	        // when its text is null or empty.
	        if (! showingTrackInfo || trackInfoView == null) {
		    
		    return;
		}
	
		TextView text = null;
		
		text = (TextView)trackInfoView.findViewById (R.id.title_text);
		if (text != null) {
	    	    
		    // A missing or empty title shows the track_has_no_title string instead.
		    String title = "";
		    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    
			title = trackInfoTitle;
		    }
		    else {
	    
			title = getString (R.string.track_has_no_title);
		    }
		    	        
		    text.setText (title);
		}
	    
		final View view1 = (View)trackInfoView.findViewById (R.id.artist_heading);
		final View view2 = (View)trackInfoView.findViewById (R.id.artist_line);
		text = (TextView)trackInfoView.findViewById (R.id.artist_text);	        
		if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
		
			if (view1 != null) {
			
				view1.setVisibility (View.GONE);
			}
			
			if (view2 != null) {
				
				view2.setVisibility (View.GONE);
			}
			
			if (text != null) {
				
				text.setVisibility (View.GONE);
			}
		}
		else {
	    
			if (view1 != null) {
	    	
				view1.setVisibility (View.VISIBLE);
			}
	    
			if (view2 != null) {
	    	
				view2.setVisibility (View.VISIBLE);
			}
	    
			if (text != null) {
	    		        
				text.setText (trackInfoArtist);
				text.setVisibility (View.VISIBLE);
			}
		}
	
		final View view3 = (View)trackInfoView.findViewById (R.id.album_heading);
		final View view4 = (View)trackInfoView.findViewById (R.id.album_line);
		text = (TextView)trackInfoView.findViewById (R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
	    
			if (view3 != null) {
	    	
				view3.setVisibility (View.GONE);
			}
	    
			if (view4 != null) {
	    	
				view4.setVisibility (View.GONE);
			}
	    
			if (text != null) {
	    	
				text.setVisibility (View.GONE);
			}
		}
		else {
	    
			if (view3 != null) {
	    	
				view3.setVisibility (View.VISIBLE);
			}
	    
			if (view4 != null) {
	    	
				view4.setVisibility (View.VISIBLE);
			}
	    
			if (text != null) {
	    	    
				text.setText (trackInfoAlbum);
				text.setVisibility (View.VISIBLE);
			}
		}
	
		final View view5 = (View)trackInfoView.findViewById (R.id.year_heading);
		final View view6 = (View)trackInfoView.findViewById (R.id.year_line);
		text = (TextView)trackInfoView.findViewById (R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() == 0) {
	    
			if (view5 != null) {
	    	
				view5.setVisibility (View.GONE);
			}
	    
			if (view6 != null) {
	    	
				view6.setVisibility (View.GONE);
			}
	    
			if (text != null) {
	    	
				text.setVisibility (View.GONE);
			}
		}
		else {
	    
			if (view5 != null) {
	    	
				view5.setVisibility (View.VISIBLE);
			}
	    
			if (view6 != null) {
	    	
				view6.setVisibility (View.VISIBLE);
			}
	    
			if (text != null) {
	    	    
				text.setText (trackInfoYear);
				text.setVisibility (View.VISIBLE);
			}
		}

		final View view7 = (View)trackInfoView.findViewById (R.id.shoutcast_heading);
		final View view8 = (View)trackInfoView.findViewById (R.id.shoutcast_line);
		text = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
	    
			if (view7 != null) {
	    	
				view7.setVisibility (View.GONE);
			}
	    
			if (view8 != null) {
	    	
				view8.setVisibility (View.GONE);
			}
	    
			if (text != null) {
	    	
				text.setVisibility (View.GONE);
			}
		}
		else {
	    
			if (view7 != null) {
						
				view7.setVisibility (View.VISIBLE);
			}
	    
			if (view8 != null) {
			
				view8.setVisibility (View.VISIBLE);
			}
	    
			if (text != null) {
	    	    
				text.setText (trackInfoShoutcast);
				text.setVisibility (View.VISIBLE);
			}
		}

		final View view9 = (View)trackInfoView.findViewById (R.id.description_heading);
		final View view10 = (View)trackInfoView.findViewById (R.id.description_line);
		text = (TextView)trackInfoView.findViewById (R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
	    
			if (view9 != null) {
	    	
				view9.setVisibility (View.GONE);
			}
	    
			if (view10 != null) {
	    	
				view10.setVisibility (View.GONE);
			}
	    
			if (text != null) {
	    	
				text.setVisibility (View.GONE);
			}
		}
		else {
	    
			if (view9 != null) {
	    	
				view9.setVisibility (View.VISIBLE);
			}
	    
			if (view10 != null) {
	    	
				view10.setVisibility (View.VISIBLE);
			}
	    
			if (text != null) {
	    	    
				text.setText (trackInfoDescription);
				text.setVisibility (View.VISIBLE);
				
				// Restore scroll position
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
				if (scrollView != null) {
				
					// The scroll is posted because the view has no laid-out height yet while the
					// dialog is being prepared.
					scrollView.post (new Runnable() {
			            
						@Override
						public void run () { 
							
							scrollView.scrollTo(0, trackInfoScrollY);
						} 
					});
				}
			}
		}
	        
		break;
	    
	    case DIALOG_GETTING_TRACK_INFO: {
	    	
	            final AudioItem track = this.gettingTrackInfo;
	            // With no track to fetch, the dialog removes itself through a post, not during
	            // this prepare call.
	            if (track == null) {

	            	if (handler != null) {

	            		handler.post (new Runnable () {

	            			@Override
	            			public void run () {

	            				removeDialog (DIALOG_GETTING_TRACK_INFO);
	            			}
	            		});
	            	}
	            	break;
	            }
	    	
	            // Live streams get shoutcast data only when the uri differs from lastBadHtml;
	            // otherwise the popup opens with empty shoutcast info.
	            if (track.source.isLive()) {
	    	
	            	// Live streams fetch shoutcast data through MetadataTask. Its listener reports
	            	// back with this activity and the track.
	            	if (isNewHtml (track.uri)) {
	                   
                            this.gettingTrackInfo = track;

                            MetadataTask task = new MetadataTask (new Audio472797_StreamInfoListener (this, track));
                            trackInfoTask = task;
                            task.execute (new String[] {track.uri});
                            break;
	            	} 

	            	handler.post (new Audio472797_BasicTrackInfo (this, track));
	            	break;
	            }

	            // All other tracks take one of two paths: assets read from the application
	            // package, or remote files whose uri goes to RemoteMetadataTask.
	            this.gettingTrackInfo = track;

	            if (track.isAsset ()) {

	            	AssetMetadataTask task = new AssetMetadataTask (new Audio472797_MetadataListener (this, track));
	            	trackInfoTask = task;
	            	try {

	            		String trackFile = track.uri;
	            		String folder = playlist != null ? playlist.folder : null;
	            		// Assets are opened relative to the playlist folder. Folder "tones" and
	            		// file "a.mp3" give "tones/a.mp3"; a null or empty folder, or no playlist
	            		// yet (a dialog restored before the load), uses the file name alone.
	            		String path = (folder != null && ! "".equals (folder)) ? folder + "/" + trackFile : trackFile;
	            		// AssetManager.openFd throws for a missing asset or one stored compressed
	            		// in the package; the catch below then drops the dialog and says so.
	            		task.execute (new AssetFileDescriptor[] {getAssets ().openFd (path)});
	            	}
	            	catch (IOException ex) {

	            		// On failure the fetch state is cleared and Audio472797_TrackInfoError is
	            		// posted to the handler.
	            		ex.printStackTrace ();
	            		trackInfoTask = null;
	            		this.gettingTrackInfo = null;

	            		if (handler != null) {

	            			handler.post (new Audio472797_TrackInfoError (this));
	            		}
	            	}
	            	break;
	            }

	            RemoteMetadataTask task = new RemoteMetadataTask (new Audio472797_MetadataListener (this, track));
	            trackInfoTask = task;
	            task.execute (new String[] {track.uri});
	            break;
		}
	    
	    default:
	        break;
	    }
	}

	/**
	 * 
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    
		boolean handled = false;
	    
		switch (item.getItemId()) {

                // This action always answers with a toast and never scrolls.
                case R.id.goto_current_track:
                   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                   handled = true;
                   break;
	
		case R.id.refresh:
	            
	            // The scroll position is saved before expanding, so refreshList can restore it
	            // when the expanded list arrives.
	            savePlaylistState ();

	            expandPlaylist();

	            getEventName ();
	            getActivityTitleForAnalytics ();

	            handled = true;
	            break;
                        
                // The repeat menu entries count as handled only when a playlist exists. Otherwise
                // they fall through to the superclass.
                case R.id.repeat_mode_all:
                   if (playlist != null) {
                       
                      setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                      handled = true;
                   }
                   break;

                case R.id.repeat_mode_off:
                   if (playlist != null) {
                       
                      setRepeatMode (Playlist.RepeatMode.OFF, null);
                      handled = true;
                   }
                   break;

                case R.id.repeat_mode_single:
                   if (playlist != null) {
                       
                      setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                      handled = true;
                   }
                   break;
	
		case R.id.share:

			String trackInfo = "";
			// The share text prefers the service's own title, skipping the placeholder, and
			// appends the uri for items that show it. Without a service track it describes this
			// playlist's current item, and an empty result falls back to the app title.
			if (audioService != null && audioService.hasTrack()) {
                    		
                	String statusTitle = audioService.getTrackTitle();
                	
	    	    	if (statusTitle != null && statusTitle.length() > 0 &&
	    	    			(! statusTitle.equals(getString (R.string.no_track)))) {
	    			
	    	    		trackInfo = getString (R.string.listening_to, statusTitle);
	    	    	}
					
	    	    	AudioItem audioItem = audioService.getCurrentItem ();
	    	    	if (audioItem != null && audioItem.showsUri()) {
	    	    		
	    	    		if (trackInfo.length() > 0) {
	    	    			
	    	    			trackInfo = trackInfo + " ";
	    	    		}
	    	    		
	    	    		trackInfo = trackInfo + audioItem.uri;
	    	    	}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {

				trackInfo = describeItem (playlist.getCurrentItem ());
			}
			
    	    if (trackInfo.length() == 0) {
			
			trackInfo = getString (R.string.listening_to, AppInfo.getTitle (this, themeIndex));
    	   }
    	    
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
	    
            startActivity(shareIntent);
	    	    	
            handled = true;
            break;

                case R.id.shuffle_mode_off:
                   setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                   break;

                case R.id.shuffle_mode_on:
                   setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                   break;
                        
                case R.id.stop:
                   
                   // Stop goes to any bound service and is reported as handled even when no
                   // service is bound.
                   if (audioService != null) {

                      Intent serviceIntent = new Intent (audioService.getActionStop(), null, this, audioService.getClass());
                      startService (serviceIntent);
                   }

                   handled = true;
                   break;
	    
	       default:
	           break;
		}
	
		// Anything this method did not handle goes to the superclass, and its answer is returned.
		if (handled) {
	        
	        	return (true);
		}
		else {
	        
			if (super.onOptionsItemSelected(item)) {
		
				return (true);
			}
			else {
		
				return (false);
			}
		}
	}

}
