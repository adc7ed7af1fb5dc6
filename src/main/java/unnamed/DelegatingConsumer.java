/*
 * Callback that forwards each result it receives, together with the payload fixed at construction,
 * to the owner's dispatch method.
 */
package unnamed;

public final class DelegatingConsumer implements PacketCallback {

    public final PacketDispatcher owner;
    public final Object payload;

    public DelegatingConsumer(PacketDispatcher owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onResult(SourceChannel channel, ControlPacket controlPacket) {
        owner.dispatch(payload, channel, controlPacket);
    }
}
