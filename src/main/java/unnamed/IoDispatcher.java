/*
 * Executor for blocking work that sends every task to a dispatcher of limited parallelism taken
 * from the shared scheduler. The limit comes from the kotlinx.coroutines.io.parallelism property
 * via MediaTypes.systemPropertyInt, with max(64, processor count) as the first argument.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class IoDispatcher extends CloseableDispatcher implements Executor {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    public static final TaskDispatcher limitedDispatcher;

    static {
        SchedulerDispatcher scheduler = SchedulerDispatcher.INSTANCE;
        int processors = SystemProps.availableProcessors;
        // Example: with 8 processors the first argument is 64; with 96 processors it is 96.
        limitedDispatcher = scheduler.limitedParallelism(MediaTypes.systemPropertyInt(64 >= processors ? 64 : processors, 12, "kotlinx.coroutines.io.parallelism"));
    }

    @Override
    public final void dispatch(DispatchContext context, Runnable block) {
        limitedDispatcher.dispatch(context, block);
    }

    @Override
    public final void close() {
        // The shared instance can never be closed; any close call throws.
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public final void execute(Runnable command) {
        // Plain Executor use goes through the empty context.
        dispatch(EmptyContext.INSTANCE, command);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
