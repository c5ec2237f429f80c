package de.tordanix.daisy_player_library.android.data;

import de.tordanix.daisy_player_library.android.R;

/**
 * How hard the device must be shaken before ShakeDetector reports a shake. The threshold is
 * compared with ShakeDetector's speed measure, so a weaker shake needs a lower threshold;
 * DISABLED can never be exceeded.
 */
public enum ShakeIntensity {
    /**
     * Listed first. SelectShakeIntensityDialog lists the constants in declaration order and maps
     * the tapped index back to them, so reordering changes that list.
     */
    DISABLED(Integer.MAX_VALUE, R.string.shakeIntensityDisabled),
    VERY_WEAK(200, R.string.shakeIntensityVeryWeak),
    WEAK(300, R.string.shakeIntensityWeak),
    MEDIUM(450, R.string.shakeIntensityMedium),
    STRONG(650, R.string.shakeIntensityStrong),
    VERY_STRONG(900, R.string.shakeIntensityVeryStrong);

    public final int threshold;
    public final int nameResId;

    ShakeIntensity(int threshold, int nameResId) {
        this.threshold = threshold;
        this.nameResId = nameResId;
    }
}
