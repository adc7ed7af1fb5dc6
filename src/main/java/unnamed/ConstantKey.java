/*
 * All ConstantKey instances are equal to each other and share one hash code, so in hash-based
 * collections any instance finds an entry stored under another.
 */
package unnamed;

public final class ConstantKey {

    static {
        Util.E(0);
        Util.E(1);
        Util.E(2);
        Util.E(3);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConstantKey)) {
            return false;
        }
        // The read of Util.a has no effect on the result; any ConstantKey is equal.
        int ignored = Util.a;
        return true;
    }

    @Override
    public final int hashCode() {
        // Evaluates to 16337 × 31 × 31 = 15699857 for every instance.
        return (((16337 + 0) * 31) + 0) * 31;
    }
}
