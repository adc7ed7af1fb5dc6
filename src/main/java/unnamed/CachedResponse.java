/*
 * One player API reply body held in IptvCatalog's response cache, with the time it was stored.
 */
package unnamed;

public final class CachedResponse {
    public final String body;
    public final long createdAt = System.currentTimeMillis();

    public CachedResponse(String body) {
        this.body = body;
    }
}
