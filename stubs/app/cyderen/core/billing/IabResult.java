// Stand-in for the in-app billing result: a response code and a message.
package app.cyderen.core.billing;

public class IabResult {

    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
