package com.cylalix.kdm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for DownloadService: Robolectric records startService but creates no
 * service, so this creates it as the system would and hands it each start that was asked for.
 */
public class ServiceHost {
    /**
     * The service is created once, and each start is handed to this same instance.
     */
    private final ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();

    /** The title and progress text of each progress notification seen while running. */
    public final StringBuilder progressSeen = new StringBuilder();

    public void runUntil(Callable<Boolean> done) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 1500 rounds with 20 ms sleeps give roughly 30 s before timing out.
        for (int i = 0; i < 1500; i++) {
            // Every recorded start is drained, each one becoming its own startCommand.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
                service.startCommand(0, 0);
            }
            // Idling the main looper runs work that the service and the download threads posted to
            // it.
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // Only notifications built on the progress layout are recorded.
                if (n.contentView != null && n.contentView.getLayoutId() == DownloadManager.mKasNotification.rvLayoutID) {
                    // The RemoteViews are inflated so that their texts can be read.
                    View v = n.contentView.apply(app, null);
                    progressSeen.append(((TextView) v.findViewById(DownloadManager.mKasNotification.rvTitleID)).getText())
                            .append(' ')
                            .append(((TextView) v.findViewById(DownloadManager.mKasNotification.rvProgressTextID)).getText())
                            .append('\n');
                }
            }
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The host's part once the service has stopped itself. */
    public void destroy() {
        service.destroy();
    }
}
