// Stand-in for the Google Mobile Ads SDK (not served here): no ad ever loads, so every load
// reports a failure to the listener that is set, and the screens go on as on a failed load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean failed;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        failed = true;
        reportFailure();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        // Replays a past failure to a new listener, which the SDK never does.
        if (failed) {
            reportFailure();
        }
    }

    private void reportFailure() {
        final AdListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null && target == listener) {
                    target.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
