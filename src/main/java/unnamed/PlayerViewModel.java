/*
 * Survives configuration changes: the player state flow, the once-only initial load flag and
 * the scope that load runs in, cancelled when the model is cleared.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class PlayerViewModel extends ViewModel {
    public final MutableStateFlow<PlayerState> state =
            StateFlowKt.MutableStateFlow(new PlayerState(true, false, "idle", null, null, 0, null, false, 0));
    public final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    public boolean loadStarted;

    @Override
    protected void onCleared() {
        CoroutineScopeKt.cancel(scope, null);
    }
}
