/*
 * Immutable holder that stores a PrimarySource, a SecondarySource and an int limit, and has no
 * behaviour of its own.
 */
package unnamed;

public final class SourceBundle {

  public final PrimarySource left;
  public final SecondarySource right;
  public final int limit;

  public SourceBundle(PrimarySource left, SecondarySource right, int limit) {
    this.left = left;
    this.right = right;
    this.limit = limit;
  }
}
