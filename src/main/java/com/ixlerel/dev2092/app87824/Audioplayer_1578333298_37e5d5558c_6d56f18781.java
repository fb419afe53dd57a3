/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, lists it in a
 * RecyclerView, drives a bound AudioService through start intents and direct calls, and shows
 * progress, play state and the shuffle and repeat modes in a control bar. When the resource arrays
 * describe an expandable list, a playlist manager service supplies the list and answers with local
 * broadcasts; PlaylistManagerReceiver turns these into a new playlist, a synced service list and a
 * refreshed view. Playback broadcasts reach AudioServiceReceiver, and each time the cache service
 * connects a background CacheSyncTask brings the download cache in line with the files on disk and
 * the player. onStart binds both services and registers the receivers, and onStop saves the list,
 * unbinds and unregisters, so the two must stay paired. The fields playlist, audioService and
 * audioCacheService are shared by all these paths and may be null at many points, so most uses
 * check them first.
 */
package com.ixlerel.dev2092.app87824;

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
import android.text.format.DateUtils;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons and as the item and context-menu
 * listener handed to PlaylistAdapter, so taps and long presses on rows arrive in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audioplayer_1578333298_37e5d5558c_6d56f18781 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Keys in the shared preferences file from getAppPrefs. The values are enum constant names
     * that are written with name() and read back with valueOf, so renaming a ShuffleMode or
     * RepeatMode constant would make a stored value fail to parse.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. The reading
     * dialog (3) is shown first, and its prepare step starts the fetch. The fetch callback then
     * removes it and shows the track info dialog (2).
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_META = 3;

    /**
     * This screen's own cache file. When the cache service connects, its entries are merged into
     * the shared "audio_cache.dat" file and the file is deleted.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1578333298_37e5d5558c_6d56f18781_cache.dat";
    /**
     * The file name sent to the playlist manager in the load, save and expand intents, so all
     * three act on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1578333298_37e5d5558c_6d56f18781_playlist.json";

    /**
     * The ARGB color int used for both activeColor and inactiveColor until applyThemeColors
     * replaces them.
     */
    private static final int DEFAULT_ACTIVE_COLOR = 0xdfffffff;
    /**
     * Milliseconds between seek bar refreshes. progressUpdater posts itself again after this delay
     * only while the service reports that it is playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as values of
     * pendingRequestCode. onRequestPermissionsResult and setAsSoundWithPermission switch on them,
     * so they must stay distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * The startActivityForResult code for the system write-settings screen. onActivityResult
     * checks for it before it resumes a parked sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;

    /**
     * A single checker shared by every instance; isParentReachable asks it with this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker
            parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * The last toolbar background color reported by onToolbarSwatchReady, which also uses it as
     * the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * The text last given to setStatusText. It is kept even when the title view can't be found,
     * and it is saved across recreation. Several checks compare it with the no_track string to
     * tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy, so it can still point at
     * the service after onStop has unbound it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True after a successful bind of the cache service. onStop uses it to decide whether to
     * unbind, and it is false again after unbinding or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The reconcile task started on each cache service connection. onStop cancels it so it stops
     * walking the playlist after the service is unbound.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated body of the track info dialog. onCreateDialog assigns it, and onPrepareDialog,
     * onSaveInstanceState and postToImageDownloader read it; it stays null until that dialog has
     * been created once.
     */
    private View trackInfoView;

    /**
     * The saved scroll offset of the track info dialog. onPrepareDialog restores it, and it is
     * reset to 0 whenever a fresh dialog opens.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog. They are filled by setTrackInfo, by the track info
     * callback, or from saved state, and onPrepareDialog shows a heading row only when its text is
     * non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task that fetches it. Both are non-null only
     * while the reading dialog waits. pendingItem is saved across recreation so the fetch can
     * start again, while the task itself is not saved.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the URI of the last live stream whose status page was unusable (error codes -1 and
     * -3, set by the stream callback); saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onCreate loads the list or builds it from resources, whether onStop saves
     * it, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the service are ready.
     * updatePlaylistView and onServiceConnected clear it after one attempt so it never fires
     * twice.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // UI references
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh progress indicator is requested before the options menu exists.
     * onCreateOptionsMenu starts the indicator once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It becomes true once the list is known to be
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Both dialog buttons and cancel clear it, and
     * onPrepareDialog fills the dialog rows only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up once in onCreate; the share actions use it to name the app when there is no track
     * text.
     */
    int appNameResId = -1;
    /**
     * A ringtone, notification or alarm request parked while a permission dialog or the settings
     * screen is open; -1 in either field means nothing is pending. Every outcome of the permission
     * flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive messages replace its text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * activeColor tints the play, pause, prev and next buttons, the title and the times.
     * inactiveColor tints the shuffle and repeat indicators when their mode is off.
     * applyThemeColors sets both.
     */
    private int activeColor = DEFAULT_ACTIVE_COLOR;
    private int inactiveColor = DEFAULT_ACTIVE_COLOR;

    /**
     * bindingInProgress stops onStart from calling bindService a second time before the first
     * connection arrives. onStop clears both flags so the next onStart binds again.
     */
    private boolean serviceBound = false; // Has been bound, did not unbind
    private boolean bindingInProgress = false;

    // Settings
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The visibility that the next blink tick will apply to the current time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so the runnables posted here run on the
     * main thread even when a fetch callback posts them from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation seen in onCreate, or -1 when the default display is unavailable.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * cleared after the first play attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder and its serviceReference is read, and the checks
            // below allow the result to be null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused track from this screen's list makes the current time blink at once, so a
            // reconnect shows the paused state without waiting for a state broadcast.
            if (audioService != null
                    && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist as ours,
                // that instance is adopted, so the activity and the service share one object with
                // one current index and state. If the service holds a different playlist, both
                // lists are left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given ours. The retry
                    // count is reset and auto play is turned off, so nothing starts until a play
                    // request arrives.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over autoPlayFirst. Both are cleared so
                // that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, and then this screen's own
            // file is merged into it and deleted, so the entries end up in the shared file.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(getCacheFileName());
            // A new task is created on each connection, and its activity field is set before
            // execute because doInBackground reads every field through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1578333298_37e5d5558c_6d56f18781.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * startBlinking and stopBlinking drive this controller. stopBlinking also forces the view
     * visible, because a stop can land right after a tick that hid it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; blinkVisible holds the
            // state for the next tick, so two ticks make one full blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and current time while playing.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, and the text then shows 0:00.
                    // Without the isPlaying check the loop would keep running while paused;
                    // updatePlayerControls restarts it when playback resumes.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item. With a title, any artist, album and year go in parentheses,
     * and a remote item adds its uri after a space. Without a title, the uri is used alone.
     * Example: title "Song", artist "A", no album, year "1999", remote uri "u" gives "Song (A,
     * 1999) u". The result is always wrapped in the listening_to string, and a null item yields
     * listening_to with an empty text.
     */
    private String describeTrack(AudioItem item) {

        String text = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                // Add artist, album, and year.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    // The three flags choose one of seven separator layouts, so a comma appears
                    // only between parts that are present. Example: only an album and a year give
                    // "(Album, Year)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append the link when the item has one.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {

                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Parks the request, then acts on the storage permission. If it is missing, the user is asked
     * through a rationale dialog or a direct request, and onRequestPermissionsResult finishes the
     * job. If it is granted, the sound is set at once and the parked request is cleared. Example:
     * requestCode 3 with the permission granted calls setRingtoneOfType(trackIndex, TYPE_ALARM).
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked code is used as the permission request code,
                                        // so onRequestPermissionsResult can match it against the
                                        // three REQUEST_SET_AS constants.
                                        ActivityCompat.requestPermissions(Audioplayer_1578333298_37e5d5558c_6d56f18781.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    // The same listener serves both buttons, so the negative
                                    // button lands here and drops the parked request, just as
                                    // cancel does below.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {

                case REQUEST_SET_AS_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_AS_ALARM_SOUND:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // Any other code does nothing, but the parked request is still cleared after the
                // switch.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load getPlaylistFileName(), passing the age limit through
     * unchanged. Callers use DateUtils.DAY_IN_MILLIS, and onCreate passes 0 while the track
     * info dialog is being restored.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, this, getPlaylistManagerClass());
        loadIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        loadIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    // What a screen built on this one supplies as its own: resources, asset folder, file names.

    protected int getTitleResId() {
        return R.string.Audioplayer_1578333298_37e5d5558c_6d56f18781_activity_title;
    }

    protected int getTrackFilesResId() {
        return R.array.Audioplayer_1578333298_37e5d5558c_6d56f18781_track_files;
    }

    protected int getTrackTitlesResId() {
        return R.array.Audioplayer_1578333298_37e5d5558c_6d56f18781_track_titles;
    }

    protected int getTrackDescriptionsResId() {
        return R.array.Audioplayer_1578333298_37e5d5558c_6d56f18781_track_descriptions;
    }

    protected int getTrackTypesResId() {
        return R.array.Audioplayer_1578333298_37e5d5558c_6d56f18781_track_types;
    }

    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audioplayer_1578333298_37e5d5558c_6d56f18781;
    }

    /**
     * The asset folder of the tracks. It becomes builder.folder, and onPrepareDialog uses it as
     * the asset path prefix while the playlist has not loaded yet.
     */
    protected String getPlaylistFolder() {
        return "Audioplayer_1578333298_37e5d5558c_6d56f18781/playlist_2";
    }

    protected String getPlaylistFileName() {
        return PLAYLIST_FILENAME;
    }

    /**
     * onServiceConnected of cacheConnection merges this file into the shared cache file and then
     * deletes it.
     */
    protected String getCacheFileName() {
        return CACHE_FILENAME;
    }

    // This screen's playlist manager: its class, action prefix and static calls. A screen without
    // a manager has no podcast entry, so only isLoadingOrExpanding, getActionPrefix and
    // createLoadIntent are reached there.

    protected Class<?> getPlaylistManagerClass() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.class;
    }

    protected String getActionPrefix() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.getActionPrefix();
    }

    protected boolean isLoadingOrExpanding() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isExpanding() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.isExpanding(this);
    }

    protected boolean isSavingOrExpanding() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.isSavingOrExpanding(this);
    }

    protected PlaylistManagerStatus readStatus() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.readStatus(this);
    }

    protected Playlist getLoadedPlaylist() {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.getLoadedPlaylist();
    }

    protected void setLoadedPlaylist(Playlist loaded) {
        Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.setLoadedPlaylist(loaded);
    }

    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1578333298_37e5d5558c_6d56f18781_PlaylistManager.createLoadIntent(this, fileName);
    }

    // The four callbacks of the track info fetch started when the reading dialog is prepared.

    protected ShoutcastInfoTask.StreamCallback createStreamCallback(AudioItem item) {
        return new Audioplayer_1578333298_37e5d5558c_6d56f18781_StreamStatusCallback(this, item);
    }

    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1578333298_37e5d5558c_6d56f18781_TrackTagsCallback(this, item);
    }

    protected Runnable createOpenFailedRunnable(AudioItem item) {
        return new Audioplayer_1578333298_37e5d5558c_6d56f18781_OpenFailedFallback(this, item);
    }

    protected Runnable createNoItemRunnable() {
        return new Audioplayer_1578333298_37e5d5558c_6d56f18781_NoItemToast(this);
    }

    /**
     * Ends the pending fetch, so onSaveInstanceState no longer saves the item as in progress.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A new track info dialog opens at the top.
     */
    void showTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Posted, so it runs after showDialog has created the dialog's view. The playlist's image
     * (from a podcast feed) is loaded into the dialog; with none the image view is hidden.
     */
    void postToImageDownloader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = trackInfoView != null
                        ? (ImageView) trackInfoView.findViewById(R.id.track_image) : null;
                if (imageView == null) {
                    return;
                }
                String image = playlist != null ? playlist.image : null;
                if (image != null && image.length() > 0) {
                    imageView.setVisibility(View.VISIBLE);
                    Glide.with(Audioplayer_1578333298_37e5d5558c_6d56f18781.this).load(image).into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called each time the track info dialog is prepared, after the rows above are filled; a
     * screen with rows of its own fills them here. The view is null until the dialog exists.
     */
    protected void prepareTrackInfoView(View view) {
    }

    /**
     * Clears the pending fetch on the calling thread, then posts the UI steps to the main-thread
     * handler: remove the progress dialog, fill the fields, reset the scroll, mark the dialog as
     * showing, show it, then load the image. This order matters, because onPrepareDialog reads the
     * fields and flag during showDialog, and the image load needs trackInfoView to exist.
     */
    void onStreamInfoReceived(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_READING_META);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                postToImageDownloader();
                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * Fills the dialog fields for a stream. Real info puts the song title after a blank line under
     * the item title, for example "Station", an empty line, then "Song". It also builds a
     * five-line block: online or offline status (online when status is non-zero), current and
     * unique listeners, peak, max and bitrate. StreamInfo.empty() is compared by identity, and
     * with it only the item title shows. Artist, album and year are cleared so their rows stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + line + line + info.getSongTitle()
                    : item.title;
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + line + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + line + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + line + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + line + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the current drawable and
     * tints it active. Any other value resets the icon, tints it inactive and returns before the
     * shared tint call. A missing button makes the call do nothing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our list and reshuffles it when turning shuffle on, then applies the
     * mode to the service's list. The service's list is shuffled only if its order now differs
     * from ours. Example: after onServiceConnected adopted the service's instance, both fields
     * hold one object whose order already matches, so it is not shuffled a second time. The icon,
     * the stored preference and an optional toast follow.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherList = null;
        if (audioService != null) {
            otherList = audioService.getPlaylist();
        }
        if (otherList != null) {
            otherList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differs = true;
                if (playlist != null) {
                    differs = !otherList.hasSameOrder(playlist);
                }
                if (differs) {
                    otherList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Replace the stored mode in the shared preferences.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a later getShuffleMode in the same click already
                // reads the new value.
                ed.commit();
            }
        }

        // Let the user know what's going on.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK shows the repeat-one icon tinted
     * active, and ALL_TRACKS shows the plain icon tinted active. Any other value gets the plain
     * icon tinted inactive and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the local list, the icon and the stored preference. The
     * options menu passes a null message, which skips the toast; the repeat indicator click passes
     * one.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Replace the stored mode in the shared preferences.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        // Let the user know what's going on.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog, where neither button fires.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only when playback is on and the
     * service's list is ours. So a track from another screen still shows the play button here.
     * Both buttons are looked up lazily because this can run before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with a null or empty path; otherwise the file at
        // that absolute path must exist.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * False for a null uri, so a live stream without a uri skips the fetch in onPrepareDialog.
     * Example: lastBadHtml "a" and uri "b" gives true; uri "a" gives false.
     */
    private boolean differsFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Parks the request and explains why settings access is needed. OK opens the system
     * write-settings screen for this package, and onActivityResult with REQUEST_WRITE_SETTINGS
     * then resumes the parked request. Cancel or the negative button drops it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev2092.app87824"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Callers pass the playlist field itself, so playlist and newPlaylist are one
                // object here. The index carry-over runs only when the service's list differs in
                // content. If the service holds a different playlist, the method returns before
                // handing anything over, so another screen's playback is left alone.
                Playlist.trace();
                if (!current.contentEquals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: a track at 4 that moved to 2 after a
                    // reload is found at 2. An index of -1 or one out of range leaves the new
                    // list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so row states drawn from
                // it match the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String msg) {
        // Empty or null messages show nothing. The toast is created once, and its text is replaced
        // on each call.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no color was supplied, and activeColor is then derived from the toolbar
     * theme's background; with no toolbar theme the previous activeColor stays. inactiveColor is
     * derived from that background and activeColor, or equals activeColor without a theme.
     * Playback buttons and texts take activeColor and the mode indicators take inactiveColor,
     * until updateModeIcons tints them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveBackground(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The toolbar can have a different theme and/or accent
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveBackground(this, toolbarTheme), activeColor);
        }

        ImageView imageView;

        // Play and pause buttons
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title and current time
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Previous and next buttons.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Runs its checks in order: storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio. The first failure shows its toast and returns.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and its outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev2092.app87824.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev2092.app87824.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev2092.app87824.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our list's current index first, so even without a service the highlighted row changes.
     * Playback starts only when the adapter has an item at that index and a service is set. The
     * service gets our list with retries reset and auto play off, then a play intent carries the
     * index. titleView is cleared so the next status text finds the view again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls once the connection arrives; otherwise they are refreshed
            // now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used here have names, and any other type throws
     * IllegalArgumentException. So setRingtoneOfType and its callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view can't be found, so a status restored in onCreate
     * before the controls exist is not lost.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The list to expand travels through setLoadedPlaylist rather than the intent; only the
     * resource array ids and options go in the extras. The manager is asked to save after
     * expanding, and the refresh indicator starts right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), getPlaylistManagerClass());
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = getPlaylistFolder();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The list handed to the manager is built from the folder, the modes and the class name,
        // without the tracks. The manager reads the tracks from the resource arrays whose ids
        // follow.
        setLoadedPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILES_RES_ID",
                getTrackFilesResId());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.TITLES_RES_ID",
                getTrackTitlesResId());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                getTrackDescriptionsResId());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                getTrackTypesResId());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, later only swaps its list, then scrolls back to the saved
     * position. An explicit autoPlayTrack plays only when the service is stopped, or when it is
     * paused on another playlist, because && binds tighter than ||. Example: paused on our own
     * list means nothing restarts and the paused track is kept. autoPlayTrack is cleared either
     * way.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    getRowLayoutResId()));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoPlayFirst there is nothing to start, and the early return also skips
                // clearing the flag.
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The file name is fixed and doesn't depend on the class, so every screen built on this class
     * shares one stored shuffle mode and one stored repeat mode.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app87824.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Since the stored value defaults to OFF when never saved, the list and
     * service fallbacks are reached only when getAppPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the scroll index from this activity's own preferences, defaulting to row 0. Nothing
     * scrolls before onCreate has created layoutManager.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). With a playlist
     * it also stores the playback state name and the current index, all in one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False when there is no service or no list. Otherwise Playlist.isSamePlaylist decides, so
     * another screen's playback counts as not ours.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer systems
     * need the settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone radio. The ringtone menu entry and setRingtoneOfType both depend on
     * this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the options menu
     * exists, the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu creation doesn't start a progress that has
     * already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call, since onStop clears it. While our list plays, the
     * bar is enabled and sized from the service. The title is set only when no real status text is
     * shown yet, and progressUpdater is scheduled while playing. Otherwise every control is reset
     * to its empty state, blinking stops and the rows are redrawn. Nothing happens when the seek
     * bar can't be found.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service has none, and 0:00 is shown then. The
                    // same millisecond values set the seek bar maximum, so bar progress and text
                    // stay in one unit.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The seek goes to the service only if its list is
                        // still ours when the bar moves, while the time text follows the thumb
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list travels through the manager's static holder from setLoadedPlaylist, not through the
     * intent; only the file name goes in the extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.SAVE",
                null, this, getPlaylistManagerClass());
        intent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Does nothing before currentTimeView has been looked up. Otherwise the view is forced
     * visible, because stopping can land after a tick that hid it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a row without a position starts nothing.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the track index, and its group id picks the action that
     * onContextItemSelected runs. Example: a remote, non-live, uncached track that is not queued
     * gets groups 11 and 12, and the same track while it downloads gets 13. Group 6, track info,
     * appears only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache groups: 11 download and play, 12 download, 13 cancel, 16 pause, 17 stop,
            // 18 rewind, 19 delete download.
            if (item != null) {
                // Without a bound cache service an empty CacheItem stands in, so the status and
                // cached checks below read a blank entry.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean pending = cacheItem.status == CacheItem.CacheState.QUEUED
                        || cacheItem.status == CacheItem.CacheState.DOWNLOADING;
                // current is true only for the index the service is playing from our own list,
                // which is what pause, stop and rewind need.
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (item.isRemote() && !item.type.isLiveStream() && !cacheItem.cached && !pending) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (pending) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (current) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for the playing track and for any track the cache service
                // knows, where it resets the stored playback position.
                if (current || (audioCacheService != null && audioCacheService.hasItem(item.uri))) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (cacheItem.cached) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here, and the screen's result code is ignored;
     * permission is checked again directly. When granted, the parked request resumes through
     * setAsSoundWithPermission, which may still ask for storage permission. When refused, the
     * parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends our list to the service and asks it to play the list's current index, or
            // 0 without a list. Pause and stop are plain intents to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, it moves to the previous track. Otherwise only
                // our list's current index moves back and the rows are redrawn, and no playback
                // starts.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, and the repeat indicator
                // cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index from onCreateItemContextMenu, and -1 belongs to other menus,
     * which go to super. Group 6 stores the item and shows the reading dialog, whose prepare step
     * starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_READING_META);
                }
            }
            return true;
        }
        // The three sound groups check settings access first, through the system screen, and then
        // storage permission in setAsSoundWithPermission. Each group is ignored when its feature
        // is off.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_AS_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_AS_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_AS_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_AS_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeTrack(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Each download gets fresh request codes from RequestCodes.next.
                        // PendingIntents that differ only in extras are matched as one, and with
                        // flags 0 an existing match would keep its old track index.
                        int requestCode = RequestCodes.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ixlerel.dev2092.app87824.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYLIST_ID",
                                playlist.id);
                        playIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYLIST_MANAGER_PREFIX",
                                getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TITLE", title);
                        }
                        // Besides the track index, the play intent carries the playlist id, the
                        // manager prefix, the title when there is one and a PendingIntent that
                        // starts a load of getPlaylistFileName(); a screen without a playlist
                        // manager has no load intent.
                        Intent loadIntent = createLoadIntent(getPlaylistFileName());
                        if (loadIntent != null) {
                            playIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        }
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly
                            // with the play intent to fire when done. Otherwise the service is
                            // started with the same data in DOWNLOAD intent extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to the beginning
                if (audioService != null && playlist != null) {
                    // For the playing track of our list, the player seeks to 0 and the stored
                    // position is reset. For other tracks only the stored position is reset, which
                    // needs the cache service. The rows are redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleResId());
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, rather than taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // A saved pending item counts as restoring the track info dialog even when the dialog was
        // not yet showing. This makes the load below pass a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable list is requested from it and the result arrives
        // as a broadcast after onStart registers the receiver. A plain list is built here from the
        // four resource arrays with the stored modes. When the manager is already busy, nothing is
        // requested; on a fresh start the flags are computed, and a running expansion shows
        // progress.
        if (!isLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this,
                    getTrackTypesResId(),
                    getTrackFilesResId());
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = getPlaylistFolder();
                Playlist.Builder filled = builder.fromResources(this,
                        getTrackFilesResId(),
                        getTrackTitlesResId(),
                        getTrackDescriptionsResId(),
                        getTrackTypesResId());
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same result. When there is saved
                // state, the restored values are used instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        getTrackTypesResId(),
                        getTrackFilesResId());
            }
            if (isExpanding()) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The track info dialog clears showingTrackInfo on OK and on cancel, so saved state no longer
     * asks to reopen it. Cancelling the progress dialog interrupts a running fetch and removes the
     * dialog. A later showDialog then builds it again and prepares it, which starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_READING_META: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_READING_META);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced onto the toolbar with its icon, or removed. The refresh item is kept only
     * for expandable lists, and a progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Interrupts any running fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so that restoreListPosition,
                // called when the expanded list arrives, returns to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The share text is the service's now-playing text in listening_to plus the uri of
                // a remote track. Without a prepared service, describeTrack of the list's current
                // item is used. Without either, the text names the app.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false after applying the mode, so
                // super.onOptionsItemSelected also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground, since
        // updatePlaylistView restores it.
        saveListPosition();
        retainingInstance = false;
    }

    // Shows or hides a heading, its divider and its text depending on whether there is text.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The rows are filled only while the dialog is marked as showing, while the hook below
            // runs on every prepare. Each of the five sections hides its heading, divider and text
            // together when its value is empty or null.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known, and it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            prepareTrackInfoView(trackInfoView);
        } else if (id == DIALOG_READING_META) {
            // Prepared each time the reading dialog is shown, including when it is restored after
            // recreation. The fetch is chosen by item: a live stream gets a status query, an asset
            // gets a file descriptor read, and anything else gets a uri read. Each path stores the
            // task so cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI last gave an unusable status page is not fetched
                    // again; the dialog opens at once with empty stream info.
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(createStreamCallback(item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    onStreamInfoReceived(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback metadataListener = createTrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The playlist is still loading when a restored dialog is prepared again.
                        String folder = playlist != null ? playlist.folder : getPlaylistFolder();
                        // Joins folder and uri with a slash, or uses the uri alone when the folder
                        // is null or empty. Example: folder "f/playlist_2" and uri "a.mp3" give
                        // "f/playlist_2/a.mp3". openFd throws when the asset is missing or stored
                        // compressed, and that path posts the open-failed fallback.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(createOpenFailedRunnable(item));
                        return;
                    }
                }
                UriTrackInfoTask urlTask = new UriTrackInfoTask(metadataListener);
                pendingTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no item to read, the progress dialog is removed through the handler, after this
            // prepare call returns, and a toast tells that no info could be read.
            handler.post(createNoItemRunnable());
        }
    }

    /**
     * Checks the radio item that matches the current shuffle mode and repeat mode, with repeat off
     * as the fallback for any unmatched mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                // Uses the track index parked before the request, because the result carries only
                // the code. A denial does nothing further. The parked request is cleared after
                // every result, including codes that go to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A manager status of EXPANDED starts a new expansion, and
        // SAVED reloads the file with a one-day age limit; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status = readStatus();
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while its fetch is pending, so onCreate can tell that the reading
        // dialog must fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the fields
        // are saved with their last values.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the playback service only when it is neither bound nor binding, and the cache
        // service only when it is not bound. Each receiver is registered only when absent, so a
        // second onStart without an onStop adds nothing. The controls are refreshed last, with
        // whatever service reference survived the previous stop.
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.ixlerel.dev2092.app87824.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app87824.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app87824.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app87824.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app87824.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app87824.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app87824.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app87824.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // A screen without a playlist manager (no action prefix) has no broadcasts to hear.
        if (playlistManagerReceiver == null && getActionPrefix() != null) {
            IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getActionPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved before the screen stops unless a save or expansion runs.
        if (playlistExpandable && !isSavingOrExpanding()) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Unbinds when bound or binding; both flags are reset so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, and the controls keep their background. The
        // text color is always passed on, and its own -1 makes applyThemeColors derive a color
        // from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev2092.app87824.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app87824.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the load and expand results replace the list with the manager's copy, keep the
            // current shuffle and repeat modes over the file's, sync the service, and redraw.
            // updateService is computed from the old list first: it is true when a service exists
            // and either holds no list or holds the same playlist as ours. Example: when the
            // service plays another screen's list, it is false and that playback is kept.
            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED")
                    .equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // A loaded list is saved back at once, while an expanded one is not, because
                    // the expand request asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null
                            && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A failed load falls back to expanding from the resource arrays, which also shows the
            // refresh progress.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED")
                    .equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Saved broadcasts are ignored. An error with status ERROR_EXPANDING ends the refresh
            // progress, and other error statuses change nothing.
            if (!(getActionPrefix() + "broadcast.PLAYLIST_SAVED")
                    .equals(action)
                    && (getActionPrefix() + "broadcast.ERROR")
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another screen's list, so that
            // list's state never reaches these controls.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev2092.app87824.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, since valueOf throws on null or
                // any other string. Preparing already shows pause and resets the time. Stopped
                // clears a real title but keeps the no_track text. Paused starts blinking. The
                // rows are redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev2092.app87824.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev2092.app87824.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.ixlerel.dev2092.app87824.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while stopped is
                // blanked when a real title is shown, so a stopped player doesn't show a title
                // again.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // Track changes are ignored here. An error shows its message in the title when the
            // message is present.
            if (!"com.ixlerel.dev2092.app87824.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev2092.app87824.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute, because doInBackground reads every field through this reference from
         * the background thread.
         */
        Audioplayer_1578333298_37e5d5558c_6d56f18781 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DownloadPolicy.isStorageAvailable();
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                // With a service, each item goes through three steps in turn. The cached flag is
                // checked against the file. A QUEUED item is queued again when downloads are
                // allowed. A PLAYING or STREAMING state on any item but the current one becomes
                // STOPPED. The current item of our list then gets PLAYING, STREAMING or PAUSED.
                // Example: cached with storage present but the file gone means
                // setItemComplete(uri, false) and changed.
                if (activity.audioService != null) {
                    boolean ours = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, current is the empty item, so no row
                    // counts as current and every playing state is reset to STOPPED.
                    AudioItem current = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Requeueing doesn't set changed, so it alone doesn't trigger a
                                // redraw.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!ours || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (ours && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused, for
                                    // example stopped or preparing, keeps its cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: cached items lose the flag when
                    // their file is gone, and DOWNLOADED items become complete or NONE.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any cache state was changed, so onPostExecute redraws only when
            // needed. A cancel stops the loop early and returns what changed so far.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled by onStop redraws nothing, and a missing list view is skipped.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
