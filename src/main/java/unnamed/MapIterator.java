/*
 * Fail-fast iterator over an ArrayBackedMap that walks slot indexes and returns keys, entries or
 * values depending on kind. An index of -1 means it is exhausted.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public final class MapIterator implements Iterator {
  public final int kind;
  public final ArrayBackedMap owner;
  public final ArrayBackedMap iteratedMap;
  public int expectedModCount;
  public int index;
  public int lastReturned;

  public MapIterator(ArrayBackedMap map, int kind) {
    this.kind = kind;
    this.owner = map;
    this.iteratedMap = map;
    this.expectedModCount = map.modCount;
    // An empty map starts exhausted, so hasNext is false from the start.
    this.index = map.isEmpty() ? -1 : 0;
    this.lastReturned = -1;
  }

  @Override
  public final boolean hasNext() {
    return this.index >= 0;
  }

  @Override
  public final Object next() {
    ArrayBackedMap map = this.iteratedMap;
    if (map.modCount != this.expectedModCount) {
      throw new ConcurrentModificationException();
    }
    if (hasNext()) {
      int i = this.index;
      this.lastReturned = i;
      Object element;
      // 0 iterates keys, 1 entries, anything else values.
      switch (this.kind) {
        case 0:
          element = map.keysArray()[i];
          break;
        case 1:
          element = new ArrayBackedMapEntry(map, i);
          break;
        default:
          element = map.valuesArray()[i];
          break;
      }
      int next = this.index + 1;
      // The index becomes -1 once it passes the last slot.
      this.index = next < map.length ? next : -1;
      return element;
    }
    Failures.noSuchElement();
    return null;
  }

  @Override
  public final void remove() {
    ArrayBackedMap map = this.iteratedMap;
    if (map.modCount != this.expectedModCount) {
      throw new ConcurrentModificationException();
    }
    if (!(this.lastReturned >= 0)) {
      Failures.illegalState("no calls to next() since the last call to remove()");
      return;
    }
    // The iterator expects the map's remove to advance modCount by exactly 32; if it changes by
    // any other amount, the next call throws ConcurrentModificationException.
    this.expectedModCount += 32;
    map.remove(map.keysArray()[this.lastReturned]);
    // The index moves back to the removed slot, so the next call reads that slot again. After the
    // last element is removed, the index goes from -1 to -2, and hasNext stays false.
    this.index--;
    // Clearing lastReturned makes a second remove without a call to next in between fail.
    this.lastReturned = -1;
  }
}
