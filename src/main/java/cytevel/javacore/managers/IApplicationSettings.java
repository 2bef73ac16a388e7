package cytevel.javacore.managers;

/**
 * User settings the javacore reads.
 */
public interface IApplicationSettings {

    public boolean automaticSync();
}
