package com.ixlerel.dev2092.app87824;

import android.content.Intent;

/**
 * The player of Audioplayer_1578333298_37e5d5558c_6d56f18781 with this screen's own title,
 * arrays, rows, assets and cache file, and its own track info callbacks. It has no playlist
 * manager: its arrays hold no podcast entry, so the playlist is always built from them and the
 * other manager hooks are never reached.
 */
public class AudioplayerActivity extends Audioplayer_1578333298_37e5d5558c_6d56f18781 {

    @Override
    protected int getTitleResId() {
        return R.string.AudioplayerActivity_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.AudioplayerActivity_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.AudioplayerActivity_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.AudioplayerActivity_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.AudioplayerActivity_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audioplayeractivity;
    }

    @Override
    protected String getPlaylistFolder() {
        return "AudioplayerActivity/playlist_0";
    }

    /**
     * No playlist file: nothing loads or saves this screen's list.
     */
    @Override
    protected String getPlaylistFileName() {
        return null;
    }

    @Override
    protected String getCacheFileName() {
        return "AudioplayerActivity_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return null;
    }

    @Override
    protected String getActionPrefix() {
        return null;
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return false;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return null;
    }

    @Override
    protected ShoutcastInfoTask.StreamCallback createStreamCallback(AudioItem item) {
        return new AudioplayerActivity$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivity$17(this, item);
    }

    @Override
    protected Runnable createOpenFailedRunnable(AudioItem item) {
        return new AudioplayerActivity$18(this, item);
    }

    @Override
    protected Runnable createNoItemRunnable() {
        return new AudioplayerActivity$19(this);
    }
}
