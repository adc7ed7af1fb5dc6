/*
 * Routes a three-argument callback to one of four actions picked by kind: handing a throwable
 * to a Function1, reporting three integer counts as progress, unlocking a Mutex, or disposing a
 * DisposableHandle. Each branch casts target to the type it expects, and every call returns
 * Unit.INSTANCE.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.sync.Mutex;

public final class SuspendDispatcher implements Function3<Object, Object, Object, Unit> {
    public final int kind;
    public final Object target;

    /**
     * Fixes kind at 2, so dispatch always takes the Mutex-unlock branch for this mutex.
     */
    public SuspendDispatcher(Mutex mutex, Object owner) {
        this.kind = 2;
        this.target = mutex;
    }

    public SuspendDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Unit invoke(Object first, Object second, Object third) {
        switch (kind) {
            case 0:
                ((Function1) target).invoke((Throwable) first);
                break;
            case 1:
                ProgressListener listener = (ProgressListener) target;
                int liveCount = ((Integer) first).intValue();
                int movieCount = ((Integer) second).intValue();
                int seriesCount = ((Integer) third).intValue();
                if (listener != null) {
                    // Reports step 25 with the sum of the three counts in the message; counts 3, 4
                    // and 5 show 12.
                    listener.onProgress(25, "جاري فهرسة القائمة (" + (liveCount + movieCount + seriesCount) + " عنصر)…", liveCount, movieCount, seriesCount);
                }
                break;
            case 2:
                Mutex mutex = (Mutex) target;
                mutex.unlock(null);
                break;
            default:
                ((DisposableHandle) target).dispose();
                break;
        }
        return Unit.INSTANCE;
    }
}
