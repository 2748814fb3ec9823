package com.garnerex.estudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache: does one job an intent and broadcasts its result, with the
 * intent's extras, as com.garnerex.estudio.NAME.broadcast.RESULT, or CANCELLED when it was
 * destroyed before the job ended. One started with startForegroundService goes into the
 * foreground at once.
 */
abstract class AudioCacheWorker extends IntentService {
    private final String broadcastPrefix;
    private final boolean foreground;
    private volatile boolean cancelled;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.garnerex.estudio." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** Does the job and returns the name of its result. */
    abstract String work(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = work(intent);
        Intent broadcast = new Intent(broadcastPrefix + (cancelled ? "CANCELLED" : result));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
