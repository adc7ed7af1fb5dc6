/*
 * Stand-in for the output type OutputFactory builds; its origin is unknown and no member is used.
 */
package unnamed;

public interface Output {}
