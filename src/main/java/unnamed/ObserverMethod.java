/*
 * A lifecycle observer method with its call type: 0 takes no arguments, 1 the owner, 2 the owner
 * and the event.
 */
package unnamed;

import java.lang.reflect.Method;

public final class ObserverMethod {
    public final int callType;
    public final Method method;

    public ObserverMethod(int callType, Method method) {
        this.callType = callType;
        this.method = method;
        method.setAccessible(true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObserverMethod && callType == ((ObserverMethod) o).callType
                && method.getName().equals(((ObserverMethod) o).method.getName());
    }

    @Override
    public int hashCode() {
        return 31 * callType + method.getName().hashCode();
    }
}
