// Build-time name of Picasso's Callback: onError under its build-time name a, handed on to the real interface.
package F9;

public interface b_2 extends com.squareup.picasso.Callback {
    void a(Exception e);

    @Override
    default void onError(Exception e) { a(e); }
}
