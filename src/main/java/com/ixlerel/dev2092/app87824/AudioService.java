package com.ixlerel.dev2092.app87824;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist, one MediaPlayer per track: an asset
 * from the playlist's folder, the cached copy of a remote track when the audio cache holds one,
 * else the track's URL. Commands come as started intents (the get*Action() actions), and every
 * change goes out as a local broadcast the screens follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_BASE = "com.ixlerel.dev2092.app87824.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";

    private static final String EXTRA_BASE = "com.ixlerel.dev2092.app87824.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_BASE = "com.ixlerel.dev2092.app87824.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * The shared cache file every screen selects in AudioCacheService; its map is registered
     * under this name.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service. This and the pending play below are used on the main thread only.
     */
    private static AudioService instance;
    /**
     * A PLAY from a finished download whose playlist was not the current one: the track to play
     * once that playlist has been loaded.
     */
    private static String pendingPlaylistId;
    private static int pendingTrackIndex = -1;

    /**
     * Errors in a row. The screens clear it before every play they start.
     */
    public int retryCount;
    /**
     * True while the service goes on by itself after a track ended; a track that fails then is
     * skipped. The screens switch it off before every user action.
     */
    private boolean autoPlay;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean channelCreated;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (intent.hasExtra(EXTRA_PLAYLIST_ID)) {
                playDownloaded(intent.getStringExtra(EXTRA_PLAYLIST_ID), index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                playOrResume(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            autoPlay = false;
            advance(Playlist.AdvanceMode.MANUAL);
        } else if (ACTION_PREVIOUS.equals(action)) {
            autoPlay = false;
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list that the track indexes of later commands refer to. The playing track goes
     * on; null is accepted.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The track comes from the network: a live stream or a remote track with no cached copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when no track is prepared or its length is unknown, as for a live stream.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_BASE + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a PlaylistManager on its worker thread; the playlist is taken over on the main
     * thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist playlist) {
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.takePlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * Plays the track a finished download waits for, or takes over a reloaded copy of the current
     * playlist with the playing track marked in it. An empty playlist is ignored.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded.size() == 0) {
            return;
        }
        if (loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            playlist = loaded;
            retryCount = 0;
            autoPlay = false;
            play(index);
        } else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded)) {
            if (currentItem != null) {
                int index = loaded.indexOf(currentItem);
                if (index == -1) {
                    index = loaded.indexOfUri(currentItem.uri);
                }
                loaded.setCurrentIndex(index);
            }
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    /**
     * The PLAY a finished download fires. When its playlist is not the current one, the
     * playlist is loaded first and the track played once it arrives.
     */
    private void playDownloaded(String playlistId, int index, PendingIntent loadIntent) {
        retryCount = 0;
        autoPlay = false;
        if (playlist != null && playlist.id.equals(playlistId)) {
            play(index);
        } else if (loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * A paused track at that index resumes and one that is playing goes on; any other starts.
     * -1 plays the first track in play order.
     */
    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                return;
            }
        }
        play(index);
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String path = getCachedPath(item.uri);
                streaming = path == null;
                mediaPlayer.setDataSource(streaming ? item.uri : path);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    /**
     * The file of a completed download of uri in the shared cache; null when there is none.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves on in play order, following the repeat mode; stops when there is no track to go to.
     */
    private void advance(Playlist.AdvanceMode mode) {
        if (playlist != null && playlist.next(mode)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player == mediaPlayer) {
            prepared = true;
            retryCount = 0;
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player == mediaPlayer) {
            autoPlay = true;
            advance(Playlist.AdvanceMode.AUTOMATIC);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            onPlaybackError();
        }
        return true;
    }

    /**
     * While going on by itself the service skips a failing track, until as many tracks as the
     * list holds have failed in a row; otherwise it stops and reports the error.
     */
    private void onPlaybackError() {
        retryCount++;
        releasePlayer();
        if (autoPlay && playlist != null && retryCount < playlist.size()) {
            advance(Playlist.AdvanceMode.AUTOMATIC);
            return;
        }
        String message = getString(R.string.error_unable_to_play, nowPlayingText);
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused || newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_BASE + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the playing track; a tap opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            channelCreated = true;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
