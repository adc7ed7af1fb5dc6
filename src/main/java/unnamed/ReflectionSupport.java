/*
 * The reflection answers for a platform without parameter names or default methods; PlatformHandler
 * overrides them where its platform has them.
 */
package unnamed;

import java.lang.reflect.Method;

public class ReflectionSupport {
    public ReflectionSupport() {
    }

    public String describeParameter(Method method, int index) {
        return "parameter #" + (index + 1);
    }

    public Object invokeDefault(Object target, Method method, Object[] args) throws Throwable {
        throw new AssertionError();
    }

    public boolean isDefault(Method method) {
        return false;
    }
}
