package com.garnerex.estudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric: runs the services that the app starts, as the
 * system would, and clears what the app keeps in statics between runs.
 */
final class Host {
    /** The services that run on after their start; an IntentService stops once its work is done. */
    static final Map<Class<?>, Service> running = new HashMap<>();

    private Host() {
    }

    static void reset() {
        running.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1597128321_4994e8a847_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597129679_2e4d265fbf_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597131429_1df16eb1f4_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597132188_4d597ced48_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597132904_fb7c8625b7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597133690_659202c93f_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlists.clear();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Runs every service that was started, and those that they start in turn, until none is left. */
    static void runStartedServices() {
        idleMain();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    static void start(Intent intent) {
        Service service = running.get(classOf(intent));
        if (service == null) {
            ServiceController<? extends Service> controller = Robolectric.buildService(classOf(intent), intent).create();
            service = controller.get();
            running.put(service.getClass(), service);
        }
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            finishWork((IntentService) service);
            running.remove(service.getClass());
            service.onDestroy();
        }
        idleMain();
    }

    /** Waits until the IntentService has handled the intents it was given, then idles the main looper. */
    static void finishWork(IntentService service) {
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        idleMain();
    }

    /** Records the local broadcasts of those actions, in the order that they are delivered. */
    static List<Intent> recordBroadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
