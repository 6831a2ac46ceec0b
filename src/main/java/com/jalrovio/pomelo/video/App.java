/*
 * Exposes the running Application through a static field, set in onCreate and null before it, and
 * hands out named folders under app storage, creating each one on every call.
 */
package com.jalrovio.pomelo.video;

import android.app.Application;

import java.io.File;

public class App extends Application {

    private static App instance;

    public static App getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private String dir(String name) {
        File root = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so internal files
        // storage is used instead.
        File dir = new File(root != null ? root : getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getVideoDir() {
        return dir("video");
    }

    public String getImageDir() {
        return dir("image");
    }

    public String getTempDir() {
        return dir("temp");
    }
}
