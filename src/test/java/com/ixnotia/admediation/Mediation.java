/*
 * Gives each test a fresh mediation and a loopback HTTP server that acts as the remote storage.
 * reset nulls the writable static fields of the listed classes by reflection, restores a few
 * defaults, and empties the served documents and the request log. serve builds the server on the
 * first call and writes its address into the app's manifest metadata. launch puts the config (and
 * devices) under the package's path, starts the manager and polls with waitFor until the first
 * configured placement exists. The server outlives each test, so documents must be in place before
 * the code under test fetches them.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.ixnotia.admediation.adapter.DGAdRewardedInterstitialAdapter;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helpers for the mediation: resets its process-wide state, serves documents on loopback
 * as the storage, and runs the main looper.
 */
public class Mediation {
    /** Documents served by path, e.g. "/admediation/com.bigc.solitaire.spider/config.json". */
    public static final Map<String, String> documents = new HashMap<>();
    /**
     * Paths the server has been asked for, in arrival order; the handler appends under a lock on
     * this list because it runs on the server's thread, not the test thread.
     */
    public static final List<String> requests = new ArrayList<>();
    /**
     * Built by the first serve and kept for the rest of the run; reset does not touch it, so later
     * tests reuse the same port.
     */
    private static HttpServer sServer;

    /** Clears the singletons and registries so each test starts the mediation afresh. */
    public static void reset() throws Exception {
        // Every static field of these classes that is not final, primitive or enum is set to null,
        // which drops instances and registries left over from an earlier test.
        for (Class<?> c : new Class<?>[]{DGAdMediationManager.class, DGAdCacheDataBase.class, DGAdConfig.class,
                DGS3Devices.class, DGAdRequestMgr.class, DGAdBidRequestMgr.class, DGAdNetwork.class,
                DGAdLifecycleManager.class, DGAdRemoteConfig.class, DGAdNativeRendererRegistry.class,
                DGAdUtils.class, DGAdSetting.class, DGAdRewardedVideoAdapter.class,
                DGAdRewardedInterstitialAdapter.class, DGAdRewardedVideoCustomEvent.class,
                DGAdRewardedInterstitialCustomEvent.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Primitive fields are skipped because setting them to null throws, and static
                // finals because reflection cannot write them.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive() && !f.getType().isEnum()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        set(DGAdSetting.class, "sTestAdModel", false);
        set(DGAdPlacement.class, "sRoundSubs", -1);
        set(DGAdLoaderGroup.class, "fbRequestInterval", 30);
        set(DGAdLoaderGroup.class, "fbRequestIntervalFilled", 60);
        set(DGAdLoaderGroup.class, "fbAdmobIndex", 0);
        set(DGAdLoaderGroup.class, "fbAdmobPercent", 1.0);
        // DGAdAdapter is not in the list above, so its three static maps keep their objects and
        // are emptied in place instead.
        for (String name : new String[]{"sInUse", "sUnfilled", "sFrozenUntil"}) {
            Field f = DGAdAdapter.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        // The server keeps running between tests, so only what it serves and what it logged are
        // cleared.
        documents.clear();
        requests.clear();
    }

    /**
     * Writes a static field by name, opening private access first; a wrong name throws
     * NoSuchFieldException and fails the reset.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the loopback storage once and points the app's storage setting at it. */
    public static void serve(Context context) throws IOException {
        if (sServer == null) {
            // Port 0 lets the system pick a free port, read back later through getAddress; a
            // backlog of 0 takes the system default.
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                synchronized (requests) {
                    requests.add(path);
                }
                String body = documents.get(path);
                // A path with no document gets an empty body.
                byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
                // A length of -1 tells HttpServer that no body follows, so a 404 carries none and
                // the zero-length write below adds nothing.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
                // Closing the body stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            sServer.start();
        }
        // Robolectric's mutable package info lets the test change the app's manifest metadata,
        // where the storage base URL is stored under STORAGE_META_DATA_KEY.
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.metaData.putString(DGAdJson.STORAGE_META_DATA_KEY, "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    /** The loopback storage's address, once serve has run. */
    public static String url() {
        // Throws NullPointerException if serve has not run yet, since sServer is null until then.
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    /**
     * Serves config and devices for the app's package, then starts the mediation over a full-size
     * ad layout in the activity and waits for its launch.
     */
    public static RelativeLayout launch(Activity activity, String config, String devices, DGAdMediationManager.DGAdMediationManagerListener listener) throws Exception {
        serve(activity);
        // Documents are keyed as /admediation/<package>/config.json and devices.json; a null
        // devices leaves the latter unserved, so fetching it gets a 404.
        String base = "/admediation/" + activity.getPackageName() + "/";
        documents.put(base + "config.json", config);
        if (devices != null) {
            documents.put(base + "devices.json", devices);
        }
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        final DGAdMediationManager manager = DGAdMediationManager.getInstance();
        manager.setListener(listener);
        manager.setContentView(layout);
        manager.onCreate(activity, null);
        // Launch counts as done once the config holds at least one placement and the manager has
        // built the first of them; a config with no placements makes this time out.
        waitFor(() -> DGAdConfig.getInstance().getPlacements().length > 0
                && manager.getPlacement(DGAdConfig.getInstance().getPlacements()[0]) != null);
        return layout;
    }

    /**
     * Runs every main-looper task that is already due, without moving the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the paused main looper's clock by millis, running the tasks that fall due on the
     * way, without waiting in real time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until the condition holds, letting
     * worker threads answer.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10 s deadline is wall time, not looper time. The 2 ms sleep lets worker threads post
        // their results to the main looper, and idleFor(50) then runs those results along with any
        // timers. An exception thrown by the condition propagates out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
            idleFor(50);
        }
    }
}
