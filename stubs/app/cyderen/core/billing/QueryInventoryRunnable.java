// Stand-in for the billing inventory query: nothing is owned, so it only ends the async operation.
package app.cyderen.core.billing;

import android.os.Handler;

import java.util.List;

public class QueryInventoryRunnable implements Runnable {

    public final BillingHelper helper;

    public QueryInventoryRunnable(BillingHelper helper, boolean querySkuDetails, List<String> moreSkus,
                                  BillingHelper.QueryInventoryFinishedListener listener, Handler handler) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.flagEndAsync();
    }
}
