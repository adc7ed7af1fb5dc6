/*
 * Routes a three-argument callback to one of four actions picked by classId: handing a throwable
 * to an ErrorHandler, reporting three integer counts as progress, clearing and signalling an sg0
 * job, or disposing a Disposable. Each branch casts target to the type it expects, and every call
 * returns UnitValue.INSTANCE.
 */
package unnamed;

import java.io.Serializable;

public final class ProgressListener implements tz {
    public final int classId;
    public final Object target;

    /**
     * Fixes classId at 2, so dispatch always takes the sg0 branch for this job.
     */
    public ProgressListener(sg0 job, LockOwner owner) {
        this.classId = 2;
        this.target = job;
    }

    public ProgressListener(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public final Object dispatch(Serializable serializable, Object obj, Object obj2) {
        int i = this.classId;
        UnitValue unitValue = UnitValue.INSTANCE;
        Object obj3 = this.target;
        switch (i) {
            case 0:
                ((ErrorHandler) obj3).handle((Throwable) serializable);
                break;
            case 1:
                ProgressReporter progressReporter = (ProgressReporter) obj3;
                int intValue = ((Integer) serializable).intValue();
                int intValue2 = ((Integer) obj).intValue();
                int intValue3 = ((Integer) obj2).intValue();
                if (progressReporter != null) {
                    // Reports step 25 with the sum of the three counts in the message; counts 3, 4
                    // and 5 show 12.
                    progressReporter.report(25, "جاري فهرسة القائمة (" + (intValue + intValue2 + intValue3) + " عنصر)…", intValue, intValue2, intValue3);
                }
                break;
            case 2:
                sg0 job = (sg0) obj3;
                Throwable th = (Throwable) serializable;
                sg0.o.set(job, null);
                job.a(null);
                break;
            default:
                ((Disposable) obj3).dispose();
                break;
        }
        return unitValue;
    }
}
