// Stand-in for the collections library's one-method function interface.
package d.d.b.a;

public interface a {
    Object a(Object input);
}
