package com.cytevel.player.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cytevel.db.DatabaseHelper;
import com.cytevel.player.service.CytevelService;
import com.cytevel.settings.ConnectionManager;
import com.cytevel.settings.Settings;
import com.cytevel.util.ArtworkManager;
import com.cytevel.util.CrashHandler;
import com.cytevel.util.CytevelRuntimeException;

import cytevel.javacore.JavaCore;
import cytevel.javacore.JavaCoreApplication;
import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.managers.IApplicationInfo;
import cytevel.javacore.managers.IApplicationSettings;
import cytevel.javacore.managers.IConnectionManager;
import cytevel.javacore.managers.IFileManager;
import cytevel.javacore.models.Album;
import cytevel.javacore.tasks.TaskManager;
import cytevel.javacore.utils.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This is an Android specific implementation of the javacore
 * application. 
 * 
 */
public class CytevelApplication extends Application implements
        JavaCoreApplication {

    // statics =============================================================
    /**
     * this is the name of the shared pref file
     */
    public static final String PREF_FILE_NAME = "instinctivprefs";
    
    private static final String PROPERTY_FILE = "javacore.properties";

    // fields ==============================================================
    /**
     * This is our file manager implementation
     * 
     */
    private class AndroidFileManager implements IFileManager {

        /**
         * The context is needed to use shared pref and access the internal
         * file system. 
         * 
         */
        private final Context mContext;

        /**
         * Default constructor.
         * 
         * @param c
         *            the context of the caller
         */
        public AndroidFileManager(Context c) {
            mContext = c;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#readString(java.lang.String,
         * java.lang.String)
         */
        @Override
        public String readString(String key, String defaultvalue) {
            // Strings go to the private file PREF_FILE_NAME, not to the default shared preferences
            // that AndroidSettings, isLocalOnly and the database version use. Keys stored in one
            // are not visible in the other.
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME,
                    Context.MODE_PRIVATE);
            return prefs.getString(key, defaultvalue);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#storeString(java.lang.String,
         * java.lang.String)
         */
        @Override
        public void storeString(String key, String value) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously, and its success result is ignored.
            editor.commit();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#openFileInputStream(java
         * .lang.String)
         */
        @Override
        public FileInputStream openFileInputStream(String name)
                throws FileNotFoundException {
            return mContext.openFileInput(name);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#openFileOutputStream(java
         * .lang.String)
         */
        @Override
        public FileOutputStream openFileOutputStream(String name)
                throws FileNotFoundException {
            return mContext.openFileOutput(name, Context.MODE_PRIVATE);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#openFileOutputStreamOnFileSystem
         * (java.lang.String)
         */
        @Override
        public FileOutputStream openFileOutputStreamOnFileSystem(String path)
                throws FileNotFoundException {
            return new FileOutputStream(getAbsolutePath(path));
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#openFileInputStreamOnFileSystem
         * (java.lang.String)
         */
        @Override
        public FileInputStream openFileInputStreamOnFileSystem(String path)
                throws FileNotFoundException {
            return new FileInputStream(getAbsolutePath(path));
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * cytevel.javacore.managers.IFileManager#getFile(java.lang.String)
         */
        @Override
        public File getFile(String path) {
            // No separator is inserted here, unlike getAbsolutePath, so the path must start with a
            // slash to land inside the storage directory.
            return new File(new StringBuilder(CytevelApplication
                    .getStorageDir()).append(path).toString());
        }

        /* 
         * (non-Javadoc)
         * @see cytevel.javacore.managers.IFileManager#checkImageFile(java.lang.String)
         */
        @Override
        public boolean checkImageFile(String path) {
            InputStream stream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                ContentResolver resolver = mContext.getContentResolver();
                // Here the path is parsed as a content URI, not a file path. The whole image is
                // decoded, pixels included, only to see whether decoding succeeds.
                stream = resolver.openInputStream(Uri.parse(path));
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                return bitmap != null;
            } catch (FileNotFoundException e) {
                return false;
            } finally {
                IOUtil.close(stream);
            }
        }

        /* 
         * (non-Javadoc)
         * @see cytevel.javacore.managers.IFileManager#checkImageFileOnFileSystem(java.lang.String)
         */
        @Override
        public boolean checkImageFileOnFileSystem(String path) {
            InputStream stream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read and no pixels are allocated. BitmapFactory sets outWidth to
            // -1 when decoding fails, hence the check for a positive width.
            options.inJustDecodeBounds = true;
            try {
                stream = new FileInputStream(getAbsolutePath(path));
                BitmapFactory.decodeStream(stream, null, options);
                if (options.outWidth > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                return false;
            } finally {
                IOUtil.close(stream);
            }
        }

        /**
         * Gets absolute file path of the given string. Depends on internal
         * android rules.
         * 
         * @param path
         *            the relative path on the memory card
         * @return the absolute path
         */
        private String getAbsolutePath(String path) {
            String basePath = getStorageDir();
            // A slash is added only when the path lacks one, so "music/a.mp3" and "/music/a.mp3"
            // both become <storage>/music/a.mp3.
            String delimeter = (path.startsWith("/")) ? "" : "/";
            return new StringBuilder(basePath).append(delimeter).append(path)
                    .toString();
        }

        /* (non-Javadoc)
         * @see cytevel.javacore.managers.IFileManager#getEmbeddedArtwork(cytevel.javacore.models.Album)
         */
        @Override
        public String getEmbeddedArtwork(Album album) {
            Integer albumId;
            try {
                // The album's additional field must hold a numeric id. A non-numeric or null value
                // makes parseInt throw NumberFormatException, and the result is null.
                albumId = Integer.parseInt(album.getAdditional());
                return ArtworkManager.getArtwork(CytevelApplication.this,
                        albumId);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Stores all the settings data for the javacore engine.
     * 
     */
    private class AndroidSettings implements IApplicationSettings {

        /**
         * the context
         */
        private final Context context;

        /**
         * Default constructor.
         * 
         * @param c
         *            the context of this application
         */
        public AndroidSettings(Context c) {
            context = c;
        }

        /* (non-Javadoc)
         * @see cytevel.javacore.managers.IApplicationSettings#automaticSync()
         */
        @Override
        public boolean automaticSync() {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Automatic sync is on until the user turns it off.
            return prefs.getBoolean("auto_sync", true);
        }
    }

    /**
     * The connection manager of this application.
     */
    private ConnectionManager mConnectionManager;

    /**
     * Saves an instance of a native file manager.
     */
    private AndroidFileManager mFileManager;

    /**
     * this is our own database helper.
     */
    private DatabaseHelper mDataBaseHelper;
    
    /**
     * this is the JavaCore instance
     */
    private JavaCore mJavaCore;

    /**
     * this is the javacore adapter to the settings
     */
    private IApplicationSettings mSettings;

    // methods =============================================================
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        Settings.initialize(this);
        mFileManager = new AndroidFileManager(this);
        mConnectionManager = new ConnectionManager(this);
        mSettings = new AndroidSettings(this);

        // The real version is read before reconnect and JavaCore run; until then ApplicationInfo
        // reports version 0.
        ApplicationInfo.initAppInfo(this);
        reconnect();

        // The handler installed before is passed to CrashHandler, which wraps it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                Thread.getDefaultUncaughtExceptionHandler()));
        TaskManager.setTaskInitializer(new TaskManager.ITaskInitializer() {

            @Override
            public void onTaskStart() {
                // Each task thread gets a Looper so code that needs one, such as a Handler, can
                // run on it. Looper.prepare throws if the thread already has a Looper, so every
                // task must start on a thread that has none.
                Looper.prepare();
            }

            @Override
            public void onTaskEnd() {
                
            }
        });
        
        // Keep this after the managers, settings and database helper are set up. JavaCore receives
        // this application, and any getter it calls while being built would otherwise return null.
        mJavaCore = new JavaCore(this);
        
        startService(new Intent(this, CytevelService.class));
        
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see cytevel.javacore.JavaCoreApplication#getProperties()
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        try (InputStream in = getAssets().open(PROPERTY_FILE)) {
            // The asset is read again on every call and a new Properties is returned. A missing or
            // unreadable file surfaces as an unchecked CytevelRuntimeException.
            properties.load(in);
        } catch (IOException e) {
            throw new CytevelRuntimeException(
                    "unable to open property file", e);
        }
        return properties;
    }

    /**
     * @return the path of the external storage directory
     */
    public static String getStorageDir() {
        return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * @return true or false whether storage is mounted or nor
     */
    public static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a card mounted read-only or shared is reported as absent.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the current instance of our database helper.
     * 
     * @return the database helper
     */
    public synchronized DatabaseHelper getDataBaseHelper() {
        return mDataBaseHelper;
    }

    /**
     * get the current show local setting
     * 
     * @param context
     *            the context of the application
     */
    public static boolean isLocalOnly(Context context) {
        // Defaults to false when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_local", false);
    }

    /**
     * @return the last seen database version
     */
    public Integer getDatabaseVersion() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(CytevelApplication.this);
        // Defaults to 1 when no version has been stored yet.
        return prefs.getInt("db_version", 1);
    }
    
    /**
     * @param version sets the current database version
     */
    public void setDatabaseVersion(int version) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(CytevelApplication.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("db_version", version);
        editor.commit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see cytevel.javacore.JavaCoreApplication#getJCApplicationInfo
     * ()
     */
    @Override
    public IApplicationInfo getJCApplicationInfo() {
        return new IApplicationInfo() {
            @Override
            public int getProductVersion() {
                return ApplicationInfo.getProductVersion();
            }

            @Override
            public boolean isMediaStorageWritable() {
                // Writable here means the storage is mounted with read/write access.
                return ApplicationInfo.isMemoryCardPresent();
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * cytevel.javacore.JavaCoreApplication#getConnectionManager
     * ()
     */
    @Override
    public IConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * cytevel.javacore.JavaCoreApplication#getDataBaseConnection
     * ()
     */
    @Override
    public synchronized IJavaCoreConnection getDataBaseConnection() {
        // onCreate calls reconnect early, so mDataBaseHelper is set from then on; before that this
        // would throw NullPointerException.
        return mDataBaseHelper.getJavaCoreConnection();
    }

    /**
     * Gets an android specific database.
     * 
     * @return the current database
     */
    public synchronized SQLiteDatabase getDatabase() {
        return mDataBaseHelper.getDatabase();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * cytevel.javacore.JavaCoreApplication#getFileManager()
     */
    @Override
    public IFileManager getFileManager() {
        return mFileManager;
    }

    /**
     * @return the JavaCore instance of this application
     */
    public JavaCore getJavaCore() {
        return mJavaCore;
    }

    /* (non-Javadoc)
     * @see android.app.Application#onTerminate()
     */
    @Override
    public void onTerminate() {
        // Android never calls onTerminate on production devices, so this cleanup only runs in
        // emulated process environments.
        mJavaCore.clear();
        mDataBaseHelper.close();
        super.onTerminate();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see cytevel.javacore.JavaCoreApplication#
     * getApplicationDatabaseFilePath()
     */
    @Override
    public String getApplicationDatabaseFilePath() {
        // Resolves to databases/cytevel next to the files directory, inside the app's private
        // data directory.
        return new StringBuilder(getFilesDir().getParent()).append(
                "/databases/cytevel").toString();
    }

    /**
     * Reconnects to the database by creating and opening a new database
     * helper and closing the old one afterwards.
     */
    @Override
    public synchronized void reconnect() {
        // The new helper is created and opened before the old one is closed. This method shares
        // its lock with the database getters, so they never see a half-swapped or closed helper.
        // If opening throws, the SQLException propagates and the field keeps the old helper, still
        // open.
        DatabaseHelper oldDb = mDataBaseHelper;

        mDataBaseHelper = new DatabaseHelper(this);
        mDataBaseHelper.createDataBase();
        try {
            mDataBaseHelper.openDataBase();
        } catch (SQLException e) {
            mDataBaseHelper = oldDb;
            throw e;
        }

        if (oldDb != null) {
            oldDb.close();
        }
    }

    /* (non-Javadoc)
     * @see cytevel.javacore.JavaCoreApplication#getSettings()
     */
    @Override
    public IApplicationSettings getSettings() {
        return mSettings;
    }
}
