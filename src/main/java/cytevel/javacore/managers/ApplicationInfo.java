package cytevel.javacore.managers;

/**
 * Takes the application info JavaCore installs. Nothing in the javacore reads it, so it is not
 * kept.
 */
public final class ApplicationInfo {

    private ApplicationInfo() {
    }

    public static void setApplicationInfo(IApplicationInfo applicationInfo) {
    }

    public static void clear() {
    }
}
