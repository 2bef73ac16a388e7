/*
 * Implemented by the host to supply JavaCore with configuration, managers and its database. The
 * constructor reads the properties, info, file manager, connection manager and settings.
 * replaceDatabase uses the connection, the database file path and reconnect.
 */
package cytevel.javacore;

import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.managers.IApplicationInfo;
import cytevel.javacore.managers.IApplicationSettings;
import cytevel.javacore.managers.IConnectionManager;
import cytevel.javacore.managers.IFileManager;

import java.util.Properties;

public interface JavaCoreApplication {

    public IJavaCoreConnection getDataBaseConnection();

    public String getApplicationDatabaseFilePath();

    public void reconnect();

    public Properties getProperties();

    public IFileManager getFileManager();

    public IApplicationInfo getJCApplicationInfo();

    public IApplicationSettings getSettings();

    public IConnectionManager getConnectionManager();
}
