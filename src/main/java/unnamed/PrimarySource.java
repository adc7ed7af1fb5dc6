/*
 * The first source a SourceBundle carries.
 */
package unnamed;

public interface PrimarySource {
}
