/*
 * Suspend block the activity launches once: has the catalog repository load the active
 * profile's catalog in the background.
 */
package unnamed;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Has no suspension points: invoke does its work synchronously and returns Unit without using the
 * continuation.
 */
public final class InitialLoadBlock implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Request request;

    public InitialLoadBlock(Request request) {
        this.request = request;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        ProfileStore profiles = request.profileStore;
        CatalogRepository repository = request.iptvCatalog.repository;
        JSONObject profile = profiles.getActiveProfile();
        // Without a repository or an active profile, nothing is loaded.
        if (repository != null && profile != null) {
            // The format falls back to "ts" when the player settings have no liveStreamFormat.
            repository.scheduleStartupLoad(profiles.getPlayerSettings().optString("liveStreamFormat", "ts"), profile);
        }
        return Unit.INSTANCE;
    }
}
