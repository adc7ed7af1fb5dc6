/*
 * Receives a Payload together with its Status in one onResult call.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(Payload payload, Status status);
}
