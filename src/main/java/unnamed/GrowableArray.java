/*
 * Index-addressed slots for pool workers that grow on demand. The backing array is swapped through
 * a volatile field, so readers see either the old array or the grown one.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class GrowableArray {
    private volatile AtomicReferenceArray<Object> array;

    public GrowableArray(int capacity) {
        this.array = new AtomicReferenceArray<>(capacity);
    }

    public final int size() {
        // This is the slot capacity, not the number of filled slots.
        return this.array.length();
    }

    public final Object get(int index) {
        AtomicReferenceArray<Object> current = this.array;
        // An index past the end reads as null instead of throwing.
        return index < current.length() ? current.get(index) : null;
    }

    public final void set(int index, Object worker) {
        AtomicReferenceArray<Object> current = this.array;
        int length = current.length();
        if (index >= length) {
            // Grow to the larger of double the length or just enough for the index
            AtomicReferenceArray<Object> grown = new AtomicReferenceArray<>(index + 1 < length * 2 ? length * 2 : index + 1);
            for (int i = 0; i < length; i++) {
                grown.set(i, current.get(i));
            }
            grown.set(index, worker);
            // The new array is published only after the old slots and the new worker are copied
            // in.
            this.array = grown;
            return;
        }
        current.set(index, worker);
    }
}
