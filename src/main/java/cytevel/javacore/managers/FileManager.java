package cytevel.javacore.managers;

import cytevel.javacore.JavaCoreRuntimeException;
import cytevel.javacore.models.Album;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Static access to the file manager JavaCore installs. Once cleared, reads give their defaults,
 * writes are dropped, and file access fails.
 */
public final class FileManager {

    private static volatile IFileManager sFileManager;

    private FileManager() {
    }

    public static void setFileManager(IFileManager fileManager) {
        sFileManager = fileManager;
    }

    public static void clear() {
        sFileManager = null;
    }

    public static String readString(String key, String defaultValue) {
        IFileManager fm = sFileManager;
        return fm == null ? defaultValue : fm.readString(key, defaultValue);
    }

    public static void storeString(String key, String value) {
        IFileManager fm = sFileManager;
        if (fm != null) {
            fm.storeString(key, value);
        }
    }

    /**
     * @param path a path relative to the media storage, starting with '/'
     */
    public static File getFile(String path) {
        IFileManager fm = sFileManager;
        if (fm == null) {
            throw new JavaCoreRuntimeException("File manager not initialized");
        }
        return fm.getFile(path);
    }

    public static FileOutputStream openFileOutputStreamOnFileSystem(String path) throws FileNotFoundException {
        IFileManager fm = sFileManager;
        if (fm == null) {
            throw new FileNotFoundException("File manager not initialized: " + path);
        }
        return fm.openFileOutputStreamOnFileSystem(path);
    }

    /**
     * @return true if the file on the media storage decodes as an image
     */
    public static boolean checkImageFileOnFileSystem(String path) {
        IFileManager fm = sFileManager;
        return fm != null && fm.checkImageFileOnFileSystem(path);
    }

    public static String getEmbeddedArtwork(Album album) {
        IFileManager fm = sFileManager;
        return fm == null ? null : fm.getEmbeddedArtwork(album);
    }
}
