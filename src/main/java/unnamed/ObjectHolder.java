/*
 * The match result whose matcher is the regex Matcher that MatchGroupCollection reads its groups from.
 */
package unnamed;

import java.util.regex.Matcher;

public final class ObjectHolder {
    public final Matcher matcher;

    public ObjectHolder(Matcher matcher) {
        this.matcher = matcher;
    }
}
