package com.ixlerel.dev2092.app87824;

import android.content.Intent;

/**
 * The player of Audioplayer_1578333298_37e5d5558c_6d56f18781 with this screen's own title,
 * arrays, rows, assets, playlist and cache files, its own playlist manager and its own track info
 * callbacks.
 */
public class Audioplayer_1578333029_4362381043_1f68a4842e
        extends Audioplayer_1578333298_37e5d5558c_6d56f18781 {

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1578333029_4362381043_1f68a4842e_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audioplayer_1578333029_4362381043_1f68a4842e_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audioplayer_1578333029_4362381043_1f68a4842e;
    }

    @Override
    protected String getPlaylistFolder() {
        return "Audioplayer_1578333029_4362381043_1f68a4842e/playlist_2";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audioplayer_1578333029_4362381043_1f68a4842e_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audioplayer_1578333029_4362381043_1f68a4842e_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistManagerStatus readStatus() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getLoadedPlaylist() {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setLoadedPlaylist(Playlist loaded) {
        Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.setLoadedPlaylist(loaded);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1578333029_4362381043_1f68a4842e_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.StreamCallback createStreamCallback(AudioItem item) {
        return new Audioplayer_1578333029_4362381043_1f68a4842e$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1578333029_4362381043_1f68a4842e$17(this, item);
    }

    @Override
    protected Runnable createOpenFailedRunnable(AudioItem item) {
        return new Audioplayer_1578333029_4362381043_1f68a4842e$18(this, item);
    }

    @Override
    protected Runnable createNoItemRunnable() {
        return new Audioplayer_1578333029_4362381043_1f68a4842e$19(this);
    }
}
