package cytevel.javacore.managers;

/**
 * Holds the application info JavaCore installs.
 */
public final class ApplicationInfo {

    private static volatile IApplicationInfo sApplicationInfo;

    private ApplicationInfo() {
    }

    public static void setApplicationInfo(IApplicationInfo applicationInfo) {
        sApplicationInfo = applicationInfo;
    }

    public static void clear() {
        sApplicationInfo = null;
    }
}
