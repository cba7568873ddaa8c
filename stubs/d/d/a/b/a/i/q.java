// Stand-in for the Play Core task: completes once with a result.
package d.d.a.b.a.i;

public class q<T> {

    private boolean complete;
    private T result;

    public synchronized boolean e() {
        return complete;
    }

    public synchronized Object d() {
        return result;
    }

    synchronized void f(T result) {
        this.result = result;
        complete = true;
    }
}
