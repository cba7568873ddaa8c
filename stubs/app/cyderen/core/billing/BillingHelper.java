// Stand-in for the in-app billing helper: setup succeeds, purchases answer unpaid (billing unavailable).
package app.cyderen.core.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.calendar.billing.Purchase;
import app.calendar.billing.PurchaseHelper;
import app.calendar.billing.PurchaseResult;

/**
 * Answers each purchase at once through the listener, ignoring activity and request code: a static
 * flag, shared by every instance and set by setPurchaseAnswerForTest, picks success with a
 * Purchase for the SKU or response 3 with null; startSetup always reports success unless disposed,
 * and launchPurchaseFlow checks neither setup nor the async flag.
 */
public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
    }

    private static boolean purchaseAnswerPaid = false;

    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public static void setPurchaseAnswerForTest(boolean paid) {
        purchaseAnswerPaid = paid;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        checkNotDisposed();
        setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new IabResult(0, "Setup successful."));
        }
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    public void ensureSetup() {
        checkNotDisposed();
        checkSetupDone("ensureSetup");
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    public synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseHelper.OnPurchaseFinishedListener listener) {
        if (purchaseAnswerPaid) {
            listener.onIabPurchaseFinished(new PurchaseResult(0, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new PurchaseResult(3, "Billing unavailable"), null);
        }
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // No purchase flow ever waits for an activity result here.
        return false;
    }
}
