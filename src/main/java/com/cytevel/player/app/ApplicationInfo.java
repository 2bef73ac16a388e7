package com.cytevel.player.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ApplicationInfo {
    public static final String REV = "6061";
    
    /**
     * Android version code of the Application
     */
    private static int productVersion;
    
    /**
     * Android version name of the Application
     */
    private static String productVersionName;
    
    static {
        // A fresh PackageInfo carries only field defaults, so until initAppInfo runs the version
        // code reads 0 and the version name reads null.
        PackageInfo info = new PackageInfo();
        productVersion = info.versionCode;
        productVersionName = info.versionName;
    }
    
    // methods =============================================================
    /**
     * Checks whether the external storage is mounted.
     * 
     * @return true if the external storage is mounted
     */
    public static boolean isMemoryCardPresent() {
        return CytevelApplication.isStorageMounted();
    }
    
    public static int getProductVersion() {
        return productVersion;
    }
    
    public static String getProductVersionName() {
        return productVersionName;
    }
    
    /**
     * Initializes the application infos by reading them from the android
     * package manager.
     * 
     * @param context the context of the application
     */
    public static void initAppInfo(Context context) {
        try {
            // If the package cannot be found, the stack trace is printed and the previous values
            // stay, which are 0 and null if never read.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            productVersion = pi.versionCode;
            productVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // constructors ========================================================
    /**
     * Constructor is private to prevent instantiation.
     */
    private ApplicationInfo() {
    }
}
