/*
 * Executor for blocking work that sends every task to a dispatcher of limited parallelism taken
 * from the shared scheduler. The limit comes from the kotlinx.coroutines.io.parallelism property
 * via Integer.getInteger, with max(64, processor count) as the default.
 */
package unnamed;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class IoDispatcher extends ExecutorCoroutineDispatcher implements Executor {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    public static final CoroutineDispatcher limitedDispatcher;

    static {
        CoroutineDispatcher scheduler = Dispatchers.getIO();
        int processors = Runtime.getRuntime().availableProcessors();
        // Example: with 8 processors the first argument is 64; with 96 processors it is 96.
        limitedDispatcher = scheduler.limitedParallelism(Integer.getInteger("kotlinx.coroutines.io.parallelism", 64 >= processors ? 64 : processors));
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        limitedDispatcher.dispatch(context, block);
    }

    @Override
    public final Executor getExecutor() {
        return this;
    }

    @Override
    public final void close() {
        // The shared instance can never be closed; any close call throws.
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public final void execute(Runnable command) {
        // Plain Executor use goes through the empty context.
        dispatch(EmptyCoroutineContext.INSTANCE, command);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
