/*
 * Immutable holder that groups a SourceChannel, an ItemRepository and a RepositoryPolicy so they
 * can be passed around as one value.
 */
package unnamed;

public final class RepositoryBundle {

  public final SourceChannel source;
  public final ItemRepository repository;
  public final RepositoryPolicy policy;

  public RepositoryBundle(SourceChannel source, ItemRepository repository, RepositoryPolicy policy) {
    this.source = source;
    this.repository = repository;
    this.policy = policy;
  }
}
