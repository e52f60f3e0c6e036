package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screens' playlists. So far only the part the playlist managers call: they hand
 * it each playlist they load or expand, on their worker threads.
 */
public class AudioService extends Service {

    /** The playlist a manager loaded last, which the service takes when it plays that list. */
    static volatile Playlist loadedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called with the list as it was before expanding: a loaded copy of that list is out of date. */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist.isSamePlaylist(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
