/*
 * Stand-in for the vendor's GATE test-logging switches: two process-wide flags.
 */
package android.util;

public class GateConfig {
    private static boolean sGateEnabled;
    private static boolean sGateLcdtextEnabled;

    public static boolean isGateEnabled() {
        return sGateEnabled;
    }

    public static void setGateEnabled(boolean enabled) {
        sGateEnabled = enabled;
    }

    public static boolean isGateLcdtextEnabled() {
        return sGateLcdtextEnabled;
    }

    public static void setGateLcdtextEnabled(boolean enabled) {
        sGateLcdtextEnabled = enabled;
    }
}
