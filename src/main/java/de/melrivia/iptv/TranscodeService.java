package de.melrivia.iptv;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that keeps the app, and with it the transcode, alive while the TV plays.
 * When it stops other than through the plugin (its notification's action, or the system), it
 * runs stopCallback once, which tears the transcode down.
 */
public class TranscodeService extends Service {

    /**
     * Read and cleared before running, so the teardown runs at most once.
     */
    private static final String CHANNEL = "transcode";
    private static final String ACTION_STOP = "de.melrivia.iptv.STOP_TRANSCODE";
    private static final int NOTIFICATION_ID = 8792;

    /** Set by TranscodePlugin once a transcode runs; the plugin clears it before it stops us. */
    public static volatile Runnable stopCallback;

    public static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, TranscodeService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, TranscodeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's "Beenden" action arrives here. stopSelf leads to onDestroy, which
        // runs stopCallback.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName("TV-Streaming").build());
        // Android 12 and later require a mutability flag on every PendingIntent.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, TranscodeService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        // On Android 14 and later, this service must also declare the media playback type, or this
        // call throws.
        ServiceCompat.startForeground(this, NOTIFICATION_ID,
                new NotificationCompat.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle("Streaming an TV")
                        .setContentText("Der Stream wird für den Fernseher umgewandelt.")
                        .setOngoing(true)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Beenden", stop)
                        .build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // The system does not restart the service after the process is killed, and the transcode
        // dies with the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Runnable cb = stopCallback;
        stopCallback = null;
        if (cb != null) cb.run();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
