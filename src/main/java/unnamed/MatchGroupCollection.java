/*
 * Presents the groups of the regex Matcher stored in the holder's matcher as a collection of
 * MatchGroup, where index 0 is the whole match. get builds each group from the matcher's start and
 * end, and the size comes from groupCount. Iteration maps indices 0 through size - 1 through
 * get, so the matcher must already have matched.
 */
package unnamed;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;

import kotlin.collections.AbstractCollection;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchGroup;

public final class MatchGroupCollection extends AbstractCollection {

    public final ObjectHolder matchResult;

    public MatchGroupCollection(ObjectHolder matchResult) {
        this.matchResult = matchResult;
    }

    public final MatchGroup get(int i) {
        Matcher matcher = matchResult.matcher;

        IntRange range = RangesKt.until(matcher.start(i), matcher.end(i));

        // A group that did not take part in the match has a negative start.
        if (range.getFirst() >= 0) {
            return new MatchGroup(Objects.requireNonNull(matcher.group(i)), range);
        }
        return null;
    }

    /**
     * Always at least 1 because group 0 counts, which is why isEmpty returns false.
     */
    @Override
    public final int getSize() {
        return matchResult.matcher.groupCount() + 1;
    }

    @Override
    public final boolean contains(Object element) {
        // Null goes on to the base lookup; any other object that is not a MatchGroup is rejected
        // at once.
        if (element != null && !(element instanceof MatchGroup)) {
            return false;
        }

        return super.contains(element);
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final Iterator iterator() {
        IntRange range = new IntRange(0, getSize() - 1);

        return SequencesKt.map(CollectionsKt.asSequence(range), this::get).iterator();
    }
}
