/*
 * All ConstantKey instances are equal to each other and share one hash code, so in hash-based
 * collections any instance finds an entry stored under another.
 */
package unnamed;

import androidx.media3.common.util.Util;

public final class ConstantKey {

    static {
        Util.intToStringMaxRadix(0);
        Util.intToStringMaxRadix(1);
        Util.intToStringMaxRadix(2);
        Util.intToStringMaxRadix(3);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConstantKey)) {
            return false;
        }
        // The read of Util.SDK_INT has no effect on the result; any ConstantKey is equal.
        int ignored = Util.SDK_INT;
        return true;
    }

    @Override
    public final int hashCode() {
        // Evaluates to 16337 × 31 × 31 = 15699857 for every instance.
        return (((16337 + 0) * 31) + 0) * 31;
    }
}
