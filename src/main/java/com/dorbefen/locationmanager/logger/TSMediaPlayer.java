package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

public class TSMediaPlayer {
    private static final TSMediaPlayer INSTANCE = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return INSTANCE;
    }

    /** Plays the app's raw sound named soundId, when the app has one. */
    public void debug(Context context, String soundId) {
        int id = context.getResources().getIdentifier(soundId, "raw", context.getPackageName());
        MediaPlayer player = id == 0 ? null : MediaPlayer.create(context, id);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
