/*
 * Puts album art into notification layouts without blocking the main thread. One background thread
 * opens and decodes the art stream. A main-looper handler then applies the bitmap and posts the
 * notification again. mLatest is set on every call and compared in the main-thread step, so the
 * result of an older request is dropped once another notification has been passed in.
 */
package com.galbebex.sc_music.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.galbebex.sc_music.model.Track;
import com.suaifredom.itubemp3.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyImageUtil {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so art loads run one after another in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Notification mLatest;

    public MyImageUtil(Context context) {
        mContext = context;
    }

    /**
     * Loads the track's album art off the main thread, then sets it into the view's image and
     * posts the notification again under id while it is still shown and no newer one was built.
     * Without art the layout's placeholder stays.
     */
    public void setThumbNotification(final int id, final Notification notification,
                                     final RemoteViews view, final Track track) {
        // Set before the early return, so even a call without art makes any pending earlier load
        // outdated.
        mLatest = notification;
        if(track == null || track.getArtUri() == null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(track);
                if(bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view is updated even when the repost is skipped.
                        view.setImageViewBitmap(R.id.image, bitmap);
                        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The comparison is by object identity. getActiveNotifications only exists
                        // from Android M, so older versions skip the shown check and post again.
                        if(notification == mLatest && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isShown(manager, id))) {
                            manager.notify(id, notification);
                        }
                    }
                });
            }
        });
    }

    private static boolean isShown(NotificationManager manager, int id) {
        for(StatusBarNotification shown : manager.getActiveNotifications()) {
            if(shown.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private Bitmap loadBitmap(Track track) {
        try (InputStream in = mContext.getContentResolver().openInputStream(track.getArtUri())) {
            // decodeStream returns null for empty or undecodable data, which the caller treats as
            // no art.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing or unreadable art Uri is treated like absent art.
            return null;
        }
    }
}
