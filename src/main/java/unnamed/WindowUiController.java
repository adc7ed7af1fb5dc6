/*
 * Holds a window plus a controller chosen by mode: either the insets controller passed in or the
 * window's WindowInsetsController. It hides the system bars either by rewriting the decor view's
 * visibility bits or through the controller's bar behaviour. It also has static helpers: a thread
 * id getter, a SQL runner and a URL resolver. The resolver runs in three steps: parseUriBounds
 * finds scheme, path, query and fragment offsets; resolveUrl picks how much of the base to keep
 * and appends the reference; removeDotSegments collapses "." and ".." segments in place inside the
 * path range.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.room.PooledConnection;
import androidx.room.TransactorKt;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public class WindowUiController {

    // Selects the constructor branch and the branch taken by hideSystemBars().
    public final int mode;

    public final Window window;
    // Either the given controller or the window's WindowInsetsController.
    public final WindowInsetsController controller;

    /**
     * Mode 1 ignores insetsController and uses the window's own insets controller; every other
     * mode stores insetsController as the controller. Both branches keep the window, so
     * hideSystemBars can reach its decor view.
     */
    public WindowUiController(Window window, WindowInsetsController insetsController, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.controller = window.getInsetsController();
                this.window = window;
                return;
            default:
                this.window = window;
                this.controller = insetsController;
                return;
        }
    }

    public static final long currentThreadId() {
        return Thread.currentThread().getId();
    }

    /**
     * Runs sql as one SQL statement on the connection. If that reports suspension,
     * the marker is returned unchanged so the caller suspends; any other result collapses to
     * Unit.
     */
    public static final Object runSuspending(PooledConnection connection, String sql, Continuation continuation) {
        Object result = TransactorKt.execSQL(connection, sql, continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    // Returns {scheme colon index, path start, query start, fragment start or length}.
    public static int[] parseUriBounds(String input) {
        int[] ends = new int[4];
        if (TextUtils.isEmpty(input)) {
            ends[0] = -1;
            return ends;
        }
        int length = input.length();
        int fragmentIndex = input.indexOf('#');
        if (fragmentIndex != -1) {
            length = fragmentIndex;
        }
        int queryIndex = input.indexOf('?');
        // A '?' that comes after the '#' belongs to the fragment, so it does not start the query.
        if (queryIndex == -1 || queryIndex > length) {
            queryIndex = length;
        }
        int slashIndex = input.indexOf('/');
        int schemeLimit = slashIndex == -1 || slashIndex > queryIndex ? queryIndex : slashIndex;
        int schemeColon = input.indexOf(':');
        // A colon after the first slash or the query start is not a scheme colon, so "a/b:c" gives
        // -1.
        if (schemeColon > schemeLimit) {
            schemeColon = -1;
        }
        int pathStart;
        if (schemeColon + 2 < queryIndex
                && input.charAt(schemeColon + 1) == '/'
                && input.charAt(schemeColon + 2) == '/') {
            // An authority follows "//", so the path starts at the next slash.
            pathStart = input.indexOf('/', schemeColon + 3);
            if (pathStart == -1 || pathStart > queryIndex) {
                pathStart = queryIndex;
            }
        } else {
            pathStart = schemeColon + 1;
        }
        ends[0] = schemeColon;
        ends[1] = pathStart;
        ends[2] = queryIndex;
        ends[3] = length;
        return ends;
    }

    /**
     * Edits the builder in place over [offset, length) and returns the whole builder as a string;
     * one leading slash in the range is skipped. A "." segment is deleted with its slash, and ".."
     * is deleted with the segment before it, never reaching before offset. length shrinks by each
     * deletion, so text after the range is untouched. "/a/b/../c" becomes "/a/c", and "/../x"
     * becomes "/x".
     */
    public static String removeDotSegments(StringBuilder input, int offset, int length) {
        if (offset >= length) {
            return input.toString();
        }
        if (input.charAt(offset) == '/') {
            offset++;
        }
        int i = offset;
        int segmentStart = i;
        while (i <= length) {
            int nextSegmentStart;
            if (i == length) {
                nextSegmentStart = i;
            } else {
                if (input.charAt(i) != '/') {
                    i++;
                    continue;
                }
                nextSegmentStart = i + 1;
            }
            if (i == segmentStart + 1 && input.charAt(segmentStart) == '.') {
                input.delete(segmentStart, nextSegmentStart);
                length -= nextSegmentStart - segmentStart;
            } else {
                if (i == segmentStart + 2 && input.charAt(segmentStart) == '.' && input.charAt(segmentStart + 1) == '.') {
                    // Searching from segmentStart - 2 skips the slash just before "..", so this
                    // lands after the slash that opens the previous segment. A result of -1 gives
                    // 0, which the max with offset clamps.
                    i = input.lastIndexOf("/", segmentStart - 2) + 1;
                    int removeFrom = i > offset ? i : offset;
                    input.delete(removeFrom, nextSegmentStart);
                    length -= nextSegmentStart - removeFrom;
                } else {
                    i++;
                }
                segmentStart = i;
            }
            i = segmentStart;
        }
        return input.toString();
    }

    public static String resolveUrl(String baseUrl, String relativeUrl) {
        StringBuilder stringBuilder = new StringBuilder();
        if (baseUrl == null) {
            baseUrl = "";
        }
        if (relativeUrl == null) {
            relativeUrl = "";
        }

        int[] relativeBounds = parseUriBounds(relativeUrl);
        if (relativeBounds[0] != -1) {
            stringBuilder.append(relativeUrl);
            removeDotSegments(stringBuilder, relativeBounds[1], relativeBounds[2]);
            return stringBuilder.toString();
        }
        int[] baseBounds = parseUriBounds(baseUrl);
        if (relativeBounds[3] == 0) {
            return stringBuilder.append(baseUrl, 0, baseBounds[3]).append(relativeUrl).toString();
        }
        if (relativeBounds[2] == 0) {
            return stringBuilder.append(baseUrl, 0, baseBounds[2]).append(relativeUrl).toString();
        }
        int pathStart = relativeBounds[1];
        if (pathStart != 0) {
            int schemeEnd = baseBounds[0] + 1;
            stringBuilder.append(baseUrl, 0, schemeEnd).append(relativeUrl);
            return removeDotSegments(stringBuilder, relativeBounds[1] + schemeEnd, schemeEnd + relativeBounds[2]);
        }
        if (relativeUrl.charAt(pathStart) == '/') {
            stringBuilder.append(baseUrl, 0, baseBounds[1]).append(relativeUrl);
            return removeDotSegments(stringBuilder, baseBounds[1], relativeBounds[2] + baseBounds[1]);
        }
        int authorityStart = baseBounds[0] + 2;
        int basePathStart = baseBounds[1];
        if (authorityStart < basePathStart && basePathStart == baseBounds[2]) {
            stringBuilder.append(baseUrl, 0, basePathStart).append('/').append(relativeUrl);
            return removeDotSegments(stringBuilder, baseBounds[1], relativeBounds[2] + baseBounds[1] + 1);
        }
        int baseDirEnd = baseUrl.lastIndexOf('/', baseBounds[2] - 1);
        int prefixEnd;
        if (baseDirEnd == -1) {
            prefixEnd = baseBounds[1];
        } else {
            prefixEnd = baseDirEnd + 1;
        }
        stringBuilder.append(baseUrl, 0, prefixEnd).append(relativeUrl);
        return removeDotSegments(stringBuilder, baseBounds[1], prefixEnd + relativeBounds[2]);
    }

    public static Uri resolveUri(String baseUri, String referenceUri) {
        return Uri.parse(resolveUrl(baseUri, referenceUri));
    }

    /**
     * Mode 0, and a non-null window in any other mode, both tag the decor view, clear the
     * SYSTEM_UI_FLAG_IMMERSIVE visibility bit and set the SYSTEM_UI_FLAG_IMMERSIVE_STICKY bit. Only
     * a null window in a non-zero mode reaches the insets controller, which shows the bars only
     * transiently, on a swipe.
     */
    public void hideSystemBars() {
        switch (this.mode) {
            case 0:
                this.window.getDecorView().setTag(356039078, WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                View decorView = this.window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE);
                addSystemUiFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                return;

            default:
                if (this.window != null) {
                    this.window.getDecorView().setTag(356039078, WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    View decorView2 = this.window.getDecorView();
                    decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE);
                    View decorView3 = this.window.getDecorView();
                    decorView3.setSystemUiVisibility(decorView3.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                } else {
                    this.controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    return;
                }
        }
    }

    /**
     * ORs the given flags into the decor view's current visibility, so bits already set stay set.
     */
    public void addSystemUiFlags(int flags) {
        View decorView = this.window.getDecorView();
        decorView.setSystemUiVisibility(flags | decorView.getSystemUiVisibility());
    }
}
