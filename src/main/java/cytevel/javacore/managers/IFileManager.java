package cytevel.javacore.managers;

import cytevel.javacore.models.Album;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Storage of the platform: key-value strings, private files, and files on the media storage,
 * named by paths relative to it.
 */
public interface IFileManager {

    public String readString(String key, String defaultValue);

    public void storeString(String key, String value);

    public FileInputStream openFileInputStream(String name) throws FileNotFoundException;

    public FileOutputStream openFileOutputStream(String name) throws FileNotFoundException;

    public FileOutputStream openFileOutputStreamOnFileSystem(String path) throws FileNotFoundException;

    public FileInputStream openFileInputStreamOnFileSystem(String path) throws FileNotFoundException;

    public File getFile(String path);

    public boolean checkImageFile(String path);

    public boolean checkImageFileOnFileSystem(String path);

    public String getEmbeddedArtwork(Album album);
}
