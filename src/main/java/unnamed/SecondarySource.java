/*
 * The second source a SourceBundle carries.
 */
package unnamed;

public interface SecondarySource {
}
