package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound playback manager for the J2ME MIDP 2.0 platform, backed by {@code javax.microedition.media}.
 * <p>
 * Each sound is held as a {@link javax.microedition.media.Player}; the active one is tracked by
 * {@code currentSoundId} and receives the current volume through its {@link VolumeControl}.
 */
public class MidpSoundPlayer extends SoundManager {

    /**
     * Detects WAV support at construction time and sets the inherited {@code xWavSupported} flag
     * when the device lists {@code audio/x-wav}.
     */
    public MidpSoundPlayer() {
        // Passing null asks MMAPI for the content types of every supported protocol, so the probe
        // covers the whole device.
        String[] types = Manager.getSupportedContentTypes(null);

        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                // The loop stops at the first match. If nothing matches, the inherited xWavSupported
                // value is left as it was.
                xWavSupported = true;
                return;
            }
        }
    }

    /**
     * Sets the playback volume and applies it to the currently playing MMAPI sound, if any.
     * Does nothing when no sound is active or its Player is missing or has no volume control.
     *
     * @param vol volume level passed on to {@link VolumeControl}
     */
    @Override
    public void setVolume(int vol) {
        // The base class stores the value first, and setLevel below reads it back through the
        // inherited volume field.
        super.setVolume(vol);
        Player sound = null;

        // With no active sound the value is only stored; onPlayStart applies it when the next
        // sound starts.
        if (currentSoundId == -1) {
            return;
        }

        sound = (Player) getSound(currentSoundId);

        if (sound == null) {
            return;
        }

        VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");

        if (vc == null) {
            return;
        }

        // VolumeControl clamps levels to 0..100, so out-of-range values end at the nearest bound.
        vc.setLevel(volume);
    }

    /**
     * Builds an MMAPI {@link javax.microedition.media.Player} from raw sound bytes.
     * Content type is selected by the first byte of the sound data: {@code 'M'} for MIDI,
     * {@code '#'} for AMR, and {@code 'R'} for WAVE (mapped to {@code audio/x-wav} when
     * {@link #xWavSupported} is set by the constructor, otherwise {@code audio/wav}).
     *
     * @param data raw audio bytes
     * @return a freshly created Player, or {@code null} if the format is unknown or createPlayer failed
     */
    @Override
    public Object createSound(byte[] data) {
        Player ret = null;
        ByteArrayInputStream bis = null;
        String contentType = null;

        // data must hold at least one byte, since an empty array throws here. The byte matches the
        // standard file headers: "#!AMR" for AMR, "MThd" for MIDI and "RIFF" for WAVE.
        switch (data[0]) {
            case '#':
                contentType = "audio/amr";
                break;

            case 'M':
                contentType = "audio/midi";
                break;

            case 'R':
                contentType = (this.xWavSupported) ? "audio/x-wav" : "audio/wav";
                break;

            default:
                break;
        }

        if (contentType == null) {
            // All logging in this class depends on Config.isDebug(), and the second
            // argument is the log level.
            if (Config.isDebug()) {
                Display.log("SDKSoundcreatePlayer::Content type of the sound not recognized", 4);
            }

            return null;
        }

        if (Config.isDebug()) {
            Display.log("SDKSoundcreatePlayer::A valid content type detected :" + contentType, 1);
        }

        try {
            bis = new ByteArrayInputStream(data);
            // Any exception leaves ret null, so callers get null for unknown formats and for data
            // the device refuses. Closing a ByteArrayInputStream has no effect, so skipping the
            // close on failure loses nothing.
            ret = Manager.createPlayer(bis, contentType);
            bis.close();
        } catch (Exception e) {
            if (Config.isDebug()) {
                Display.log("SDKSoundcreatePlayer::Exception while trying to create player: " +
                                e.getMessage(),
                            4);
            }
        }
        return ret;
    }

    /**
     * Prepares a loaded sound so it can start promptly later. Realizes the Player and then
     * calls {@link Player#prefetch()}; any exception is logged and swallowed.
     *
     * @param soundId id of the sound to load and prepare
     */
    @Override
    public void loadSound(int soundId) {
        // The base bookkeeping runs first, even when preparing the Player below fails.
        super.loadSound(soundId);
        Player player = null;

        try {
            player = (Player) getSound(soundId);
            // MMAPI moves a Player from UNREALIZED to REALIZED to PREFETCHED. The inner try keeps
            // a realized Player when only prefetch fails. A null from getSound throws here and is
            // only logged.
            player.realize();

            try {
                player.prefetch();
            } catch (Exception e) {
                if (Config.isDebug()) {
                    Display.log(
                            "SDKSound An error occured while trying to prefecth the sound  :" +
                                    soundId +
                                    " " +
                                    e.getMessage(),
                            3);
                }
            }
        } catch (Exception e) {
            if (Config.isDebug()) {
                Display.log("SDKSound An error occured while trying to prefecth the sound  :" +
                                soundId +
                                " " +
                                e.getMessage(),
                            3);
            }
        }
    }

    /**
     * Configures and starts MMAPI playback for the given sound. Sets loop count, rewinds to
     * time zero, applies the current base-class volume via {@link VolumeControl}, and starts
     * the Player. Errors are ignored. {@link #currentSoundId} is only updated when the start
     * succeeds.
     *
     * @param id index of the Player
     */
    @Override
    public void onPlayStart(int id) {
        Player sound = null;

        sound = (Player) getSound(id);

        if (sound == null) {
            return;
        }

        try {
            // setLoopCount throws on a STARTED Player. Because the rewind shares this try, a sound
            // that is already playing keeps its loop count and position.
            sound.setLoopCount(loopCount);
            sound.setMediaTime(0);
        } catch (Exception exp) {
            ;
        }

        try {
            // This step has its own try so that a Player without volume support still starts.
            VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");
            vc.setLevel(getVolume());
        } catch (Exception exp) {
            ;
        }

        try {
            // start new sound
            sound.start();
            // The id is set only after start() returns, so a failed start keeps the previous id.
            currentSoundId = id;
        } catch (Exception exp) {
            ;
        }
    }

    /**
     * Handles per-sound stop for MMAPI. If the Player is in the {@code STARTED} state it is
     * stopped; if {@code PREFETCHED} it is deallocated; it is then closed and
     * {@link #sound} is set to {@code null}. Errors during the state transitions are logged.
     * {@link #currentSoundId} is reset to {@code -1} only when this completes without error.
     *
     * @param id index of the Player
     */
    @Override
    public void onStop(int id) {
        if (Config.isDebug()) {
            Display.log(
                    "SDKSound[SDKSoundManagerMIDP2.stopSoundInternal] stop sound ID: " +
                            id,
                    1);
        }

        // With no active sound nothing is stopped, even if id names a loaded Player.
        if (currentSoundId == -1) {
            return;
        }

        Player sound = (Player) getSound(id);

        if (sound == null) {
            return;
        }

        try {
            // stop() leaves the Player PREFETCHED, so the next check also deallocates a Player
            // that was playing.
            if (sound.getState() == Player.STARTED) {
                if (Config.isDebug()) {
                    Display.log("SDKSound Stop the sound ID :" + id, 1);
                }

                sound.stop();
            }

            if (sound.getState() == Player.PREFETCHED) {
                sound.deallocate();
            }

            // A closed Player cannot be started again.
            sound.close();
            this.sound = null;
        } catch (Exception e) {
            if (Config.isDebug()) {
                Display.log("SDKSound An error occured while stopping the sound :" + id + ":" +
                                e.getMessage(),
                            4);
            }

            // On failure the id stays active, so isBusy and setVolume still target it.
            return;
        }

        currentSoundId = -1;
    }

    /**
     * Reports whether the currently active Player is playing.
     *
     * @return {@code true} if the active Player is in the {@code STARTED} state, {@code false}
     *         otherwise or when nothing is active
     */
    @Override
    public boolean isBusy() {
        Player sound = null;

        if (currentSoundId == -1) {
            return false;
        }

        sound = (Player) getSound(currentSoundId);

        // Only STARTED counts as busy. A prefetched or stopped Player reports false.
        if ((sound.getState() == Player.STARTED)) {
            return true;
        }

        return false;
    }
}
