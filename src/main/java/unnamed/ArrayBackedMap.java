/*
 * A map that keeps its entries in two arrays in insertion order, with a hash index from key to
 * slot; MapIterator walks the slots. A removal moves the last entry into the gap, and each change
 * of the key set adds 32 to modCount.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class ArrayBackedMap extends AbstractMap<Object, Object> {
    private final HashMap<Object, Integer> slots = new HashMap<>();
    private Object[] keys = new Object[8];
    private Object[] values = new Object[8];
    public int length;
    public int modCount;

    public Object[] keysArray() {
        return keys;
    }

    public Object[] valuesArray() {
        return values;
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public boolean containsKey(Object key) {
        return slots.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        Integer slot = slots.get(key);
        return slot == null ? null : values[slot];
    }

    @Override
    public Object put(Object key, Object value) {
        Integer slot = slots.get(key);
        if (slot != null) {
            Object old = values[slot];
            values[slot] = value;
            return old;
        }
        if (length == keys.length) {
            keys = Arrays.copyOf(keys, length * 2);
            values = Arrays.copyOf(values, length * 2);
        }
        keys[length] = key;
        values[length] = value;
        slots.put(key, length++);
        modCount += 32;
        return null;
    }

    @Override
    public Object remove(Object key) {
        Integer slot = slots.remove(key);
        if (slot == null) {
            return null;
        }
        Object old = values[slot];
        int last = --length;
        if (slot != last) {
            keys[slot] = keys[last];
            values[slot] = values[last];
            slots.put(keys[slot], slot);
        }
        keys[last] = null;
        values[last] = null;
        modCount += 32;
        return old;
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return new AbstractSet<Entry<Object, Object>>() {
            @Override
            public Iterator<Entry<Object, Object>> iterator() {
                return new MapIterator(ArrayBackedMap.this, 1);
            }

            @Override
            public int size() {
                return length;
            }
        };
    }
}
