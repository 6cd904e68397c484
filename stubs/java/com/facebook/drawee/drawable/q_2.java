// Stand-in for Fresco's ScalingUtils (obfuscated names kept, as the project calls them: q_2 =
// ScalingUtils, c_2 = ScaleType, c = FIT_CENTER).
package com.facebook.drawee.drawable;

/**
 * Scale types of a drawee image.
 */
public final class q_2 {

    private q_2() {
    }

    /**
     * How an image is scaled into its bounds; c = fit centred, keeping the aspect ratio.
     */
    public interface c_2 {
        c_2 c = new Named("fit_center");
    }

    private static final class Named implements c_2 {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
