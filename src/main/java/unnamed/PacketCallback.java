/*
 * Receives a ControlPacket together with the SourceChannel it came on in one onResult call.
 */
package unnamed;

public interface PacketCallback {
    void onResult(SourceChannel channel, ControlPacket controlPacket);
}
