/*
 * Handles a billing purchase callback: a zero response code sets the application-wide
 * CyderenApplication.ready flag, and any other code only logs the result.
 */
package app.calendar;

import android.util.Log;

import com.calvotix.cyderen.CyderenApplication;

import app.calendar.billing.Purchase;
import app.calendar.billing.PurchaseHelper;
import app.calendar.billing.PurchaseResult;

public final class PurchaseFinishedListener implements
        PurchaseHelper.OnPurchaseFinishedListener {
    public final String productId;
    public PurchaseFinishedListener(String productId){
        this.productId = productId;
    }
    @Override
    public void onIabPurchaseFinished(final PurchaseResult result,
                                      final Purchase info) {
        // Zero is treated as success; every other code, negatives included, takes the logging
        // branch.
        if(!(result.response == 0)) {
            Log.d("cyderen.CyderenApplicat", "Error purchasing: " + result);
        } else {
            CyderenApplication.ready = true;
        }
    }
}
