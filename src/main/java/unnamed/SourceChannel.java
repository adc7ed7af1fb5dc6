/*
 * The channel a ControlPacket arrives on.
 */
package unnamed;

public interface SourceChannel {
}
