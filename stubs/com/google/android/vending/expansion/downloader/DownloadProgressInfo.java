// Stand-in for the APK Expansion Downloader library's progress record (not served).
package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

/**
 * Serializable here, whereas the library's class is Parcelable and has a CREATOR.
 */
public class DownloadProgressInfo implements Serializable {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
