package unnamed;

/**
 * Build switches: each method returns a constant, so every call yields the same value.
 */
public class Config {

	/** @return true to enable debug logging and checks */
	public static final boolean isDebug() {
		return false;
	}

	public static final int getDefaultIndex() {
		return 0;
	}

	/** @return true if sound is enabled */
	public static final boolean isSoundEnabled() {
		return true;
	}

	/** @return true if the engine is in editor mode */
	public static final boolean isEditMode() {
		return false;
	}

	/** @return true if aspects of the game are locked out */
	public static final boolean isDemoBuild() {
		return false;
	}

	/** @return true if network mode is enabled */
	public static final boolean isNetworkMode() {
		return false;
	}

	public static final boolean isRepeatEnabled() {
		return true;
	}

	/**
	 * Returned as a byte, so the limit must stay within -128 to 127.
	 */
	public static final byte getMaxLevel() {
		return 6;
	}

	public static final byte getMaxItems() {
		return 8;
	}

}
