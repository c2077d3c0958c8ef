package app.engine;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Pool of up to 12 MMAPI players loaded from .wav, .amr or .mid resources.
 * At most one sound is tracked as playing; {@link #play} stops the current
 * player before starting the new one.
 */
public final class Sound {

    private static Sound instance;

    // Construct
    private Sound() {
        // players and playerTypes are static but created here, so getInstance must have run before
        // load or stop is called.
        this.players = new Player[SoundsSizeMax];
        this.playerTypes = new int[SoundsSizeMax];
        // Starts at -1 so the first load lands in slot 0.
        this.loadedCount = -1;
    }

    // Retrieve the single instance of the class
    public static Sound getInstance() {
        if (instance == null) {
            instance = new Sound();
        }
        return instance;
    }

    /**
     * Play a sound in the pool, stopping the current one first.
     * @param doStopping if true, the sound is skipped while a
     *        higher-indexed sound is still playing
     */
    public final void play(int soundIndex, boolean doStopping) {
        // Essential check, avoid doing something pointless
        if (soundIndex >= SoundsSizeMax || soundIndex == (-1)) {
            return;
        }

        if (this.enabled == true) {
            if (doStopping) {
                // Don't play this sound if there's a higher priority sound playing
                refreshCurrent();
                if (currentPlayer > soundIndex){
                    return;
                }
            }

            // Stop the currently playing sound
            Sound.stop(currentPlayer);

            switch (playerTypes[soundIndex]) {
                case PL:
                    VolumeControl vc;
                    if ((vc = (VolumeControl) players[soundIndex].getControl("VolumeControl")) != null) {
                        // Applied on each start, so a volume change takes effect with the next
                        // sound played.
                        vc.setLevel(volume);
                    }
                    int i = 0;
                    boolean started = false;
                    // If all five starts throw, currentPlayer stays at the -1 that stop set.
                    while (started == false && i < 5) { // retry up to 5 times
                        try {
                            players[soundIndex].start();
                            currentPlayer = soundIndex;
                            started = true;
                        } catch (MediaException e) {
                            e.printStackTrace();
                            i++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Stop the player in slot {@code soundIndex} and clear
     * {@link #currentPlayer}.
     */
    public static void stop(int soundIndex) {
        // Essential check, avoid doing something pointless
        if (soundIndex >= SoundsSizeMax || soundIndex == (-1)) {
            return;
        }

        switch (playerTypes[soundIndex]) {

            case PL:
                boolean stopped = false;
                while (stopped == false) {
                    try {
                        players[soundIndex].stop();
                        stopped = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // Cleared for any in-range slot, even one never loaded.
        currentPlayer = -1;

    }

    /**
     * Load the media resource {@code filename} into the next pool slot.
     *
     * <p>Format is detected from the extension:
     * <ul>
     *   <li><b>.wav / .amr / .mid</b> — the content type is
     *       {@code audio/<format>}, with {@code "audio/midi"} for
     *       {@code .mid}.</li>
     * </ul>
     *
     * @param filename resource name
     * @return the assigned slot index (zero-based) or
     *         {@link #SOUND_LOAD_FAILED} on any pool / format failure
     */
    public static int load(String filename) {
        // Increment the name index
        loadedCount++;

        if (filename == null || filename.lastIndexOf('.') == -1) {
            return SOUND_LOAD_FAILED;
        }

        // Check the list isn't full
        if (loadedCount >= SoundsSizeMax) {
            return SOUND_LOAD_FAILED;
        }

        // Get the extension of the file, helps load the file
        String ext = filename.substring(filename.lastIndexOf('.'));
        ext = ext.toLowerCase();

        if (ext.equals(".wav") || (ext.equals(".amr")) || (ext.equals(".mid"))) {
            byte d[];
            if ((d = ResourceLoader.getInstance().loadBytes(filename)) == null) {
                return SOUND_LOAD_FAILED;
            }
            Player p = null;
            try {

                // Set the type of content
                // And create a player

                // ".wav" gives "audio/wav" and ".amr" gives "audio/amr"; MIDI needs "audio/midi".
                p = Manager.createPlayer(new ByteArrayInputStream(d), (ext.equals(".mid")) ? "audio/midi" : "audio/" + ext.substring(1));

                // The player is realized at load time, and only a player that got this far is
                // stored in the pool.
                p.realize();
                players[loadedCount] = p;
                playerTypes[loadedCount] = PL;
                // Return
                return loadedCount;
            } catch (Exception e) {
                e.printStackTrace();
                if (p != null) {
                    p.close();
                }
            }
        }

        return SOUND_LOAD_FAILED;
    }

    /**
     * Reconcile {@link #currentPlayer} with the actual MMAPI state so a
     * player that is no longer started does not keep its slot marked as
     * playing.
     */
    private static int refreshCurrent() {
        if (currentPlayer != -1) {
            switch (playerTypes[currentPlayer]) {
                case PL:
                    // Any state but STARTED means the sound has ended, so the slot no longer
                    // counts as playing.
                    if (players[currentPlayer].getState() != Player.STARTED) {
                        currentPlayer = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        return currentPlayer;
    }

    /** Global mute toggle for the entire sound pool. */
    private boolean enabled = true;

    /** Volume level applied to a player when it starts. */
    public static int volume = 100;

    /** Pool size: 12 slots. */
    private final static int SoundsSizeMax = 12;

    private static Player[] players;
    private static int loadedCount; // (index)

    // SOUND_LOAD_FAILED sentinel.
    private static final int SOUND_LOAD_FAILED = -1;

    // playerTypes array tag for MMAPI players
    private final static int PL = 2;

    private static int[] playerTypes;

    public static int currentPlayer = -1;
}
