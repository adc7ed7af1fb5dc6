/*
 * One page request on the bridge's pool: runs the action and sends its answer, or its error, back
 * to the page under the request's id. Account rejections are marked authInvalid.
 */
package unnamed;

import io.deem.cinema.Bridge;

import org.json.JSONObject;

public final class CallTask implements Runnable {
    public final Bridge bridge;
    public final String payloadJson;
    public final String identifier;
    public final String actionId;

    public CallTask(Bridge bridge, String payloadJson, String identifier, String actionId) {
        this.bridge = bridge;
        this.payloadJson = payloadJson;
        this.identifier = identifier;
        this.actionId = actionId;
    }

    @Override
    public void run() {
        try {
            JSONObject payload = payloadJson == null ? new JSONObject() : new JSONObject(payloadJson);
            Object result = Bridge.handleCommand(bridge, actionId, payload);
            Bridge.resolveCallback(bridge, identifier, true, result, null, false);
        } catch (Throwable t) {
            String message = t.getMessage() != null ? t.getMessage() : t.toString();
            Bridge.resolveCallback(bridge, identifier, false, null, message, t instanceof PlaylistException);
        }
    }
}
