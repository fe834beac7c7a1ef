/*
 * Prepares the process for a UnityPlayerActivity test and reads what the game received. The
 * constructor resets static singletons and stores the mediation config, the test switches and the
 * settings. start() then launches the activity and waits for mediation, and the read methods
 * return the UnityPlayer messages sent since construction. Construct first, then call start()
 * before reading the activity.
 */
package com.ixnotia.android.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.degoo.diguogameshow.MeltenoGameShow;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.Mediation;
import com.ixnotia.admediation.MediationTest;
import com.melteno.billing.DDIap;
import com.melteno.billing.PaidStore;
import com.melteno.billing.UnityIap;
import com.tinypiece.android.common.support.ADSupport;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the launch activity over the test mediation config served on loopback, and reads what
 * the game received.
 */
public class AppHarness {
    /**
     * Set by start(); null until then.
     */
    public ActivityController<UnityPlayerActivity> controller;
    public UnityPlayerActivity activity;
    /**
     * Message count at construction, so that unity() skips messages left by earlier tests.
     */
    private int mSeen;

    /**
     * Fresh process-wide state; settings is the game-settings server answer (JSON) or null.
     */
    public AppHarness(String settings, String testSwitches) throws Exception {
        // Clears the static instances so the activity builds fresh ones rather than reusing a
        // previous test's.
        Mediation.reset();
        ReflectionHelpers.setStaticField(ADSupport.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UnityIap.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DDIap.class, "sInstance", null);
        MeltenoGameShow.setInterstitialEnable(false);
        MeltenoGameShow.setInterstitialEnable(true);
        PaidStore.reset();
        Context app = RuntimeEnvironment.getApplication();
        // Starts the loopback server; the config is then served at
        // /admediation/<package>/config.json.
        Mediation.serve(app);
        Mediation.documents.put("/admediation/" + app.getPackageName() + "/config.json", MediationTest.config());
        // Test switches go into the manifest meta-data under com.melteno.test.switches.
        meta("com.melteno.test.switches", testSwitches);
        if (settings != null) {
            // Stored in the diguo_appconfig prefs under settings before the activity starts.
            app.getSharedPreferences("diguo_appconfig", Context.MODE_PRIVATE).edit().putString("settings", settings).apply();
        }
        mSeen = UnityPlayer.getMessages().size();
    }

    public static void meta(String key, String value) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /** Creates, starts and resumes the activity, and waits for the mediation's launch. */
    public AppHarness start() throws Exception {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        // Waits until the config has placements and the manager knows the inter placement.
        Mediation.waitFor(() -> DGAdConfig.getInstance().getPlacements().length > 0
                && DGAdMediationManager.getInstance().getPlacement("inter") != null);
        return this;
    }

    /** The game's messages since the start, as "method(message)". */
    public List<String> unity() {
        List<String> out = new ArrayList<>();
        List<String[]> all = UnityPlayer.getMessages();
        for (String[] m : all.subList(mSeen, all.size())) {
            // In each recorded message, index 1 is the method and index 2 the message.
            out.add(m[1] + "(" + m[2] + ")");
        }
        return out;
    }

    /** How many messages of this method the game got. */
    public int count(String method) {
        int n = 0;
        for (String m : unity()) {
            // Matching the method plus the open parenthesis keeps onAd from counting
            // onAdShown(...).
            if (m.startsWith(method + "(")) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the body of the last matching message, or null if none matches. For onAd(x) and
     * method onAd, it takes the text after onAd( up to the final character, which gives x.
     */
    public String last(String method) {
        String found = null;
        for (String m : unity()) {
            if (m.startsWith(method + "(")) {
                found = m.substring(method.length() + 1, m.length() - 1);
            }
        }
        return found;
    }
}
