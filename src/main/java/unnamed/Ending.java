package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import main.GameCanvas;

public final class Ending {
    private static Player player;
    // The track asked for (0: none), kept even when the device can't play it.
    private static int track;
    // The track that was on when the music was paused.
    private static int pausedTrack;

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        // Resets the track as well, so isPlaying answers false afterwards.
        track = 0;
    }

    public static boolean isPlaying() {
        return track != 0;
    }

    public static void play(int n) {
        stop();
        // Set before the player is built, so isPlaying is true even when creation fails.
        track = n;
        try {
            player = Manager.createPlayer(GameCanvas.loadResource(null, "/music/" + n + ".mid"), "audio/midi");
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // no sound on this device: go on silently
        }
    }

    public static void playTitleMusic() {
        play(6);
    }

    public static void pauseMusic() {
        // A second call with nothing playing records 0, after which resumeMusic does nothing.
        pausedTrack = track;
        stop();
    }

    public static void resumeMusic() {
        if (pausedTrack != 0) {
            // A new player is built, so the track starts again from the beginning.
            play(pausedTrack);
            pausedTrack = 0;
        }
    }

    // The last level's final cut-scene has ended; GameCanvas.update moves on to the ending
    // text (state 8), which plays its own track.
    public static void start() {
        stop();
    }
}
