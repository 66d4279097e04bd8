// Stand-in for Google Play's in-app billing service (com.android.vending, not to be had): it
// answers every buy request with "billing unavailable", so nothing is ever paid. Only a test's
// own call to answerPurchase makes it report a pack as bought (response 7, item owned).
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public class BillingStandInService extends Service {

    private static final Set<String> purchasedSkus = new HashSet<String>();

    /** For tests only: from now on the stand-in reports this product as bought. */
    public static synchronized void answerPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    /** For tests only: forget every answered purchase. */
    public static synchronized void reset() {
        purchasedSkus.clear();
    }

    static synchronized boolean isPurchased(String sku) {
        return purchasedSkus.contains(sku);
    }

    private final BillingServiceInterface.Stub binder = new BillingServiceInterface.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // Ignores the version, package, type and payload that Play checks, and never adds the
            // BUY_INTENT that Play returns with response 0.
            Bundle answer = new Bundle();
            // 3: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE; 7: ITEM_ALREADY_OWNED.
            answer.putInt("RESPONSE_CODE", isPurchased(sku) ? 7 : 3);
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
