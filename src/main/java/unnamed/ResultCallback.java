/*
 * Callback with a readiness signal and a typed event carrying an arbitrary object.
 */
package unnamed;

public interface ResultCallback {
    void onReady();

    void onEvent(int typ, Object obj);
}
