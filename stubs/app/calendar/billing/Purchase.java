// Stand-in for the billing library's purchase record.
package app.calendar.billing;

public class Purchase {

    public String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }
}
