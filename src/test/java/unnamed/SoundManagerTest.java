/*
 * Tests MidpSoundPlayer's sound queue by subclassing it so that data beginning with 'F' becomes a
 * Proxy Player, and both play hooks write to a shared log. Each call the queue makes on a Player,
 * and each start or stop hook, adds one entry to the log, and record wakes any waiting test
 * thread. A test issues requests, blocks in await until the sound thread has logged a given number
 * of entries, and then compares the whole log and the ids the loader was asked for. Other data
 * falls through to the MMAPI path in the superclass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * The sound queue through MidpSoundPlayer. This machine has no audio device, so sounds whose data
 * starts with 'F' get a recording Player; other data goes to the real MMAPI path.
 */
public class SoundManagerTest {

    /**
     * Written from the sound thread and read by the test thread, so every access goes through a
     * block synchronized on the list.
     */
    private final List<String> log = new ArrayList<String>();
    /**
     * Ids passed to the loader, in order; a second playSound of an id already loaded adds nothing
     * here.
     */
    private final List<Integer> loads = new ArrayList<Integer>();

    /**
     * Sound ids 9 and 10 hold unknown and WAV data; every other id gets a fake Player, id 11's
     * without volume control.
     */
    private final MidpSoundPlayer sound = new MidpSoundPlayer() {
        // The loader gives {'F', id}, so data[1] carries the sound id; for id 3 this returns
        // fakePlayer(3).
        public Object createSound(byte[] data) {
            return data[0] == 'F' ? fakePlayer(data[1]) : super.createSound(data);
        }

        public void onPlayStart(int id) {
            // The entry is logged after super returns, so it shows the currentSoundId that
            // onPlayStart left, e.g. "now 3".
            super.onPlayStart(id);
            record("now " + currentSoundId);
        }

        public void onStop(int id) {
            // Logs both the stopped id and currentSoundId after super; when nothing plays, the
            // expected logs show "onStop -1 now -1" before each new sound.
            super.onStop(id);
            record("onStop " + id + " now " + currentSoundId);
        }
    };

    {
        sound.setLoader(id -> {
            loads.add(id);
            // Id 9 gives data with no known header, id 10 gives a RIFF header, and every other id
            // gives data that createSound turns into a fakePlayer.
            return id == 9 ? new byte[] { 'X' } : id == 10 ? new byte[] { 'R', 'I', 'F', 'F' } : new byte[] { 'F', (byte) id };
        });
    }

    private Player fakePlayer(int id) {
        // A one-element array, so the proxy handler below can change the state it reports from
        // getState.
        int[] state = { Player.UNREALIZED };
        VolumeControl vc = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { VolumeControl.class }, (p, m, a) -> {
                    record(id + " level " + a[0]);
                    return 0;
                });
        // The handler must return a boxed value matching any primitive return type, which is why
        // getState and setMediaTime have their own cases; returning null there would throw
        // NullPointerException.
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                        // Id 11 gets no VolumeControl, so its play logs no "level" entry.
                        case "getControl": return id == 11 ? null : vc;
                        case "getState": return state[0];
                        case "setMediaTime": return 0L;
                        case "realize": case "deallocate": state[0] = Player.REALIZED; break;
                        case "prefetch": state[0] = Player.PREFETCHED; break;
                        case "setLoopCount": record(id + " loop " + a[0]); break;
                        case "start": state[0] = Player.STARTED; record(id + " start"); break;
                        case "stop": state[0] = Player.PREFETCHED; record(id + " stop"); break;
                        case "close": state[0] = Player.CLOSED; record(id + " close"); break;
                    }
                    // Null is returned for the void methods listed above and for any method
                    // without a case.
                    return null;
                });
    }

    private void record(String s) {
        synchronized (log) {
            log.add(s);
            // Wakes await so it can check the new log size.
            log.notifyAll();
        }
    }

    /** Waits until the sound thread has logged n entries. */
    private void await(int n) throws InterruptedException {
        // The deadline is fixed once; each wait takes only the time left, so wake-ups that bring
        // too few entries do not extend the 5 s limit.
        long end = System.currentTimeMillis() + 5000;
        synchronized (log) {
            while (log.size() < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("waiting for " + n + " entries: " + log);
                }
                log.wait(left);
            }
        }
    }

    @Test
    public void requestsRunInOrderStoppingTheCurrentSoundFirst() throws Exception {
        // Volume 60 reaches the playing sound 3 at once; playSound(5) then stops and closes 3
        // before 5 starts, and the last play of 3 reuses the cached bytes.
        sound.setLoopCount(-1);
        sound.setVolume(35);
        sound.playSound(3);
        await(5);
        sound.setVolume(60);
        sound.playSound(5);
        sound.stopSound(5);
        sound.playSound(3);
        await(21);
        assertEquals(Arrays.asList("onStop -1 now -1", "3 loop -1", "3 level 35", "3 start", "now 3",
                "3 level 60", "3 stop", "3 close", "onStop 3 now -1", "5 loop -1", "5 level 60", "5 start",
                "now 5", "5 stop", "5 close", "onStop 5 now -1",
                "onStop -1 now -1", "3 loop -1", "3 level 60", "3 start", "now 3"), log);
        // Sound bytes are loaded once and then come from the cache.
        assertEquals(Arrays.asList(3, 5), loads);
    }

    /**
     * While sound is off, playSound(4) logs nothing but stopSound(4) still logs its onStop. In
     * mode 1, sound 6 plays because nothing is busy, sound 7 is dropped, and in mode 0 sound 8
     * stops 6. Loop count 1 and volume 100 hold when nothing sets them.
     */
    @Test
    public void disabledSoundAndPlayModeOneDropRequests() throws Exception {
        sound.playSound(3);
        await(5);
        sound.setSoundEnabled(false);
        sound.playSound(4);
        sound.stopSound(4);
        await(9);
        sound.setSoundEnabled(true);
        // Mode 1 plays when nothing is busy, then drops requests while the sound plays.
        sound.setPlayMode(1);
        sound.playSound(6);
        await(14);
        sound.playSound(7);
        sound.setPlayMode(0);
        sound.playSound(8);
        await(21);
        assertEquals(Arrays.asList("onStop -1 now -1", "3 loop 1", "3 level 100", "3 start", "now 3",
                "3 stop", "3 close", "onStop 3 now -1", "onStop 4 now -1",
                "onStop -1 now -1", "6 loop 1", "6 level 100", "6 start", "now 6",
                "6 stop", "6 close", "onStop 6 now -1", "8 loop 1", "8 level 100", "8 start", "now 8"), log);
        assertEquals(Arrays.asList(3, 6, 8), loads);
    }

    @Test
    public void volumeIsKeptForASoundWithoutVolumeControl() throws Exception {
        sound.playSound(11);
        // The four entries are onStop, loop, start and now, with no level entry because id 11 has
        // no control.
        await(4);
        sound.setVolume(50);
        assertEquals(50, sound.getVolume());
    }

    @Test
    public void soundsWithoutPlayerAreSkippedAndTheQueueGoesOn() throws Exception {
        // Unknown data gets no content type; the device has no player for the WAV data.
        assertNull(sound.createSound(new byte[] { 'X' }));
        assertNull(sound.createSound(new byte[] { 'R', 'I', 'F', 'F' }));
        // Sounds 9 and 10 each log an onStop and "now -1" without any Player calls, and sound 3
        // still plays after them.
        sound.playSound(9);
        sound.playSound(10);
        sound.playSound(3);
        await(9);
        assertEquals(Arrays.asList("onStop -1 now -1", "now -1", "onStop -1 now -1", "now -1",
                "onStop -1 now -1", "3 loop 1", "3 level 100", "3 start", "now 3"), log);
        assertEquals(Arrays.asList(9, 10, 3), loads);
    }
}
