/*
 * The entry MapIterator returns for a slot of an ArrayBackedMap; setting its value writes through.
 */
package unnamed;

import java.util.AbstractMap;

public final class ArrayBackedMapEntry extends AbstractMap.SimpleEntry<Object, Object> {
    private final ArrayBackedMap map;

    public ArrayBackedMapEntry(ArrayBackedMap map, int slot) {
        super(map.keysArray()[slot], map.valuesArray()[slot]);
        this.map = map;
    }

    @Override
    public Object setValue(Object value) {
        super.setValue(value);
        return map.put(getKey(), value);
    }
}
