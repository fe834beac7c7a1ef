/*
 * Exposes in-app billing to the game layer as static calls on a lazily created singleton that
 * forwards to DDIap. setup, which init posts to the shared handler, reads the billing key and sku
 * lists from metadata and calls onCreate. onCreate marks the instance initialized and registers a
 * callback that turns DDIap results into UnityMessenger messages, analytics events and dismissal
 * of the progress dialog. Most request methods post a task to the same handler and check the
 * initialized flag when the task runs, so calls made before setup completes are dropped or, for
 * purchases, reported as failed. The lifecycle methods forward to DDIap only after initialization.
 */
package com.melteno.billing;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.bigc.solitaire.spider.R;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.PubShareService;
import com.cocos2d.melteno.template.Utils;
import com.engin.UnityMessenger;
import com.ixnotia.admediation.common.DGAdUtils;
import com.unity.melteno.UnitySta;
import com.unity.melteno.iap.IUnitySkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityIap {

    /**
     * Created on the first getInstance call; the synchronized getter keeps one instance even when
     * threads call it at the same time.
     */
    private static UnityIap INSTANCE = null;

    /**
     * Set by onCreate and never cleared; most forwarding calls check it first.
     */
    private boolean mInited = false;
    /**
     * Set only when DDIap reports the subscription list through onSubscriptions.
     */
    private boolean mSubsInited = false;


    /**
     * Metadata names read by setup; of these, only the key entry is required.
     */
    static  final String kIabMetaData_Key = "com.melteno.iab.key";
    static  final String kIabMetaData_Skus_InApp = "com.melteno.iab.skus.inapp";
    static  final String kIabMetaData_Skus_Subs = "com.melteno.iab.skus.subs";
    static  final String kIabMetaData_Skus_Non_Consumable = "com.melteno.iab.skus.non_consumable";
    static  final String kIabMetaData_Skus_Noad = "com.melteno.iab.skus.noad";
    static  final String kIabMetaData_Noad = "com.melteno.iab.noad";

    private UnityIap() {
    }

    public synchronized static UnityIap getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UnityIap();
        }
        return INSTANCE;
    }

    /**
     * Reads DDIap directly, without waiting for initialization.
     */
    public static boolean isIAPNoAD() {
        return DDIap.getInstance().isNoAD();
    }

    public static boolean isIAPSupported() {
        if (!getInstance().mInited) {
            return false;
        }
        return DDIap.getInstance().isBillingSupported();
    }

    /**
     * True only once the instance is initialized and DDIap has delivered its subscription list.
     */
    public static boolean isSubscriptionInited() {
        if (!getInstance().mInited) {
            return false;
        }
        return getInstance().mSubsInited;
    }

    /**
     * Runs on the caller's thread, not the handler. Returns a JSON array string of the purchases'
     * original JSON, skipping any entry that fails to parse, and "[]" before initialization or
     * when there are no purchases.
     */
    public static String getSubscriptions() {
        if (!getInstance().mInited) {
            return "[]";
        }
        Purchase[] list = DDIap.getInstance().getSubscriptions();
        if (list != null && list.length > 0) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.length; i++) {
                Purchase p = list[i];
                try {
                    array.put(new JSONObject(p.getOriginalJson()));
                } catch (JSONException e) {
                    continue;
                }
            }
            return array.toString();
        }
        return "[]";
    }

    public static void purchase(final String sku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The init check runs when the task runs, so a purchase issued before setup is
                // reported as failed for this sku instead of waiting.
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }
                IUnitySkuDetails sd = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIapStartPurchase(sku, sd);
                // The progress dialog shown here is dismissed by onIabPurchaseFinished or
                // onIabPurchaseFailed in the callback registered in onCreate.
                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().purchase(sku);
            }
        });
    }

    public static void subscription(final String sku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }
                IUnitySkuDetails sd = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIapStartPurchase(sku, sd);
                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().subscription(sku);
            }
        });
    }

    /**
     * The failure message and the analytics event both refer to toSku, the subscription being
     * switched to.
     */
    public static void updateSubscription(final String fromSku, final String toSku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    UnityMessenger.onProductPurchaseFailed(toSku);
                    return;
                }
                IUnitySkuDetails sd = DDIap.getInstance().getSkuDetails(toSku);
                UnitySta.onIapStartPurchase(toSku, sd);
                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().updateSubscription(fromSku, toSku);
            }
        });
    }

    /**
     * Like validate, querySkuDetails and testClearNoAd, this drops the request without any message
     * when the instance is not initialized.
     */
    public static void restore() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().restore();
            }
        });
    }

    public static void validate(final String data) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().validate(data);
            }
        });
    }

    public static void querySkuDetails() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().querySkuDetails();
            }
        });
    }


    public static void testClearNoAd() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().testClearNoAd();
            }
        });
    }

    /**
     * A type value that DDIapType.parse does not recognize, so it returns null, is ignored.
     */
    public  void setAutoNoAdType(long types) {
        DDIap.DDIapType tt = DDIap.DDIapType.parse(types);
        if (tt != null) {
            setAutoNoAdType(tt);
        }
    }

    /**
     * Posted without an initialization check, unlike most requests; setNoAdInfo behaves the same
     * way.
     */
    public  void setAutoNoAdType(final DDIap.DDIapType types) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DDIap.getInstance().setAutoNoAdTypes(types);
            }
        });
    }

    /**
     * Same as setNoAdInfo.
     */
    public static void setNoAd(final String sku,final boolean noad) {
        setNoAdInfo(sku, noad);
    }

    public static void setNoAdInfo(final String sku,final boolean noad) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DDIap.getInstance().setNoAdInfo(sku,noad);
            }
        });
    }

    public static void setNonConsumableSku(final String sku) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!getInstance().mInited) {
                    return;
                }
                DDIap.getInstance().setNonConsumableSku(sku);
            }
        });
    }


    /**
     * setup runs on the handler with the current activity, and its boolean result is discarded
     * here.
     */
    public static void init() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UnityIap.getInstance().setup(Utils.getActivity());
            }
        });
    }

    public boolean setup(Context context) {
        // Repeat calls return true without reading metadata again, including after a setup that
        // returned false once onCreate had already run.
        if (mInited) {
            return true;
        }
        String key = DGAdUtils.getMetaData(context, kIabMetaData_Key);
        // Without a key nothing is initialized, and later requests stay blocked by the flag.
        if (key == null || key.isEmpty()) {
            return false;
        }

        List<String> inapps = null;
        String ss = DGAdUtils.getMetaData(context, kIabMetaData_Skus_InApp);
        // Lists are comma-separated, so "a,b" becomes [a, b]; an absent or empty entry leaves the
        // list null.
        if (!TextUtils.isEmpty(ss)) {
            String[] skus = ss.split(",");
            inapps = Arrays.asList(skus);
        }

        List<String> subscriptions = null;
        ss = DGAdUtils.getMetaData(context, kIabMetaData_Skus_Subs);
        if (!TextUtils.isEmpty(ss)) {
            String[] skus = ss.split(",");
            subscriptions = Arrays.asList(skus);
        }

        ss = DGAdUtils.getMetaData(context, kIabMetaData_Skus_Non_Consumable);
        if (ss != null && !ss.isEmpty()) {
            String[] skus = ss.split(",");
            // onCreate sets the initialized flag, so from here on setup counts as done even if a
            // later step returns false.
            onCreate(key, inapps, subscriptions, Arrays.asList(skus));
        } else {
            onCreate(key, inapps, subscriptions, null);
        }

        ss = DGAdUtils.getMetaData(context, kIabMetaData_Noad);
        if (ss != null && !ss.isEmpty()) {
            try {
                // The noad value must be a decimal long that DDIapType.parse recognizes; otherwise
                // setup returns false and the noad sku list below is not applied.
                long types = Long.parseLong(ss);
                DDIap.DDIapType ttyps = DDIap.DDIapType.parse(types);
                if (ttyps == null) {
                    return false;
                }
                DDIap.getInstance().setAutoNoAdTypes(ttyps);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        ss = DGAdUtils.getMetaData(context, kIabMetaData_Skus_Noad);
        if (ss != null && !ss.isEmpty()) {
            String[] skus = ss.split(",");
            for (int i = 0; i < skus.length; i++) {
                // Every listed sku is marked as one that removes ads.
                DDIap.getInstance().setNoAdInfo(skus[i], true);
            }
        }

        // Always true at this point, because onCreate has run on both branches above.
        return mInited;
    }


    public void onCreate(String key, List<String> inapps, List<String> subscriptions, List<String> non_consumables) {
        // The flag is set before DDIap.onCreate and whether or not billing setup later succeeds;
        // onIabSetupFinished reports that outcome separately.
        mInited = true;
        DDIap.getInstance().onCreate(key, inapps, subscriptions, new DDIapCallback() {

            @Override
            public void onSubscriptions(Purchase[] subs) {
                mSubsInited = true;
                // A null or empty list is sent as null rather than as an empty array, and entries
                // whose JSON fails to parse are left out.
                if (subs != null && subs.length > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < subs.length; i++) {
                        Purchase p = subs[i];
                        try {
                            array.put(new JSONObject(p.getOriginalJson()));
                        } catch (JSONException e) {
                        }
                    }
                    UnityMessenger.onSubscriptions(array);
                } else {
                    UnityMessenger.onSubscriptions(null);
                }
            }

            @Override
            public void onIabSetupFinished(boolean success) {
                UnityMessenger.onIabSetupFinished(success);
            }

            @Override
            public void onIabPurchaseFinished(Purchase info) {
                DDJni.dismissProgress();
                // The game handler hears of the sku before analytics and the messenger do, and
                // analytics is sent only when sku details are known.
                PubShareService.getInstance().getGameHandler().onIabPurchaseFinished(info.getSku());
                IUnitySkuDetails sd = DDIap.getInstance().getSkuDetails(info.getSku());
                if (sd != null) {
                    UnitySta.onIapPurchaseEvent(DDIap.getInstance().toUnityPurchase(info), sd);
                }
                UnityMessenger.onProductPurchaseSucceeded(info.getOriginalJson());
            }

            @Override
            public void onIabPurchaseFailed(String sku, String error) {
                DDJni.dismissProgress();
                // Failure analytics is sent even when the sku details are null, unlike the success
                // path.
                IUnitySkuDetails sd = DDIap.getInstance().getSkuDetails(sku);
                UnitySta.onIabPurchaseFailed(sku, sd, error);
                UnityMessenger.onProductPurchaseFailed(sku);
            }

            @Override
            public void onIabValidateSucceeded(String json) {
                UnityMessenger.onProductValidateSucceeded(json);
            }
        }, non_consumables);
    }

    public void onStart() {
        // Each lifecycle call is ignored until onCreate has run.
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onStart();
    }

    public void onPause() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onPause();
    }

    public void onResume() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onResume();
    }


    public void onStop() {
        if (!mInited) {
            return;
        }
        DDIap.getInstance().onStop();
    }

    public boolean isInited() {
        return mInited;
    }

    public boolean isSubsInited() {
        return mSubsInited;
    }

}
