/*
 * Reflection helper whose behaviour is chosen by variant. Variant 1 names parameters from
 * reflection metadata, and variant 0 refuses default-method calls below API 26. Every other case
 * falls back to ReflectionSupport or InvocationHandler.invokeDefault.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public final class PlatformHandler extends ReflectionSupport {
    public final int variant;

    public PlatformHandler(int variant) {
        this.variant = variant;
    }

    @Override
    public String describeParameter(Method method, int index) {
        switch (this.variant) {
            case 1 -> {
                Parameter parameter = method.getParameters()[index];
                // Names exist only when the class keeps parameter metadata; otherwise the
                // superclass wording is used. Example: a parameter named query gives "parameter
                // 'query'".
                if (parameter.isNamePresent()) {
                    return "parameter '" + parameter.getName() + '\'';
                }
                return super.describeParameter(method, index);
            }
            default -> {
                return super.describeParameter(method, index);
            }
        }
    }

    @Override
    public final Object invokeDefault(Object target, Method method, Object[] args) throws Throwable {
        switch (this.variant) {
            case 0 -> {
                // API 24 and 25 throw for variant 0; every other variant calls the default method
                // without a version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return InvocationHandler.invokeDefault(target, method, args);
                }
                throw new UnsupportedOperationException("Calling default methods on API 24 and 25 is not supported");
            }
            default -> {
                return InvocationHandler.invokeDefault(target, method, args);
            }
        }
    }

    @Override
    public final boolean isDefault(Method method) {
        switch (this.variant) {
            case 0 -> {
                return method.isDefault();
            }
            default -> {
                return method.isDefault();
            }
        }
    }
}
