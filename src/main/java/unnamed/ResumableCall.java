/*
 * Continuation holding paging state for CatalogRepository.loadCatalog; on resume it stores the
 * result, marks its state and calls loadCatalog again with itself as the continuation.
 */
package unnamed;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumableCall extends ContinuationImpl {
    public JSONObject responseJson;
    public String cursor;
    public String nextPageToken;
    public String token;
    public boolean finished;
    public Object result;
    public int continuationState;
    public final CatalogRepository repository;

    public ResumableCall(CatalogRepository repository, Continuation completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Set the resume flag before re-entering loadCatalog.
        this.continuationState |= Integer.MIN_VALUE;
        return this.repository.loadCatalog(null, null, null, false, this);
    }
}
