package cytevel.javacore.managers;

/**
 * Tells whether the device may use the network now.
 */
public interface IConnectionManager {

    public boolean isConnected();
}
