/*
 * Throw helpers: each one raises the named unchecked exception, with the given message if it
 * takes one, and never returns normally.
 */
package unnamed;

public final class Failures {
    private Failures() {
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void noSuchElement() {
        throw new java.util.NoSuchElementException();
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
