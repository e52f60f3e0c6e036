/*
 * Builds a fresh Robolectric environment for each audio test. The constructor clears static state
 * left by an earlier test and makes every media source last TRACK_MILLIS. It also registers bind
 * results for the player and cache services. Services are created lazily, once per class name, and
 * kept in a map, so binds, starts and the tests all reach the same instance. until() is the loop
 * every step goes through: it drains started intents into onStartCommand, idles the main looper
 * and polls the condition every 10 ms for up to ten seconds. The static helpers collect local
 * broadcasts and send network connections to a local port.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the audio screens, which Robolectric leaves out: it creates the
 * services they bind and start and hands each started intent to its service. As the host it also
 * gives the device mounted storage and tells the media shadows what the tracks are: every source plays for TRACK_MILLIS, and a file
 * descriptor is named by its offset, so a bundled track has the same name wherever it is opened.
 */
class AudioHost {
    /**
     * Every media shadow reports this length, and tests that finish a track advance the main
     * looper by exactly this much.
     */
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name because a started intent carries only a component name.
     * Each controller is created once, so the object whose binder was registered is the one that
     * later receives start commands.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; the system would not start the service for it. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Counts up across all starts, so each onStartCommand gets a new id, beginning at 1.
     */
    private int startId;

    AudioHost() {
        // Each test is a new process: no broadcast manager, cache or playlist is left over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioService.loadedPlaylist = null;
        // Every manager's static current playlist is reset, not only the one the current screen
        // uses.
        Audio509947_PlaylistManager.setCurrentPlaylist(null);
        Audio509949_PlaylistManager.setCurrentPlaylist(null);
        Audio509954_PlaylistManager.setCurrentPlaylist(null);
        Audio512719_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any source, whatever its name, gets the same duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Naming by offset alone makes two descriptors opened on the same asset give equal
        // sources. Metadata added by a test under one of them is then found when the app opens the
        // file itself; for example, an asset at offset 1234 is always "offset 1234".
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // The screens bind the player under several actions, and the cache service without one.
        ComponentName player = new ComponentName(app, AudioService.class);
        // Only this action together with this component is skipped in until(); an ACTION_PLAY
        // start on the same component is still delivered.
        binds.add(new Intent.FilterComparison(new Intent("com.WelbeNex.hitampink.InsuranceCompanies.audio.action.START").setComponent(player)));
        // Creating the service here, before any test asks for it, makes the binder handed out by
        // bindService come from the same instance that later gets started.
        shadowOf(app).setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(null));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        binds.add(new Intent.FilterComparison(new Intent().setComponent(cache)));
        // The cache service is bound with a component-only intent, so its result is registered for
        // that intent as well as its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The unchecked cast holds because the map key is the class's own name.
        return (T) service(type.getName()).get();
    }

    private ServiceController<? extends Service> service(String className) {
        // computeIfAbsent keeps the first controller; later lookups for that name never call
        // create() again.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                // A component that the app names but that cannot be loaded fails the test at once
                // instead of being skipped.
                throw new AssertionError(e);
            }
        });
    }

    /** Hands each started intent to its service and runs the main looper until the condition holds. */
    void until(BooleanSupplier condition) {
        // Wall-clock deadline of ten seconds. The condition is checked after every pass, so a
        // condition that is already true returns after one drain and idle; callers use until(() ->
        // true) this way just to let the app settle.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Equality is filterEquals (action, data, type, component, categories), so extras
                // do not count when telling a bind from a start.
                if (binds.contains(new Intent.FilterComparison(started))) {
                    continue;
                }
                // Flags are 0 and each start gets the next id. The service comes from the shared
                // map, so it is the object the tests inspect.
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            }
            // Idling runs the messages and local broadcasts that the delivered commands posted,
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives background threads time to finish and post back to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The condition was not met in time");
    }

    /** Registers for the local broadcasts of those actions, as the screens do, and returns the list they are added to. */
    static List<Intent> broadcasts(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only if the filter holds all of them. Adding
        // DEFAULT lets through broadcasts sent with that category as well as those sent with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; it lasts as long as the broadcast manager, which the
        // constructor resets for each test.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills on the main looper as broadcasts are delivered, so callers read it after
        // until() has idled.
        return received;
    }

    /** A port of this machine that nothing listens on. */
    static int closedPort() throws IOException {
        // Port 0 lets the system pick a free port, and closing the socket on return leaves that
        // port unbound, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The network setting that sends every connection to a proxy on that port of this machine. */
    static ProxySelector proxy(int port) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI gets the same single HTTP proxy, whatever its scheme or host.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port)));
            }

            // Failures are ignored here; the connection error still reaches the code that opened
            // the connection.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
}
