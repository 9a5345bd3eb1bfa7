/*
 * A base fragment that gives subclasses typed access to their host activity and to the application
 * object.
 */
package com.zaltalia.videodownloader.downloader.ui;

import androidx.fragment.app.Fragment;

import com.zaltalia.videodownloader.downloader.VideDownloadActivity;
import com.zaltalia.videodownloader.downloader.VideoDownloadApp;

public class VideoDownloadFragment extends Fragment {

    public VideDownloadActivity getVideoDownloadActivity() {
        return (VideDownloadActivity) getActivity();
    }

    /**
     * The fragment must be attached, since getActivity() is null when it is detached, and a host
     * or application of another type makes the cast throw.
     */
    public VideoDownloadApp getVideoDownloadApp() {
        return (VideoDownloadApp) getActivity().getApplication();
    }

}
