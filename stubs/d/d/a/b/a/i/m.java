// Stand-in for the Play Core task completion source.
package d.d.a.b.a.i;

public class m<T> {

    public final q<T> a = new q<>();

    public void b(T result) {
        a.f(result);
    }
}
