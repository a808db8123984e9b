package unnamed;

/**
 * Device properties the engine scales to.
 */
public class Platform {

    /** @return the device's volume scale: MMAPI's VolumeControl takes levels 0 to 100 */
    public static final int getMaxVolume() {
        return 100;
    }

}
