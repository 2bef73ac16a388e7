package cytevel.javacore.managers;

/**
 * Facts about the installed application and its device.
 */
public interface IApplicationInfo {

    public int getProductVersion();

    public boolean isMediaStorageWritable();
}
