/*
 * The app's shared services, built once from the application context and kept for the process.
 * Fields are typed Object; callers cast them to the service they want.
 */
package unnamed;

import android.content.Context;

public final class Request {
    public static volatile Request instance;
    public static final Object lock = new Object();

    public final Object profileStore;
    public final Object iptvCatalog;
    public final Object accountService;
    public final Object fileStore;
    public final Object networkMonitor;
    public final Object imageStore;

    public Request(Context context) {
        ProfileStore profiles = new ProfileStore(context);
        IptvCatalog catalog = new IptvCatalog(context);
        FileStore files = new FileStore(context);
        profileStore = profiles;
        iptvCatalog = catalog;
        accountService = new AccountService(profiles, catalog);
        fileStore = files;
        networkMonitor = new NetworkMonitor(context);
        imageStore = new PosterImageCache(files, catalog.httpClient);
    }
}
