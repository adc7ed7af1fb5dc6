/*
 * The policy a RepositoryBundle carries for its repository.
 */
package unnamed;

public interface RepositoryPolicy {
}
