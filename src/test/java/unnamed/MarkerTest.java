package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningGame.*;

import org.junit.Test;

/** The HUD's marker of the nearest rival ahead, in the first circuit (the player last, so it is the last marker drawn). */
public class MarkerTest {

    /**
     * The player brakes at the start until the rivals are 15 ahead, beyond the drawn road (10.4):
     * the marker sits on the road's far row (the level road's 64 rows end at 144 of the 208-px
     * play area), not where the rival was last drawn. Driving after it, once it is within 6, the
     * marker is at the car.
     */
    @Test
    public void rivalAheadIsMarkedAtTheRoadsFarEndThenAtItsCar() throws Exception {
        GameCanvas game = RaceModesTest.toRace(false, 1);
        int key = DOWN;
        game.keyPressed(key);
        boolean far = false, near = false;
        for (int i = 0; i < 600 && !near; i++) {
            if (state() == 48) {
                press(FIRE);                // the event's hint
                game.keyPressed(key);
            }
            Car rival = raceCar("leftHint");
            int[] marker = (int[]) field(game.getScene(), "laneSlots");
            if (state() == 41 && rival != null && rival.getDistanceAhead() > 15 << 16 && !far) {
                far = marker[1] == 144 && marker[0] != rival.getScreenX();
                if (far) {
                    game.keyReleased(key);
                    key = UP;
                    game.keyPressed(key);
                }
            } else if (far && rival != null && rival.getDistanceAhead() < 6 << 16) {
                near = marker[0] == rival.getScreenX() && marker[1] == rival.getScreenY() && marker[1] > 144;
            }
            Thread.sleep(50);
        }
        game.keyReleased(key);
        assertTrue("beyond the road: at its far end", far);
        assertTrue("within view: at the car", near);
        assertEquals("racing", 41, state());
    }
}
