// Stand-in for the billing library's purchase result: a response code and a message.
package app.calendar.billing;

public class PurchaseResult {

    public int response;
    public String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    @Override
    public String toString() {
        return "PurchaseResult: " + message + " (response: " + response + ")";
    }
}
