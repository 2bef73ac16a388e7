package cytevel.javacore.managers;

/**
 * Static access to the connection manager JavaCore installs. Without one there is no connection.
 */
public final class ConnectionManager {

    private static volatile IConnectionManager sConnectionManager;

    private ConnectionManager() {
    }

    public static void setConnectionManeger(IConnectionManager connectionManager) {
        sConnectionManager = connectionManager;
    }

    public static void clear() {
        sConnectionManager = null;
    }

    public static boolean isConnected() {
        IConnectionManager cm = sConnectionManager;
        return cm != null && cm.isConnected();
    }
}
