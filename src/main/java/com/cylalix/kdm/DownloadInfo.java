/*
 * Holds one download task row in memory and decides when its transfer may start. Reader fills an
 * instance from a cursor positioned on a row of the download table, and updateFromDatabase can
 * refresh the same instance later. startIfReady checks the active-thread flag, control, status,
 * retry back-off and network rules, and if they pass it marks the task with status 192 and runs a
 * DownloadThread through SystemFacade. While that thread works, the update methods forward
 * progress, header and completion data to DataModel keyed by mId. nextAction tells the caller how
 * long it may wait before checking again.
 */
package com.cylalix.kdm;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class DownloadInfo {

    private Context mContext;
    private SystemFacade mSystemFacade;

    private final static boolean DC = false;
    private final static boolean D = true;
    private final static String TAG = "KasDownloadInfo";

    private DataModel mKasModel;

    /**
     * Feeds restartTime; zero means no back-off.
     */
    public int mNumFailed = 0;
    /**
     * When positive, restartTime uses it as a fixed delay after mLastMod instead of the
     * exponential back-off.
     */
    public int mRetryAfter = 0;
    public int mRedirectCount = 0;

    public long mLastMod;
    public String mPackage;
    public String mClass;
    public int mVisibility;
    public int mControl;
    public int mStatus;
    public String mFileName;
    public String mMimeType;
    public String mETag;

    /** for http request headers */
    private List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();

    public boolean mDeleted = false;

    public String mUri;
    public String mMediaProviderUri;
    public boolean mMediaScanned;
    public int mDestination;

    public long mTotalBytes;
    public long mCurrentBytes;
    public String mCookies;
    public String mUserAgent;
    public String mReferer;

    public String mTitle;
    public String mDescription;

    public boolean mNoIntegrity = true;

    /**
     * Set in startIfReady just before the thread is started; volatile so a change made on another
     * thread is seen by the next isReadyToStart check.
     */
    public volatile boolean mHasActiveThread;
    public long mId;
    public boolean mIsPublicApi;

    public int mAllowedNetworkTypes;
    public boolean mAllowRoaming;
    public int mBypassRecommendedSizeLimit;

    /**
     * Random value from 0 to 1000 inclusive, added to the back-off base so tasks that failed
     * together do not all retry at the same moment.
     */
    public int mFuzz;

    public String mHint;

    public String mExtras;

    public final static String EXTRA_IS_WIFI_REQUIRED = "isWifiRequired";

    /**
     * Results of checkCanUseNetwork; only NETWORK_OK lets a task with status 195 or 196 start, and
     * getLogMessageForNetworkError gives the text for the others.
     */
    public static final int NETWORK_OK = 1;
    public static final int NETWORK_NO_CONNECTION = 2;
    public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;
    public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;
    public static final int NETWORK_CANNOT_USE_ROAMING = 5;
    public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;

    /**
     * Only Reader.newDownloadInfo calls this, so every instance is filled from a cursor row right
     * after construction.
     */
    private DownloadInfo(Context context, SystemFacade systemFacade,
                         DataModel kasModel) {
        mContext = context;
        mSystemFacade = systemFacade;
        mKasModel = kasModel;
        mFuzz = Helpers.sRandom.nextInt(1001);
    }

    public Collection<Pair<String, String>> getHeaders() {
        // A read-only view, so callers cannot add headers through it.
        return Collections.unmodifiableList(mRequestHeaders);
    }

    /**
     * The result is compared with now; it returns now itself when there have been no failures.
     */
    public long restartTime(long now) {
        if (mNumFailed == 0) {
            return now;
        }
        if (mRetryAfter > 0) {
            return mLastMod + mRetryAfter;
        }
        // back off exponentially with the number of failures
        return mLastMod +
                30 * (1000 + mFuzz) * (1 << (mNumFailed - 1));
    }

    public void updateProgress( long currentSize, long totalSize) {
        mKasModel.updateTaskProgress(mId, currentSize, totalSize);
    }

    public void updateTaskHeader(String fileName, String etag, String mimeType, long totalSize) {
        mKasModel.updateTaskHeader(mId, fileName, etag, mimeType, totalSize);
    }

    public void updateTaskComplete(String uri, String finalName, String mimeType, int status, long lastMod, int numFailed) {
        mKasModel.updateTaskComplete(mId, uri, finalName, mimeType, status,lastMod, numFailed);
    }

    /**
     * Refuses while a thread is running or control is 1; after that, status 0, 190 and 192 start
     * at once, 194 waits for restartTime, 195 and 196 need a usable network, and any other status
     * never starts.
     */
    private boolean isReadyToStart(long now) {
        if(mHasActiveThread) {
            if(D) Log.d(TAG, "isReadyToStart : mHasActiveThread=" + mHasActiveThread);
            return false;
        } else if(mControl == 1) {
            if(D) Log.d(TAG, "isReadyToStart : Task " + mId + " is Paused!!");
            return false;
        }

        switch (mStatus) {
            case 0:
            case 190:
            case 192:
                return true;

            case 194:
                return restartTime(now) <= now;

            case 195:
            case 196:
                return checkCanUseNetwork() == NETWORK_OK;
        }
        return false;
    }

    public boolean hasCompletionNotification() {
        // True only for a completed status on a task with visibility 1, the value both
        // DataModel.addTask overloads store.
        if (!Downloads.isStatusCompleted(mStatus)) {
            return false;
        }
        if (mVisibility == 1) {
            return true;
        }

        return false;
    }

    public int checkCanUseNetwork() {
        // A null network type means no active connection; roaming is rejected next, without
        // reading mAllowRoaming.
        final Integer networkType = mSystemFacade.getActiveNetworkType();
        if (networkType == null) {
            return NETWORK_NO_CONNECTION;
        }
        if (mSystemFacade.isNetworkRoaming()) {
            return NETWORK_CANNOT_USE_ROAMING;
        }
        return checkIsNetworkTypeAllowed(networkType.intValue());
    }

    public String getLogMessageForNetworkError(int networkError) {
        String message;
        switch (networkError) {
            case NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE:
                message = "download size exceeds recommended limit for mobile network";
                break;

            case NETWORK_UNUSABLE_DUE_TO_SIZE:
                message = "download size exceeds limit for mobile network";
                break;

            case NETWORK_NO_CONNECTION:
                message = "no network connection available";
                break;

            case NETWORK_CANNOT_USE_ROAMING:
                message = "download cannot use the current network connection because it is roaming";
                break;

            case NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
                message = "download was requested to not use the current network type";
                break;

            default:
                message = "unknown error with network connectivity";
                break;
        }

        return message;
    }

    private int checkIsNetworkTypeAllowed(int networkType) {
        // The bitmask test runs only when mIsPublicApi is true, which Reader never sets; otherwise
        // only the size rules apply.
        if (mIsPublicApi) {
            final int flag = translateNetworkTypeToApiFlag(networkType);
            if ((flag & mAllowedNetworkTypes) == 0) {
                return NETWORK_TYPE_DISALLOWED_BY_REQUESTOR;
            }
        }
        return checkSizeAllowedForNetwork(networkType);
    }

    /**
     * Any type other than mobile or wifi maps to 0, which can never pass the bitmask test above.
     */
    private int translateNetworkTypeToApiFlag(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return DownloadManager.NETWORK_MOBILE;

            case ConnectivityManager.TYPE_WIFI:
                return DownloadManager.NETWORK_WIFI;

            default:
                return 0;
        }
    }

    private int checkSizeAllowedForNetwork(int networkType) {
        // Order matters: an unknown size or a wifi link returns OK before any limit is read. Over
        // mobile, with a hard limit of 100 and mTotalBytes of 150 the result is
        // NETWORK_UNUSABLE_DUE_TO_SIZE; the recommended limit is checked only when
        // mBypassRecommendedSizeLimit is 0.
        if (mTotalBytes <= 0) {
            return NETWORK_OK; // we don't know the size yet
        }
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_OK; // anything goes over wifi
        }
        Long maxBytesOverMobile = mSystemFacade.getMaxBytesOverMobile();
        if (maxBytesOverMobile != null && mTotalBytes > maxBytesOverMobile) {
            return NETWORK_UNUSABLE_DUE_TO_SIZE;
        }
        if (mBypassRecommendedSizeLimit == 0) {
            Long recommendedMaxBytesOverMobile = mSystemFacade.getRecommendedMaxBytesOverMobile();
            if (recommendedMaxBytesOverMobile != null &&
                    mTotalBytes > recommendedMaxBytesOverMobile) {
                return NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE;
            }
        }
        return NETWORK_OK;
    }

    /**
     * Borrows a cursor that the caller owns and has positioned on a row of the download table; the
     * buffers are reused across reads to avoid allocation.
     */
    static class Reader {
        private DataModel mKasModel;
        private Cursor mCursor;

        private CharArrayBuffer mOldChars;
        private CharArrayBuffer mNewChars;

        public Reader(DataModel kasModel, Cursor cursor) {
            mKasModel = kasModel;
            mCursor = cursor;
        }

        public DownloadInfo newDownloadInfo(Context context, SystemFacade systemFacade) {
            DownloadInfo info = new DownloadInfo(context, systemFacade, mKasModel);
            updateFromDatabase(info);
            return info;
        }

        public void updateFromDatabase(DownloadInfo info) {
            // Strings are passed their current value so an unchanged one keeps the same object;
            // the numeric columns are copied every time.
            info.mId = getLong("_id");
            info.mUri = getString(info.mUri, "uri");
            info.mUserAgent = getString(info.mUserAgent, "userAgent");
            info.mFileName = getString(info.mFileName, "path");
            info.mMimeType = getString(info.mMimeType, "mimetype");
            info.mVisibility = getInt("visibility");
            info.mControl = getInt("control");
            info.mStatus = getInt("status");
            info.mNumFailed = getInt("numfailed");
            info.mLastMod = getLong("lastmod");
            info.mTotalBytes = getLong("total_bytes");
            info.mCurrentBytes = getLong("current_bytes");
            info.mETag = getString(info.mETag, "etag");
            info.mAllowedNetworkTypes = getInt("allowed_network_types");
            info.mTitle = getString(info.mTitle, "title");
            info.mDescription = getString(info.mDescription, "description");
        }

        /** returns the old string if the column holds the same text, to avoid allocating a new one */
        private String getString(String old, String column) {
            // A null old value is simply replaced. Otherwise the column is copied into a buffer; a
            // different length makes a new String, and the same length compares the characters
            // from the end, so "abc" against "abd" differs at the last index and yields a new
            // String.
            int index = mCursor.getColumnIndexOrThrow(column);
            String str = old;
            if (str == null) {
                str = mCursor.getString(index);
            } else {
                if (mNewChars == null) {
                    mNewChars = new CharArrayBuffer(128);
                }
                mCursor.copyStringToBuffer(index, mNewChars);
                int length = mNewChars.sizeCopied;
                if (length != str.length()) {
                    str = new String(mNewChars.data, 0, length);
                } else {
                    // Reallocated only when the old buffer has never been made or its last copy
                    // was shorter than this length.
                    if (mOldChars == null || mOldChars.sizeCopied < length) {
                        mOldChars = new CharArrayBuffer(length);
                    }
                    char[] oldArray = mOldChars.data;
                    char[] newArray = mNewChars.data;
                    str.getChars(0, length, oldArray, 0);
                    for (int i = length - 1; i >= 0; --i) {
                        if (oldArray[i] != newArray[i]) {
                            str = new String(newArray, 0, length);
                            break;
                        }
                    }
                }
            }
            return str;
        }

        private Integer getInt(String column) {
            return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
        }

        private Long getLong(String column) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
        }
    }

    /**
     * Status is forced to 192 and written with updateTaskBegin before the thread exists, and
     * mHasActiveThread is set before startThread, so a second call for the same task while it runs
     * returns at the readiness check.
     */
    void startIfReady(long now) {
        if (isReadyToStart(now)) {
            Log.v("KasDownloadManager", "Service spawning thread to handle download " + mId);
            if (mHasActiveThread) {
                throw new IllegalStateException("Multiple threads on same download");
            }
            if (mStatus != 192) {
                mStatus = 192;
                mKasModel.updateTaskBegin(mId, mFileName, mStatus);
            }
            DownloadThread downloader = new DownloadThread(mContext, mSystemFacade, this);

            mHasActiveThread = true;
            mSystemFacade.startThread(downloader);
        }
    }

    /**
     * Returns -1 for a completed task, 0 when it can be handled now, or the wait left; with status
     * 194, now at 1000 and restartTime at 4000 it returns 3000.
     */
    long nextAction(long now) {
        if (Downloads.isStatusCompleted(mStatus)) {
            return -1;
        }
        if (mStatus != 194) {
            return 0;
        }
        long when = restartTime(now);
        if (when <= now) {
            return 0;
        }
        return when - now;
    }

    void notifyPauseDueToSize(boolean isWifiRequired) {
    }
}
