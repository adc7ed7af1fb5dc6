/*
 * The repository a RepositoryBundle carries.
 */
package unnamed;

public interface ItemRepository {
}
