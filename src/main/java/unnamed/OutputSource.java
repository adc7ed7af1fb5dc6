/*
 * Stand-in for the source OutputFactory builds an Output from; its origin is unknown and no member
 * is used.
 */
package unnamed;

public interface OutputSource {}
