/*
 * A control message handed to a PacketCallback.
 */
package unnamed;

public interface ControlPacket {
}
