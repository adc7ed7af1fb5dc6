/*
 * A control message handed to a ResultCallback2.
 */
package unnamed;

public interface ControlPacket {
}
