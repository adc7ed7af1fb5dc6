/*
 * Routes a three-argument callback to one of four actions picked by classId: handing a throwable
 * to an ErrorHandler, reporting three integer counts as progress, clearing and signalling an sg0
 * job, or disposing a Disposable. Each branch casts target to the type it expects, and every call
 * returns UnitValue.INSTANCE.
 */
package unnamed;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.sync.Mutex;

public final class SuspendDispatcher implements Function3<Object, Object, Object, Unit> {
    public final int classId;
    public final Object target;

    /**
     * Fixes classId at 2, so dispatch always takes the sg0 branch for this job.
     */
    public SuspendDispatcher(Mutex job, Object owner) {
        this.classId = 2;
        this.target = job;
    }

    public SuspendDispatcher(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public final Unit invoke(Object serializable, Object obj, Object obj2) {
        int i = this.classId;
        Unit unitValue = Unit.INSTANCE;
        Object obj3 = this.target;
        switch (i) {
            case 0:
                ((Function1) obj3).invoke((Throwable) serializable);
                break;
            case 1:
                ProgressListener progressReporter = (ProgressListener) obj3;
                int intValue = ((Integer) serializable).intValue();
                int intValue2 = ((Integer) obj).intValue();
                int intValue3 = ((Integer) obj2).intValue();
                if (progressReporter != null) {
                    // Reports step 25 with the sum of the three counts in the message; counts 3, 4
                    // and 5 show 12.
                    progressReporter.onProgress(25, "جاري فهرسة القائمة (" + (intValue + intValue2 + intValue3) + " عنصر)…", intValue, intValue2, intValue3);
                }
                break;
            case 2:
                Mutex job = (Mutex) obj3;
                Throwable th = (Throwable) serializable;
                job.unlock(null);
                break;
            default:
                ((DisposableHandle) obj3).dispose();
                break;
        }
        return unitValue;
    }
}
