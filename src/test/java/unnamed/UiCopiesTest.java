/*
 * Robolectric tests fix the behaviour of several UI helpers. They cover an observer registry that
 * calls lifecycle methods through reflection, and a layout listener that either moves a settings
 * popup or recomputes a compact flag. They also cover an insets builder, a controller that hides
 * system bars through view flags or an insets controller, URL resolution, and a handler that names
 * parameters and calls interface default methods depending on the API level. Each test builds the
 * real objects and drives them with direct calls, idling the main looper wherever work may be
 * posted before results are read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UiCopiesTest {

  /**
   * Records each reflective call by name, so a test can check which methods ran, in what order and
   * with which event; broken throws to show how a failing observer is reported.
   */
  public static class Watcher {
    final List<String> calls = new ArrayList<>();
    void started() { calls.add("started"); }
    void any(LifecycleOwner owner, Lifecycle.Event event) { calls.add("any " + event); }
    void broken() { throw new IllegalArgumentException("broken"); }
  }

  @Test
  public void observerRegistryCallsEachEventsMethodsWithTheArgumentsOfTheirKind() throws Exception {
    // The LinkedHashMap keeps insertion order, so started is registered before any for ON_START;
    // here the first number passed to ObserverMethod equals the method's parameter count, 0 for
    // none and 2 for owner and event.
    LinkedHashMap<ObserverMethod, Lifecycle.Event> byMethod = new LinkedHashMap<>();
    byMethod.put(new ObserverMethod(0, Watcher.class.getDeclaredMethod("started")), Lifecycle.Event.ON_START);
    byMethod.put(new ObserverMethod(2, Watcher.class.getDeclaredMethod("any", LifecycleOwner.class, Lifecycle.Event.class)), Lifecycle.Event.ON_START);
    byMethod.put(new ObserverMethod(0, Watcher.class.getDeclaredMethod("broken")), Lifecycle.Event.ON_STOP);
    ObserverRegistry registry = new ObserverRegistry(byMethod);
    Watcher watcher = new Watcher();
    LifecycleOwner owner = () -> null;
    ObserverRegistry.dispatchEvent((List) registry.methodsByEvent.get(Lifecycle.Event.ON_START), owner, Lifecycle.Event.ON_START, watcher);
    // Although started was registered first, any runs first and gets the event, so the call order
    // is not the insertion order.
    assertEquals(Arrays.asList("any ON_START", "started"), watcher.calls);
    RuntimeException failed = assertThrows(RuntimeException.class, () -> ObserverRegistry.dispatchEvent(
        (List) registry.methodsByEvent.get(Lifecycle.Event.ON_STOP), owner, Lifecycle.Event.ON_STOP, watcher));
    // The registry wraps the failure in its own RuntimeException, and the cause's message shows
    // that the cause is the observer's own exception, not a reflection wrapper.
    assertEquals("Failed to call observer method", failed.getMessage());
    assertEquals("broken", failed.getCause().getMessage());
  }

  @Test
  public void layoutChangesMoveThePopupOrRecomputeTheCompactFlag() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<Integer> updates = new ArrayList<>();
    View settings = new View(activity);
    settings.setMinimumWidth(300);
    settings.setMinimumHeight(200);
    // The popup is never really shown: isShowing reads a flag the test sets, and update records x,
    // y, width and height instead of moving anything.
    var popup = new PopupWindow(settings) {
      boolean shown;
      @Override public boolean isShowing() { return shown; }
      @Override public void update(View anchor, int x, int y, int width, int height) { updates.addAll(Arrays.asList(x, y, width, height)); }
    };
    SettingsPopupHost controls = new SettingsPopupHost(activity, popup, 16);
    controls.layout(0, 0, 1000, 600);
    LayoutChangeListener popupListener = new LayoutChangeListener(0, controls);
    // Layout-change arguments are the new left, top, right and bottom, then the old four; here the
    // width grows from 800 to 1000 while the popup is hidden, which must not move it.
    popupListener.onLayoutChange(controls, 0, 0, 1000, 600, 0, 0, 800, 600);
    popup.shown = true;
    // Now it is showing, but the old and new bounds are equal, so again nothing is updated.
    popupListener.onLayoutChange(controls, 0, 0, 1000, 600, 0, 0, 1000, 600);
    assertTrue(updates.isEmpty());
    popupListener.onLayoutChange(controls, 0, 0, 1000, 600, 0, 0, 800, 600);
    // With 300 by 200 content and a margin of 16, the expected x is 1000 − 300 − 16 = 684 and y is
    // −(200 + 16) = −216; −1 for width and height tells PopupWindow.update to keep the current
    // size.
    assertEquals(Arrays.asList(684, -216, -1, -1), updates);

    FrameLayout root = new FrameLayout(activity);
    View content = new View(activity), bar = new View(activity), time = new View(activity), overflow = new View(activity);
    for (View v : new View[] {content, bar, time, overflow}) root.addView(v);
    activity.setContentView(root);
    // Idling lets the activity finish attaching the new content view before its children are laid
    // out by hand.
    shadowOf(Looper.getMainLooper()).idle();
    ControlLayoutManager manager = new ControlLayoutManager(root, content, bar, time, overflow);
    manager.compact = true;
    root.layout(0, 0, 1200, 700);
    content.layout(0, 0, 900, 500);
    bar.layout(0, 0, 1200, 80);
    time.layout(0, 0, 200, 40);
    LayoutChangeListener layoutListener = new LayoutChangeListener(1, manager);
    // Mode 1 sends the change to the layout manager; the root widened from 1000 to 1200, and the
    // idle below runs anything the listener queued on the main looper before the flag is read.
    layoutListener.onLayoutChange(root, 0, 0, 1200, 700, 0, 0, 1000, 700);
    shadowOf(Looper.getMainLooper()).idle();
    // At the full 1200 by 700 size the manager leaves compact mode, shows the bar and hides the
    // overflow view.
    assertFalse(manager.compact);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(View.GONE, overflow.getVisibility());
    // The children are laid out again at their earlier bounds, because laying out the root by hand
    // does not lay out its children.
    root.layout(0, 0, 1200, 640);
    content.layout(0, 0, 900, 500);
    bar.layout(0, 0, 1200, 80);
    layoutListener.onLayoutChange(root, 0, 0, 1200, 640, 0, 0, 1200, 700);
    shadowOf(Looper.getMainLooper()).idle();
    // Only the height changed, from 700 to 640, and that alone turns compact mode back on and
    // hides the bar.
    assertTrue(manager.compact);
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void windowInsetsBuilderKeepsTheInsetsItWasGiven() {
    WindowInsets.Builder builder = FontWindowBuilders.newWindowInsetsBuilder();
    FontWindowBuilders.setSystemWindowInsetsCompat(builder, Insets.of(1, 2, 3, 4));
    assertEquals(Insets.of(1, 2, 3, 4), builder.build().getSystemWindowInsets());
  }

  @Test
  public void windowUiControllerHidesTheBarsInBothModes() {
    Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
    View decor = window.getDecorView();
    // The starting flags let the expected value show that the window path replaces one bit and
    // keeps the other.
    decor.setSystemUiVisibility(0x800 | 0x4);
    new WindowUiController(window, null, 0).hideSystemBars();
    assertEquals(0x1000 | 0x4, decor.getSystemUiVisibility());
    // The window path also stores 2 under this view tag.
    assertEquals(2, decor.getTag(356039078));

    WindowInsetsController insets = window.getInsetsController();
    // With an insets controller and no window, the controller is kept as given and used instead of
    // the view flags.
    WindowUiController viaController = new WindowUiController(null, insets, 2);
    assertSame(insets, viaController.controller);
    viaController.hideSystemBars();
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
  }

  @Test
  public void resolvesRelativeUrlsAgainstABase() {
    String base = "http://a/b/c/d;p?q";
    // Each row is base, reference and expected result. The rows cover climbing with .., query-only
    // and fragment-only references that keep the base path, a network-path reference that replaces
    // the authority, and dot segments inside an absolute URL. They also cover an empty base path,
    // a sibling playlist segment and a .. that cannot climb above the root.
    String[][] cases = {
      {base, "../g", "http://a/b/g"},
      {base, "g?y", "http://a/b/c/g?y"},
      {base, "?y", "http://a/b/c/d;p?y"},
      {base, "#s", "http://a/b/c/d;p?q#s"},
      {base, "//g", "http://g"},
      {base, "./g/.", "http://a/b/c/g/"},
      {base, "https://x/./y/../z", "https://x/z"},
      {"http://h", "x", "http://h/x"},
      {"http://h/live/index.m3u8", "seg/1.ts", "http://h/live/seg/1.ts"},
      {"http://h/a/b", "/../x", "http://h/x"},
    };
    // The reference is the assertion message, so a failure names its case.
    for (String[] c : cases) assertEquals(c[1], c[2], WindowUiController.resolveUrl(c[0], c[1]));
    assertEquals("h", WindowUiController.resolveUri("http://h/a", "b").getHost());
  }

  public interface Greeter {
    default String hi(String name) { return "hi " + name; }
  }

  @Test
  public void platformHandlerNamesParametersAndCallsDefaultMethodsFromApi26() throws Throwable {
    Method hi = Greeter.class.getMethod("hi", String.class);
    PlatformHandler java8 = new PlatformHandler(1), android = new PlatformHandler(0);
    // Handler 1 reports the declared parameter name; handler 0 reports only the 1-based position.
    assertEquals("parameter 'name'", java8.describeParameter(hi, 0));
    assertEquals("parameter #1", android.describeParameter(hi, 0));
    assertTrue(android.isDefault(hi));
    // The proxy sends every call to invokeDefault, which must run the interface's own default
    // body.
    Greeter greeter = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class<?>[] {Greeter.class},
        (proxy, method, args) -> android.invokeDefault(proxy, method, args));
    assertEquals("hi x", greeter.hi("x"));
    int sdk = Build.VERSION.SDK_INT;
    // Lowering SDK_INT below 26 makes handler 0 refuse default calls while handler 1 still makes
    // them; the finally block restores the real value so later tests are not affected.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    try {
      assertThrows(UnsupportedOperationException.class, () -> greeter.hi("x"));
      assertEquals("hi x", java8.invokeDefault(greeter, hi, new Object[] {"x"}));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
