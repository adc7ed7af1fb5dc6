/*
 * The owner that DelegatingConsumer hands each result to, with the payload fixed at construction.
 */
package unnamed;

public interface PacketDispatcher {
    void dispatch(Object payload, SourceChannel channel, ControlPacket controlPacket);
}
