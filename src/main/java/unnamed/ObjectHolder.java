/*
 * The match result whose value is the regex Matcher that MatchGroupCollection reads its groups from.
 */
package unnamed;

public final class ObjectHolder {
    public final Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }
}
