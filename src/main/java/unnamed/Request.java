/*
 * The app's shared services, built once from the application context and kept for the process.
 */
package unnamed;

import android.content.Context;

public final class Request {
    /**
     * The single shared instance; volatile so a write to it is seen by other threads.
     */
    public static volatile Request instance;
    public static final Object lock = new Object();

    public final ProfileStore profileStore;
    public final IptvCatalog iptvCatalog;
    public final AccountService accountService;
    public final FileStore fileStore;
    public final NetworkMonitor networkMonitor;
    public final PosterImageCache imageStore;

    public Request(Context context) {
        // Profiles, catalog and files are built first because AccountService needs the profiles
        // and catalog, and the poster cache needs the file store and the catalog's httpClient.
        ProfileStore profiles = new ProfileStore(context);
        IptvCatalog catalog = new IptvCatalog(context);
        FileStore files = new FileStore(context);
        profileStore = profiles;
        iptvCatalog = catalog;
        accountService = new AccountService(profiles, catalog);
        fileStore = files;
        networkMonitor = new NetworkMonitor(context);
        // The poster cache reuses the catalog's HTTP client instead of building another.
        imageStore = new PosterImageCache(files, catalog.httpClient);
    }
}
