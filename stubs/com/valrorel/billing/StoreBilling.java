package com.valrorel.billing;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid, and
 * launching a purchase makes none.
 */
public final class StoreBilling {

    private StoreBilling() {
    }

    public static boolean isPurchased() {
        return false;
    }

    public static void launchPurchase(Activity activity) {
        Log.i("StoreBilling", "no store here: " + activity.getPackageName() + " stays unpurchased");
    }
}
