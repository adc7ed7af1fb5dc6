/*
 * Tests small collection and concurrency helpers: an iterator over ArrayBackedMap, a list of regex
 * match groups, a self-growing array, the IO dispatcher, an executor holder, a key type whose
 * instances are all equal, an observable that refuses duplicate observers and a consumer that
 * forwards results with a fixed payload. Each test builds its own objects and checks results,
 * order and the exceptions thrown on misuse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.ranges.IntRange;
import kotlin.text.MatchGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionCopiesTest {

  /**
   * Reads the iterator to its end, collecting keys or values depending on the mode it was built
   * with.
   */
  static List<Object> drain(MapIterator it) {
    List<Object> out = new ArrayList<>();
    while (it.hasNext()) out.add(it.next());
    return out;
  }

  @Test
  public void mapIteratorWalksInOrderRemovesAndFailsFast() {
    ArrayBackedMap map = new ArrayBackedMap();
    map.put("a", 1);
    map.put("b", 2);
    map.put("c", 3);
    // Mode 0 yields keys and mode 2 yields values, both in insertion order.
    assertEquals(Arrays.asList("a", "b", "c"), drain(new MapIterator(map, 0)));
    assertEquals(Arrays.asList(1, 2, 3), drain(new MapIterator(map, 2)));
    assertEquals(Map.of("a", 1, "b", 2, "c", 3), new HashMap<>(map));

    MapIterator keys = new MapIterator(map, 0);
    assertEquals("a", keys.next());
    // After a is removed the next call returns c before b, so the last entry takes the removed
    // slot; a second remove without a next call is refused with the message shown.
    keys.remove();
    IllegalStateException again = assertThrows(IllegalStateException.class, keys::remove);
    assertEquals("no calls to next() since the last call to remove()", again.getMessage());
    assertEquals("c", keys.next());
    assertEquals("b", keys.next());
    assertThrows(NoSuchElementException.class, keys::next);
    assertEquals(Map.of("b", 2, "c", 3), new HashMap<>(map));

    MapIterator values = new MapIterator(map, 2);
    // Putting a key after the iterator was built makes its next call fail fast; an iterator over
    // an empty map has nothing to give.
    map.put("d", 4);
    assertThrows(ConcurrentModificationException.class, values::next);
    assertFalse(new MapIterator(new ArrayBackedMap(), 1).hasNext());
  }

  @Test
  public void matchGroupsHoldTheWholeMatchFirstAndNullForUnmatchedGroups() {
    // On zab the whole match ab spans indices 1 to 2 inclusive; there are 4 groups, and group 2
    // did not take part, so it is null.
    Matcher matcher = Pattern.compile("(a)(x)?(b)").matcher("zab");
    assertTrue(matcher.find());
    MatchGroupCollection groups = new MatchGroupCollection(new ObjectHolder(matcher));
    assertEquals(4, groups.size());
    assertEquals(new MatchGroup("ab", new IntRange(1, 2)), groups.get(0));
    assertNull(groups.get(2));
    assertEquals(new MatchGroup("b", new IntRange(2, 2)), groups.get(3));
    // contains(null) is true because of the unmatched group, while the plain string ab is not
    // found because the elements are MatchGroup objects.
    assertTrue(groups.contains(null));
    assertFalse(groups.contains("ab"));
    assertFalse(groups.isEmpty());
    List<Object> all = new ArrayList<>();
    groups.iterator().forEachRemaining(all::add);
    assertEquals(Arrays.asList(groups.get(0), groups.get(1), null, groups.get(3)), all);
  }

  @Test
  public void growableArrayGrowsOnDemand() {
    Object worker = new Object();
    // Capacity 2 with index 5 grows straight to 6, index plus one, because doubling to 4 is not
    // enough; capacity 4 with index 4 doubles to 8. Reading past the size gives null.
    GrowableArray small = new GrowableArray(2);
    small.set(1, "kept");
    small.set(5, worker);
    assertEquals(6, small.size());
    assertSame(worker, small.get(5));
    assertEquals("kept", small.get(1));
    assertNull(small.get(10));
    GrowableArray doubled = new GrowableArray(4);
    doubled.set(4, worker);
    assertEquals(8, doubled.size());
  }

  @Test
  public void ioDispatcherAndExecutorHolderRunSubmittedWork() throws Exception {
    CompletableFuture<String> thread = new CompletableFuture<>();
    // The task runs on a DefaultDispatcher-worker thread, and closing the shared dispatcher is
    // refused with the message shown.
    IoDispatcher.INSTANCE.execute(() -> thread.complete(Thread.currentThread().getName()));
    assertTrue(thread.get(5, TimeUnit.SECONDS).startsWith("DefaultDispatcher-worker-"));
    assertEquals("Dispatchers.IO", IoDispatcher.INSTANCE.toString());
    IllegalStateException closed = assertThrows(IllegalStateException.class, IoDispatcher.INSTANCE::close);
    assertEquals("Cannot be invoked on Dispatchers.IO", closed.getMessage());

    assertEquals(42, (int) new ExecutorHolder().executor.submit(() -> 42).get(5, TimeUnit.SECONDS));
  }

  @Test
  public void constantKeysAreAllEqualAndObservablesRefuseASecondRegistration() {
    Map<Object, String> map = new HashMap<>();
    // Any two keys are equal and share the fixed hash 15699857, so a fresh key finds the entry
    // stored under another; a key never equals a plain Object.
    map.put(new ConstantKey(), "one");
    assertEquals("one", map.get(new ConstantKey()));
    assertEquals(15699857, new ConstantKey().hashCode());
    assertNotEquals(new ConstantKey(), new Object());

    // Registering the same observer a second time throws IllegalStateException.
    ChangeObservable observable = new ChangeObservable();
    Object observer = new Object();
    observable.registerObserver(observer);
    assertThrows(IllegalStateException.class, () -> observable.registerObserver(observer));
  }

  @Test
  public void delegatingConsumerHandsEachResultWithItsPayloadToItsOwner() {
    List<Object> calls = new ArrayList<>();
    SourceChannel channel = new SourceChannel() {};
    ControlPacket packet = new ControlPacket() {};
    // The lambda receives the fixed payload first, then the channel and the packet given to
    // onResult.
    PacketCallback callback = new DelegatingConsumer((payload, c, p) -> calls.addAll(Arrays.asList(payload, c, p)), "payload");
    callback.onResult(channel, packet);
    assertEquals(Arrays.asList("payload", channel, packet), calls);
  }
}
