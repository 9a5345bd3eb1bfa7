package com.zaltalia.videodownloader.downloader;

import android.app.Application;

/**
 * The application object. It holds the back-press listener that VideDownloadActivity routes the
 * back key to, so the listener outlives any single activity instance.
 */
public class VideoDownloadApp extends Application {

    private static VideoDownloadApp instance;

    private VideDownloadActivity.OnBackPressedListener onBackPressedListener;

    /**
     * Null until onCreate has run.
     */
    public static VideoDownloadApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public VideDownloadActivity.OnBackPressedListener getOnBackPressedListener() {
        return onBackPressedListener;
    }

    public void setOnBackPressedListener(VideDownloadActivity.OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }
}
