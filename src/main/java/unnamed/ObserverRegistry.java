/*
 * Turns a map from observer method to lifecycle event into lists of methods grouped by event.
 * dispatchEvent then calls one event's methods on a target through reflection.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class ObserverRegistry {
  public final HashMap eventsByMethod;
  public final HashMap methodsByEvent;

  public ObserverRegistry(HashMap eventsByMethod) {
    this.eventsByMethod = eventsByMethod;
    this.methodsByEvent = new HashMap();
    // When several methods map to the same event, they are added to one list, in the map's
    // iteration order.
    for (Map.Entry entry : (Set<Map.Entry>) eventsByMethod.entrySet()) {
      Lifecycle.Event event = (Lifecycle.Event) entry.getValue();
      List<ObserverMethod> list = (List) this.methodsByEvent.get(event);
      if (list == null) {
        list = new ArrayList<>();
        this.methodsByEvent.put(event, list);
      }
      list.add((ObserverMethod) entry.getKey());
    }
  }

  public static void dispatchEvent(
      List<ObserverMethod> handlers, LifecycleOwner source, Lifecycle.Event event, Object target) {
    Method method;
    if (handlers != null) {
      // The methods are called from the end of the list back to the start.
      for (int i = handlers.size() - 1; i >= 0; i--) {
        ObserverMethod listenerMethod = handlers.get(i);
        method = listenerMethod.method;
        try {
          // The call type tells how many arguments the observer method takes.
          int callType = listenerMethod.callType;
          if (callType != 0) {
            if (callType != 1) {
              if (callType == 2) {
                method.invoke(target, source, event);
              }
            } else {
              method.invoke(target, source);
            }
          } else {
            // A null argument array calls the method with no arguments. Type 1 passes only the
            // source, type 2 passes the source and the event, and any other type is skipped.
            method.invoke(target, null);
          }
        } catch (InvocationTargetException e) {
          // The cause is unwrapped, so the wrapping RuntimeException carries the observer's own
          // exception.
          throw new RuntimeException("Failed to call observer method", e.getCause());
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
