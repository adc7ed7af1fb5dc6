/*
 * Stand-in for the listener type UpdateListener stores; its origin is unknown and no member is
 * used.
 */
package unnamed;

public interface UpdateSource {}
