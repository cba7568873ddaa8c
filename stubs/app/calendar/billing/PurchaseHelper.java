// Stand-in for the billing library's purchase callback holder.
package app.calendar.billing;

public class PurchaseHelper {

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(PurchaseResult result, Purchase info);
    }
}
