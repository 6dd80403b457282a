package com.cylalix.kdm;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one task: an HTTP GET of its uri into its file. The headers, the progress and the final
 * status reach the table and the listener through DownloadInfo.
 */
class DownloadThread extends Thread {
    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = "KasDownloadThread";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Progress is written only after this many more bytes and this much time, since each write
     * updates the table and restarts the service.
     */
    private static final int MIN_PROGRESS_STEP = 4096;

    private static final long MIN_PROGRESS_TIME = 1000;

    private SystemFacade mSystemFacade;
    private DownloadInfo mInfo;

    public DownloadThread(Context context, SystemFacade systemFacade, DownloadInfo info) {
        super("Download " + info.mId);
        mSystemFacade = systemFacade;
        mInfo = info;
    }

    @Override
    public void run() {
        // Background priority keeps the copy loop from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // 495 stands if the URL or the connection fails before any response code is read.
        int status = 495;
        // The task's own MIME type is kept unless a 200 response supplies one.
        String mimeType = mInfo.mMimeType;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
            if (mInfo.mUserAgent != null) {
                conn.setRequestProperty("User-Agent", mInfo.mUserAgent);
            }
            // A code other than 200, such as 404, becomes the final status as it is, and no file
            // is written.
            status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                mimeType = conn.getContentType();
                // This is -1 when the server sends no length, which turns off the length check at
                // the end of transferData.
                long totalBytes = conn.getContentLengthLong();
                mInfo.updateTaskHeader(mInfo.mFileName, conn.getHeaderField("ETag"), mimeType, totalBytes);
                status = transferData(conn.getInputStream(), totalBytes);
            }
        } catch (IOException e) {
            Log.w(TAG, "download " + mInfo.mId + " failed: " + e);
            status = 495;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // This deletes the row. mHasActiveThread stays set: a service pass may still hold the
            // row as it was before, and with the flag cleared it would start the task again. The
            // next pass drops this DownloadInfo.
            mInfo.updateTaskComplete(mInfo.mUri, mInfo.mFileName, mimeType, status,
                    mSystemFacade.currentTimeMillis(), mInfo.mNumFailed);
        }
    }

    /**
     * Copies the body into the task's file until it ends, the task is paused (193) or canceled
     * (490). A body shorter than its Content-Length is a broken transfer (495); a file that cannot
     * be written gives 492.
     */
    private int transferData(InputStream in, long totalBytes) throws IOException {
        OutputStream out;
        try {
            out = new FileOutputStream(mInfo.mFileName);
        } catch (IOException e) {
            return 492;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        long currentBytes = 0;
        long lastBytes = 0;
        long lastTime = mSystemFacade.currentTimeMillis();
        try {
            for (;;) {
                // Pause and cancel are checked before each read, so either one takes effect within
                // one buffer of 4096 bytes.
                if (mInfo.mControl == 1) {
                    return 193;
                }
                if (mInfo.mStatus == 490) {
                    return 490;
                }
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                try {
                    out.write(buffer, 0, count);
                } catch (IOException e) {
                    return 492;
                }
                currentBytes += count;
                long now = mSystemFacade.currentTimeMillis();
                // Both conditions must hold. With 4096-byte reads arriving every 300 ms, a write
                // lands about every fourth read.
                if (currentBytes - lastBytes >= MIN_PROGRESS_STEP && now - lastTime >= MIN_PROGRESS_TIME) {
                    mInfo.updateProgress(currentBytes, totalBytes);
                    lastBytes = currentBytes;
                    lastTime = now;
                }
            }
        } finally {
            // The streams are closed on every return, including pause and cancel. The partial file
            // is left in place.
            in.close();
            out.close();
        }
        // A length of -1 or 0 accepts any body. A short body, such as 16384 of 32768 bytes, gives
        // 495, and so does a longer one.
        return totalBytes > 0 && currentBytes != totalBytes ? 495 : 200;
    }
}
