/*
 * Shows an audio playlist with transport controls and drives playback through a bound
 * AudioService, download caching through a bound AudioCacheService, and playlist loading,
 * expanding and saving through a PlaylistManager service that answers with local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks the manager for it.
 * When the manager replies, PlaylistManagerReceiver installs the result, hands it to the player
 * service through syncServicePlaylist and redraws the list. onStart binds both services and
 * registers three local receivers, and onStop undoes all of this, first saving the playlist when
 * it is expandable. Shuffle and repeat modes are stored in a private preferences file and copied
 * into both the displayed playlist and the service's playlist. Context-menu groups select
 * ringtone, notification or alarm assignment (behind write-settings and storage permission steps),
 * sharing, a track-info fetch shown through dialogs 3 and 2, and cache actions.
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

import java.io.File;
import java.io.IOException;

public class Audioplayer_1578332729_1222b2ead6_f2b6f78f4e extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Used as the analytics activity type, and lowercased with "_event" appended by getEventName,
     * so "Audio" becomes "audio_event".
     */
    private static final String EVENT_ID = "Audio";
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentNavigation = new AndromoActivity.ParentReachabilityChecker();
    /**
     * The texts that onPrepareDialog renders into track-info dialog 2. They are saved to and
     * restored from the instance state so that a recreated activity can rebuild the dialog. A null
     * or empty value hides its section, except the title, which falls back to a placeholder
     * string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView. onSaveInstanceState captures it only while the
     * dialog is showing. It is applied again after layout, and it is reset to 0 whenever freshly
     * fetched info is displayed.
     */
    int trackInfoScrollY;
    /**
     * The AsyncTask fetching info for dialog 3: a stream, asset or URI variant. It is cancelled
     * when the progress dialog is cancelled and in onDestroy, and each result path sets it to
     * null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This is written from the onError callback. volatile makes that write visible to whichever
     * thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel. It is saved across
     * recreation, where it also makes onCreate request the saved playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info dialog 3 is fetching. Context group 6 sets it before showDialog(3).
     * While it is non-null it is parcelled into the instance state, and every result path of the
     * fetch clears it.
     */
    AudioItem trackInfoItem;
    /**
     * When set, refreshPlaylistView and the player connection start playback at index 0. onCreate
     * sets it to false, and both places clear it after they act on it.
     */
    private boolean refreshPending;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the LocalBinder in playerConnection. It is null before the first connection and
     * after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created on each cache-service connection, then cancelled and dropped in onStop so that a
     * background sync never outlives the binding.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, even when no title view was found. It is saved in the
     * instance state and compared with the no_track string to decide whether a now-playing title
     * may replace it.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Set when showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
     * then shows the progress spinner. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. The shown code sets it to true
     * only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track-type and track-file arrays. It decides
     * whether the playlist comes from the manager (load, expand, save) or is built directly from
     * resources.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Holds the result of bindService for the cache. onStop and onServiceDisconnected set it to
     * false, so a failed bind is retried on the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheInterface cacheInfo;

    /**
     * Application-name resource, resolved lazily from the -1 sentinel in onCreate. It names the
     * app in the fallback share text.
     */
    int brandResId = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A sound assignment waiting for a permission. The type is 1, 2 or 3, matching the
     * context-menu groups for ringtone, notification and alarm, and it also serves as the
     * permission request code. -1 in either field means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Found in onCreate. Several methods call getAdapter on it without a null check, so the
     * audio_main layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single reused Toast, so that each new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Background colour from the toolbar swatch, painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for enabled controls and active mode icons. applyThemeColors recomputes it from the
     * toolbar theme or an accent colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when their mode is off. applyThemeColors derives it from the
     * theme background and activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set before
     * bindService, so onStart does not bind twice while a connection is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context-menu entries. Each one gates both the menu item and its
     * handler in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, share appears as an always-visible toolbar action with its icon. When false, the
     * share item is removed from the menu.
     */
    private boolean shareAsActionEnabled = true;

    /**
     * Created with the activity, so it posts to the main thread. Async track-info callbacks use it
     * before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. -1 remains when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none.
     * refreshPlaylistView or the player connection uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // time blinker
    private boolean blinkVisible = false;
    /**
     * Repeating task that copies the service position into the seek bar and time text every 1000
     * ms. It re-posts itself only while the service reports playing, so a pause, a stop, a missing
     * seek bar or a missing service ends the chain. A position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own queue. updatePlaybackUi starts the chain,
                        // and this line continues it.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies a shuffle mode to the displayed playlist and to the service's playlist, updates the
     * indicator, stores the mode and optionally shows a toast. The displayed list is shuffled
     * first, so the service check below compares against its new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When there is no displayed playlist the condition is true, so the service list
                // is always reshuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    // Reshuffle the service's playlist unless it already has the displayed order.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // save state
        SharedPreferences prefs = getStatePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE so that readShuffleMode can parse it
                // back with valueOf. commit writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // inform user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint. SHUFFLE only
     * retints with activeColor and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setShuffleMode but without reordering: the service first, then the displayed
     * playlist, the icon, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // save state
        SharedPreferences prefs = getStatePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // inform user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the repeat icon in the active tint. Any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    // This call replaces the theme filter applied just above, so the icon ends up
                    // tinted with activeColor.
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the pending pair first, so that every asynchronous path can finish the job later.
     * Without storage permission, it either shows a rationale dialog whose OK requests the
     * permission, or requests it directly. Either way the type is the request code, so
     * onRequestPermissionsResult maps 1, 2 or 3 back to a ringtone type. With the permission
     * already granted, it starts the service now and clears the pending pair.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button clear the pending pair, so a later
                        // permission result cannot act on a stale track index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String requestMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestMessage, dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission has been granted. Start setting sound.
            switch (type) {
                // 1 means ringtone, 2 notification and 3 alarm, the same numbering as the
                // context-menu groups. Any other type starts nothing, but the pending pair is
                // still cleared below.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener dialogCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON file. The age limit is
     * passed through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e."
                + "PlaylistManager.action.LOAD", null, this, Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_playlist.json");
        loadPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Puts the current playlist into the manager's static slot before starting the SAVE action, so
     * the slot is filled by the time the service starts. The manager reports PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent savePlaylistIntent = new Intent("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e."
                + "PlaylistManager.action.SAVE", null, this, Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_playlist.json");
        Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Runs a chain of guards, each failing with its own toast: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone also needs telephony. Only then does it send the item, the playlist folder and the
     * sound type to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check. Only ringtones
                        // need a phone radio.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.ixlerel.dev2092.app87824.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.ixlerel.dev2092.app87824.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.ixlerel.dev2092.app87824.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Callers pass only the three RingtoneManager types, so getSoundTypeLabel
                        // never reaches its IllegalArgumentException from here.
                        String streamingInfo = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, streamingInfo, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mountedInfo = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(this, mountedInfo, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // We support the ringtone menu except when it's definitely not possible
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Returns true when uri is non-null and differs from the last URI whose stream page failed.
     * For example, with lastBadHtml equal to uri "x" it returns false, and onPrepareDialog then
     * shows the info dialog straight away with empty stream info.
     */
    private boolean differsFromLastBad(String uri) {
        // Null never counts as different, so a null uri skips the Shoutcast fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Inflates the controls stub, wires the buttons, prepares the list, restores the saved state,
     * reads the auto-play extra and then obtains the playlist. A non-expandable playlist is built
     * from resources now. An expandable one is requested from the manager, so playlist stays null
     * until PlaylistManagerReceiver fills it. The method ends by theming the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
        // its own id rather than giving it a new one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Looked up only when still null, because updatePlayPauseButtons also fills these fields
        // lazily.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its adapter contents, so data changes skip a full
        // re-layout of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved sentinel, so the app-name lookup happens once per instance.
        if (brandResId == -1) {
            brandResId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state had the info dialog showing or a fetch in progress. It is used
        // only to choose the playlist load age below.
        boolean trackInfoPending;

        // Restore saved state.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key spelling must match the one used in onSaveInstanceState, or the known-bad
            // URI is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as pending even when the dialog was not yet
            // showing.
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status line back into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // check if we got any intent
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no track is to be started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with no pending refresh playback.
        refreshPending = false;

        // When the manager is idle, this activity decides how to get a playlist. Otherwise it
        // waits for the broadcast of the running task.
        if (!Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get a new playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_types,
                    R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_files);
            if (playlistExpandable) {
                // Only allow refresh if we already know if the playlist can be expanded.
                needRefreshAction = true;
                // The age passed is 0 when a track info dialog was showing or being fetched
                // before recreation.
                long maxLoadAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadSavedPlaylist(maxLoadAge);
            } else {
                // We should not expand the playlist, use the one included in xml resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e/playlist_0";
                // Builds the items from four parallel resource arrays: files, titles, descriptions
                // and types. The modes come from getShuffleMode and getRepeatMode, so stored
                // preferences win.
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_files,
                        R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_titles,
                        R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_descriptions,
                        R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Records which activity class owns the playlist.
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A background task is working, get playlist when it finishes.
            if (savedInstanceState == null) {
                // Only on a fresh creation. A restored state already carries both flags from
                // onSaveInstanceState.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_types,
                        R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_files);
            }
            // An expansion already in progress shows the spinner, or defers it until the menu
            // exists.
            if (Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme instead of an
        // accent.
        applyThemeColors(-1);
    }

    /**
     * Builds the analytics event name from EVENT_ID, giving "audio_event".
     */
    private static String getEventName() {
        return EVENT_ID.toLowerCase() + "_event";
    }

    /**
     * Creates the shared Toast on first use, then changes its text and shows it again. Null or
     * empty messages do nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the base class's custom window colour hook.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the localized activity title as the analytics screen name.
        return getString(R.string.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ID;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 leaves the controls background alone. textColor is passed to applyThemeColors
     * in every case, so its -1 also selects the theme-derived colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background colour, and the controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity getPreferences file that saveListState uses.
     */
    private SharedPreferences getStatePreferences() {
        return getSharedPreferences("com.ixlerel.dev2092.app87824.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readRepeatMode returns a value whenever the preferences object exists (OFF when nothing is
     * stored), so the playlist and service fallbacks apply only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, then the displayed playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name.
     * setRepeatMode stores mode.name(), so its own values round-trip.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getStatePreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, parsed in the same way as the repeat
     * mode.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getStatePreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Stores the first fully visible row, plus the playback state name and current index when a
     * playlist exists. It runs in onPause and before a manual refresh, so restoreListScroll can
     * return to the same row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, position 0 is stored instead.
            if (topItem == RecyclerView.NO_POSITION) topItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. A pending auto-play track takes precedence over a pending refresh. Either
     * one starts playback only when the service is stopped, or paused on a different playlist. For
     * example, with autoPlayTrack 2 and a stopped service, track 2 plays and both flags are
     * cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1578332729_1222b2ead6_f2b6f78f4e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Without a connected service, autoPlayTrack and refreshPending stay set for
        // playerConnection to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service paused on this same playlist keeps its track. The pending auto-play
                // index is still used up below.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playback from selected track.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playback from beginning.
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist that carries folder, source, modes
     * and owner class, then passes the resource array ids and file name with a request to save
     * after expanding. The spinner starts, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e."
                + "PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Must be set before startService, so the slot is filled before the EXPAND action is sent.
        Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.setLoadedPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_files);
        expandPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_titles);
        expandPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_descriptions);
        expandPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_track_types);
        expandPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_playlist.json");
        expandPlaylistIntent.putExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * The base class calls this hook later. It loads the content ad into the same container as
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call the superclass implementation.
    }

    /**
     * Writes the keys that onCreate reads back. The track item is stored only while a fetch is
     * pending, and the scroll offset only while the info dialog and its view exist. Otherwise
     * onCreate restores an offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates. All restoring happens in onCreate, where the saved bundle is already
        // available.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the playback mode, binds the player service unless it is bound or binding, binds
     * the cache service, registers the three local receivers once each and redraws the playback
     * UI. Every step here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bind player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Player type 0 is sent with the start intent, the same value that the play button and
            // the download-and-play action send.
            int playerType = 0;
            Intent startIntent = new Intent("com.ixlerel.dev2092.app87824.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", playerType);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind the audio cache service
        if (!cacheBound) {
            // Binding is asynchronous, so cacheService stays null until cacheConnection runs.
            cacheBound = bindService(new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track and error broadcasts from the player
            // service.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            // Covers every result the playlist manager reports: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Runs before the bind completes. playerConnection calls it again once the service is
        // connected.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance before delegating, and onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, a PlaylistManager left in the EXPANDED state triggers another
        // expansion. A SAVED one reloads the file if it is at most one day old.
        if (playlistExpandable) {
            // Refreshes the ad helper before the playlist is checked.
            AdHelper.refresh();
            // Any other status, or none, leaves the current playlist in place.
            PlaylistManagerStatus status = Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the list position and current track while the activity is leaving the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    /**
     * Releases everything onStart acquired. The playlist is saved first, the cache sync is
     * cancelled, both services are unbound, the receivers are unregistered, the cached views are
     * dropped so they are looked up again later, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager reports that it is saving or expanding.
        if (playlistExpandable && !Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // unbind the player service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Setting these views to null makes setTrackTitle and updatePlaybackUi look them up again
        // after the next onStart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        // cancel references
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, then either keeps share as a toolbar action or removes it, and
     * either keeps refresh (remembering the item for the spinner) or removes it, depending on
     * needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item is available.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // need to call this *after* adding menu items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem radioItem = shuffleMenu.findItem(itemId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioItem = repeatMenu.findItem(itemId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so the base class also receives those selections.
     * Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is stored before expanding, so the refreshed list can scroll
                // back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's stop action as an intent rather than calling a method on
                    // the service.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The message is built in priority order. First comes the service's now-playing
                // text when the service is prepared, followed by the item's URI when it is remote,
                // for example "listening_to(Song) http-uri". Then comes the displayed playlist's
                // current track. Finally the app name is used.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            String url = currentItem.uri;
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + url;
                        }
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildTrackText(currentItem);
                    }
                }
                // Used when no now-playing text, no URI and no current track gave any text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, brandResId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
        }
        if (!handled) {
            // we did not handle the menu selection; do the expected
            // action
            handled |= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * With -1, activeColor comes from the toolbar theme's foreground, when that theme attribute
     * resolves. Any other value is taken as the accent. inactiveColor is derived from the same
     * theme background. Play, pause, previous, next, the title and both times get the active tint,
     * while shuffle and repeat get the inactive one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveBackground(this, resId));
            }
        } else {
            activeColor = accentColor;
        }
        // Starts equal to activeColor and changes only when the toolbar theme attribute resolves
        // to a resource.
        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveBackground(this, resId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True only when both exist and the service holds the playlist shown here. Transport and
     * broadcast handling depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Caches the view on first lookup. When the view is missing, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int textId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(textId);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the answer is true. From M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Stores the pending pair, then asks the user whether to open the system write-settings
     * screen. OK launches it with request code 50, which onActivityResult handles. Cancel or
     * dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev2092.app87824"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        String requestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestMessage, dialogListener, cancelListener);
    }

    /**
     * On return from the settings screen, a granted write permission continues with
     * setSoundWithPermission, which then handles storage permission. For example, an alarm for row
     * 4 resumes as setSoundWithPermission(3, 4). A refusal clears the pending pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:  // android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and start the matching sound type for
     * the pending track when the first result is granted. Other codes go to the base class. The
     * pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Call the service to play the selected track.
     */
    private void playTrackAt(int index) {
        // Set the playlist's current track to the selected one.
        if (playlist != null) {
            // The displayed playlist's current track moves first, so the list marks the new row
            // even before the service reacts.
            playlist.setCurrentIndex(index);
        }

        // Get the clicked item
        AudioItem item = null;
        // The item is read from the adapter by the same index, so adapter positions must match
        // playlist indexes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // The service gets this playlist with its retry count reset and auto-play off, then a
            // play intent carries the index.
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Setting this to null makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // When the service is not yet bound, it is bound with the same intent and
            // playerConnection refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each entry uses the row position as its item id and an action number as its group, and
     * onContextItemSelected reads both back. Ringtone, notification, alarm and share depend on the
     * feature switches, and ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Group 6 opens track info. It is offered only when the row has an item.
            int group = 6;
            contextMenu.add(group, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Cache groups: 11 download and play, 12 download, 13 cancel, 16 pause, 17 stop, 18 rewind,
        // 19 delete download.
        if (item != null) {
            // Without a bound cache service an empty record is used, so no cache-specific entries
            // other than download can appear.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            boolean pending = cacheItem.status == CacheItem.CacheState.QUEUED
                    || cacheItem.status == CacheItem.CacheState.DOWNLOADING;
            // True only when the service plays this playlist and this row is its current index.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // Download is offered only for cacheable items that are neither cached nor already
            // queued or downloading.
            if (item.isCacheable() && !cacheItem.cached && !pending) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (pending) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (current) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for the current track, or for any item the cache service has a
            // record of.
            if (current || (cacheService != null && cacheService.hasItem(item.uri))) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (cacheItem.cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The item id carries the row position and the group selects the action. An id of -1, or an
     * unknown group, goes to the base class. Every group handled here returns true, even when a
     * guard inside it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        Intent intent = null;
        PendingIntent pendingIntent = null;
        String message = "";
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first, and setSoundWithPermission then
                        // handles storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Uses the same text format as the options-menu share, with the
                                // app-name fallback.
                                message = buildTrackText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, brandResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // This code is taken first and the playlist-load PendingIntent takes a
                            // second one, so the two never share a code.
                            int requestCode = RequestCodes.next();

                            String trackTitle = audioItem.title;
                            int playerType = 0;
                            // A play intent aimed directly at AudioService, carrying the index,
                            // player type, playlist id, manager prefix, optional title and a
                            // PendingIntent that reloads the saved playlist file.
                            intent = new Intent("com.ixlerel.dev2092.app87824.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", playerType);
                            intent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev2092.app87824.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_playlist.json");
                            intent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));
                            // Each PendingIntent gets its own request code from
                            // RequestCodes. PendingIntents with flags 0 and an equal
                            // intent and request code are shared, so the extras of a later
                            // download (track index, title) would otherwise be dropped in favour
                            // of an earlier one's.
                            pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with auto-play and the same PendingIntent starts the
                                // cache service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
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
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Same choice as above but without auto-play: a DOWNLOAD intent when
                            // unbound, a direct queueDownload when bound.
                            if (cacheService == null) {
                                intent = new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev2092.app87824.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling requires a bound cache service. Without one the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected track, the same as tapping the row.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pauses only when this row is the track the service is playing from this
                        // playlist. Any other row is ignored.
                        boolean pauseCurrentTrack = (samePlaylist && playlist.isCurrentIndex(index));
                        if (pauseCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stops only under the same condition as pause.
                        boolean stopCurrentTrack = (samePlaylist && playlist.isCurrentIndex(index));
                        if (stopCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // For the current track it seeks to 0 and clears the stored cache position.
                    // For any other row it clears the stored position only when the cache is
                    // bound. The list is redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean seekCurrentTrack = (samePlaylist && playlist.isCurrentIndex(index));
                        if (seekCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through a DELETE intent when the cache is unbound, or a
                            // direct call when it is bound.
                            if (cacheService == null) {
                                intent = new Intent("com.ixlerel.dev2092.app87824.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev2092.app87824.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Transport and mode buttons. Play sends the displayed playlist to the service and starts its
     * current index, or 0 without a playlist. Pause and stop are passed to the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.ixlerel.dev2092.app87824.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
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
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the displayed current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Switches between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Managed dialogs: 3 is the indeterminate fetch progress and 2 is the track-info view. They
     * are built once per activity until removeDialog, and onPrepareDialog runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds and prepares it again. With no task running, the dialog is dismissed but
                // not removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a recreated activity from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields. For dialog 3 it starts the
     * asynchronous fetch for trackInfoItem. Every fetch result is posted to the handler, removes
     * dialog 3, fills the fields and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Outside track-info mode the view keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its field is non-empty.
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
                        // The saved offset is reapplied only when the description section is
                        // visible.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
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
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URI is the last one whose page
                // failed. Other items read file tags from an asset or from the URI.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask.StreamCallback shoutcastListener = new ShoutcastInfoTask.StreamCallback() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                onStreamInfoReceived(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only the no-page and bad-page errors record the URL, so the next
                                // request for the same stream skips the network fetch.
                                if (code == ShoutcastInfoTask.ERROR_NO_PAGE || code == ShoutcastInfoTask.ERROR_BAD_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        // Returns so that the immediate empty-info path below does not also run.
                        return;
                    }
                    // A known-bad or null URI shows the dialog at once with empty stream info.
                    onStreamInfoReceived(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // Missing tags become empty strings, so the dialog sections hide.
                        final String title = trackInfo != null ? trackInfo.title : "";
                        final String artist = trackInfo != null ? trackInfo.artist : "";
                        final String album = trackInfo != null ? trackInfo.album : "";
                        final String year = trackInfo != null ? trackInfo.year : "";
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // fillTrackInfo first resets the fields from the item. The tag
                                    // values then overwrite them, with the title replaced only
                                    // when non-empty. For example, tags with title "" and artist
                                    // "A" keep the item title and show "A".
                                    fillTrackInfo(item, null);
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The playlist is still loading when a restored dialog is prepared again.
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e/playlist_0";
                        // The asset path is the playlist folder plus "/" plus the item URI, for
                        // example "f/a.mp3". An empty folder leaves the URI on its own.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // The failure still shows dialog 2, filled only with the item's own title
                        // and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets read their tags through the URI task.
                UriTrackInfoTask uriTask = new UriTrackInfoTask(tagListener);
                trackInfoTask = uriTask;
                uriTask.execute(item.uri);
                return;
            }
            // With no item to describe, the progress dialog is removed with a toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, for example "T (A, Y)" or
     * "T (B)". A remote item gets its URI appended after a space, and with no title the URI is
     * used alone. The result is always passed through the listening_to format string.
     */
    private String buildTrackText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            String artist = "";
            String album = "";
            String year = "";
            if (trackTitle != null && trackTitle.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Clears the task and item references at once, then posts the display work to the handler, so
     * that callback threads never touch dialogs directly.
     */
    private void onStreamInfoReceived(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Real stream info puts the song title two line separators below the item title and builds a
     * five-line block of status, listeners, peak, maximum and bitrate. Empty info uses the item
     * title alone with no block. Artist, album and year are always reset, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        // The metadata is compared by reference with StreamInfo.empty(). Only a real result
        // builds the Shoutcast block.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
            // An empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the player service, resets its retry count, and carries
     * over the service's current track and playback state when the service already holds a
     * playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // Only a playlist that differs in content from the displayed one needs its current
                // track carried over. A service playlist that is a different playlist altogether
                // is left untouched: the early return also skips setPlaylist and the retryCount
                // reset below.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1, or its item there is not the service's
                    // current item, the new list is searched by item and then by URI. For example,
                    // a current item found at index 3 of the new list makes 3 the index.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service state, so the list shows the same playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the text even when no view is found, so it is saved and reapplied after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Works only once the time view has been looked up. It forces the view visible, so stopping
     * never leaves the time hidden.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Puts the spinner on the refresh item when it exists. Otherwise it records that the spinner
     * should start once onCreateOptionsMenu creates the item.
     */
    private void showRefreshAction() {
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        startProgressWhenReady = showProgress;
    }

    /**
     * Removes the spinner and clears any deferred request for one.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's serviceReference field.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is paused on this playlist, the time starts blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Possibly update displayed playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that is the same playlist, this activity
                // adopts the service's instance so both share current index and state. A different
                // non-empty list is left alone, and an empty or missing one is replaced by the
                // displayed playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play or refresh playback starts here whatever the service state,
                // unlike in refreshPlaylistView, and both flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Redrawn now because the mode lookups can fall back on the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's serviceReference field.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();

            cacheBound = true;

            // Switches the service to the shared audio_cache.dat file, merges this activity's own
            // cache file into it and deletes that file, then reconciles the records in the
            // background.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FAILOVER_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.this;
            cacheSyncTask.execute();
        }

        // cacheService is not cleared here, while cacheInfo is.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Looks up the seek bar again. When the service plays this playlist, it enables the bar, sets
     * the duration, title, position and total time, schedules the updater while playing, attaches
     * the seek listener and sets the buttons. Otherwise it resets everything to "0:00", no_track
     * and a disabled bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);

                    // The title is replaced only when no view is cached, no status is set or the
                    // status is the no_track text, so an error message or a blank set after a stop
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attached again on each call. Only drags by the user seek, and only while the
                // service still plays this playlist. The time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignore.
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignore.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressValue));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();
                // Redraws the list when playback is not on this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the service is playing and
     * it plays this playlist, so a service playing another list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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

    /**
     * Ignores every broadcast unless the service plays this playlist, which also covers a null
     * service. It handles state changes, position updates, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev2092.app87824.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app87824.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws
                // for anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows pause and resets the position, so the controls react
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // A pause keeps the position but starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stop clears a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app87824.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlerel.dev2092.app87824.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.ixlerel.dev2092.app87824.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped becomes blank when a real status is showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev2092.app87824.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app87824.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app87824.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev2092.app87824.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible. Paused states start it,
     * and stopTimeBlink stops it and restores visibility.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache records of every playlist item with the files on storage and with the
     * live playback state, off the main thread. The activity field must be set before execute. The
     * method returns whether anything changed, so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1578332729_1222b2ead6_f2b6f78f4e activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean resultChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage and download policy are read once per run, not per item.
                boolean storageAvailable = DownloadPolicy.isStorageAvailable();
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty().
                    // The later current-item branches also require samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        String cacheKey;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            cacheKey = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                boolean cacheWasChanged = false;

                                // A record marked cached whose file is missing or unreadable is
                                // marked incomplete.
                                if (cacheItem.cached) {
                                    boolean fileIsCached = false;
                                    // With storage unreadable, every record counts as having no
                                    // file, so cached flags are cleared.
                                    if (storageAvailable && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheKey));
                                        if (cacheFile.exists()) {
                                            fileIsCached = true;
                                        }
                                    }
                                    if (!fileIsCached) {
                                        activity.cacheService.setItemComplete(cacheKey, false);
                                        cacheWasChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = false;
                                    if (storageAvailable && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheKey));
                                        if (cacheFile.exists()) {
                                            fileIsCached = true;
                                        }
                                    }
                                    if (fileIsCached) {
                                        activity.cacheService.setItemComplete(cacheKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cacheWasChanged = true;
                                }

                                // Reads the status from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued downloads are restarted only while downloads are
                                // allowed, and never for live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                        CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        cacheWasChanged = true;
                                    }
                                }

                                if (cacheWasChanged) {
                                    resultChanged = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, otherwise unchanged. This
                            // applies even when the cache has no record of the item.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(cacheKey,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    resultChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(cacheKey,
                                            CacheItem.CacheState.PAUSED);
                                    resultChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run. Queued downloads and
                    // playback statuses stay as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        String cacheKey;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            cacheKey = item.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);

                                if (cacheItem.cached) {
                                    boolean fileIsCached = false;
                                    if (storageAvailable && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheKey));
                                        if (cacheFile.exists()) {
                                            fileIsCached = true;
                                        }
                                    }
                                    if (!fileIsCached) {
                                        activity.cacheService.setItemComplete(cacheKey, false);
                                        resultChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = false;
                                    if (storageAvailable && activity.cacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheKey));
                                        if (cacheFile.exists()) {
                                            fileIsCached = true;
                                        }
                                    }
                                    if (fileIsCached) {
                                        activity.cacheService.setItemComplete(cacheKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey,
                                                CacheItem.CacheState.NONE);
                                    }
                                    resultChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return resultChanged;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * LOADED and EXPANDED install the manager's static playlist with the current modes, sync it
     * into the service and redraw the list and icons. LOADED also saves the list back and redraws
     * the playback UI. NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the playlist is replaced: true when the service has no
                    // playlist or holds the one displayed until now. It is false whenever
                    // audioService is null, so the later dereference is guarded.
                    keepPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                } else {
                    keepPlaying = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the freshly loaded list right away.
                    savePlaylistToFile();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    // Starts the time blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Files were not loaded, need to expand playlist.
                expandPlaylist();
            } else if ("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    keepPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                } else {
                    keepPlaying = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hides the spinner even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ixlerel.dev2092.app87824.Audioplayer_1578332729_1222b2ead6_f2b6f78f4e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev2092.app87824.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistManagerStatus constant name, because
                    // valueOf throws for anything else. Only ERROR_EXPANDING changes the UI.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This activity's own cache file. On every cache connection it is merged into audio_cache.dat
     * and then deleted.
     */
    private static final String CACHE_FAILOVER_FILE = "Audioplayer_1578332729_1222b2ead6_f2b6f78f4e_cache.dat";
}
