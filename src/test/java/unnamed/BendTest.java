package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The looped track is one right-hand bend: a player who steers into it keeps to the road. */
public class BendTest {

    /**
     * The first circuit, a lap on the outer line (-0.75: clear of the rivals' inner line and of the
     * cop parked mid-road). The player waits at the start until the rivals are 200 on, holds
     * Right until the car heads back in, then whenever it is outside the line, and brakes behind a
     * rival in the way. The car stays within the road's edges (±1.1, where updateSpeed has it off
     * the track).
     */
    @Test
    public void steeringIntoTheBendKeepsTheCarOnTheRoadForALap() throws Exception {
        GameCanvas game = RaceModesTest.toRace(false, 1);
        for (int i = 0; i < 600 && state() != 41; i++) {
            if (state() == 48) {
                press(FIRE);                // the event's hint
            }
            Thread.sleep(50);
        }
        waitFor(41);
        Car car = ((PursuitGame) game.getScene()).getPlayerCar();
        boolean right = false, braking = false, back = false;
        int last = 0, widest = 0, track = car.getTrackPosition(), lane = car.getLanePosition();
        for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && state() == 41 && track >= last; ) {
            int was = lane;
            lane = car.getLanePosition();
            back |= lane > was;
            boolean steer = car.getTurnDirection() > 0 && (lane < -49152 || !back);
            right = hold(game, RIGHT, right, steer);
            Car ahead = raceCar("leftHint");        // the nearest rival ahead
            boolean wait = track < 65536 && (raceCar("bottomSprite") != null || ahead == null || ahead.getDistanceAhead() < 200 * 65536)
                    || ahead != null && ahead.getDistanceAhead() < 12 * 65536 && Math.abs(ahead.getLanePosition() - lane) < 49152;
            braking = hold(game, DOWN, braking, wait);
            widest = Math.max(widest, Math.abs(lane));
            last = track;
            Thread.sleep(10);
            track = car.getTrackPosition();
        }
        game.keyReleased(RIGHT);
        game.keyReleased(DOWN);
        assertTrue("on the road: " + widest / 65536f, widest <= 72089);
        assertEquals("racing", 41, state());
        assertTrue("a lap", track < last);
    }

    /** Presses or lets go of the key when the wanted state differs from the held one; returns the wanted state. */
    private static boolean hold(GameCanvas game, int key, boolean held, boolean wanted) {
        if (wanted && !held) {
            game.keyPressed(key);
        } else if (held && !wanted) {
            game.keyReleased(key);
        }
        return wanted;
    }
}
