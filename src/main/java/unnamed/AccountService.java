/*
 * Adds, checks, reloads and deletes IPTV subscription profiles of two kinds: M3U playlist links
 * and Xtream server logins. Profiles are stored through ProfileStore, and content is fetched
 * through IptvCatalog. When catalog.repository is set, fetching is handed to that repository and the
 * returned state carries syncPending. Otherwise, playlists and stream lists are fetched directly
 * and cached here. Every public operation ends in buildAccountState, which returns a JSON snapshot
 * of the stored profiles plus the given profile's favorites, history and category counts. Long
 * operations report percentages through a ProgressListener.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService {
    public final ProfileStore profiles;
    public final IptvCatalog catalog;

    public AccountService(ProfileStore profiles, IptvCatalog catalog) {
        this.profiles = profiles;
        this.catalog = catalog;
    }

    /**
     * A null profile yields only the profile list and hasActive=false. If getCategoryCounts
     * throws, the state is still returned: it gets -1 for each of the three category counts plus
     * the exception message, so callers can tell a failed count from an empty one.
     */
    public final JSONObject buildAccountState(JSONObject profile) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("profiles", profiles.getProfilesForDisplay());
        if (profile == null) {
            payload.put("hasActive", false);
        } else {
            String profileId = profile.optString("id");
            payload.put("hasActive", true);
            payload.put("activeProfileId", profileId);
            payload.put("favorites", profiles.loadFavorites(profileId));
            payload.put("history", profiles.loadHistory(profileId));
            try {
                payload.put("counts", catalog.getCategoryCounts(profile));
            } catch (Exception e) {
                // Any exception type is caught here, so a network or parse failure in counting
                // never stops the rest of the payload from being returned.
                JSONObject counts = new JSONObject();
                counts.put("liveCategories", -1);
                counts.put("movieCategories", -1);
                counts.put("seriesCategories", -1);
                counts.put("error", e.getMessage());
                payload.put("counts", counts);
            }
        }
        return payload;
    }
    /**
     * Validation errors are PlaylistFormatException with code 0, thrown before any progress is
     * reported or anything is stored. The name is trimmed for both storage and comparison.
     */
    public final JSONObject addM3uAccount(String name, String m3uUrl, ProgressListener progressSink) throws IOException, JSONException {
        if (name == null || name.trim().isEmpty()) {
            throw new PlaylistFormatException("يرجى إدخال اسم الاشتراك", 0);
        }
        if (m3uUrl == null || m3uUrl.trim().isEmpty()) {
            throw new PlaylistFormatException("يرجى إدخال رابط قائمة التشغيل M3U", 0);
        }
        // The URL is normalized before the http check and before the duplicate comparison, so the
        // stored m3uUrl is always in normalized form.
        String normalizedUrl = StringUtils.normalizeUrl(m3uUrl);
        if (!StringUtils.isHttpUrl(normalizedUrl)) {
            throw new PlaylistFormatException("رابط M3U غير صالح. تأكد من البدء بـ http:// أو https://", 0);
        }

        progressSink.onProgress(15, "جاري التحقق من رابط M3U وفحص صلاحية البث…", 0, 0, 0);

        // Repository path: a fresh random UUID is used unless a stored profile has type m3u
        // (case-insensitive), the same normalized URL and the same trimmed name. In that case its
        // id is reused, and saving overwrites that entry instead of adding a second one.
        if (catalog.repository != null) {
            String profileId = UUID.randomUUID().toString();
            JSONArray existingProfiles = profiles.getProfilesForDisplay();
            for (int i = 0; i < existingProfiles.length(); i++) {
                JSONObject item = existingProfiles.optJSONObject(i);
                // Display entries are resolved through findProfile by id before comparison;
                // entries that are not objects are skipped.
                JSONObject existingProfile = item == null ? null : profiles.findProfile(item.optString("id"));
                if (existingProfile != null
                        && "m3u".equalsIgnoreCase(existingProfile.optString("type"))
                        && normalizedUrl.equals(existingProfile.optString("m3uUrl"))
                        && name.trim().equals(existingProfile.optString("name"))) {
                    profileId = existingProfile.optString("id");
                    break;
                }
            }
            JSONObject profile = new JSONObject()
                    .put("id", profileId)
                    .put("type", "m3u")
                    .put("name", name.trim())
                    .put("m3uUrl", normalizedUrl);
            // The returned array is read positionally: index 0 is live, 1 is movies, 2 is series.
            // The live stream format falls back to "ts" when the player settings lack it.
            int[] counts = catalog.repository.importContent(profile,
                    profiles.getPlayerSettings().optString("liveStreamFormat", "ts"), progressSink);
            profile.put("accountInfo", new JSONObject()
                    .put("status", "Active")
                    .put("liveCount", counts[0])
                    .put("movieCount", counts[1])
                    .put("seriesCount", counts[2]));
            profiles.saveProfile(profile);
            // This path reports no 100% progress itself; completion is signalled only by the
            // syncPending flag.
            return buildAccountState(profile).put("syncPending", true);
        }

        // Direct path: the whole playlist is downloaded and parsed before anything is saved, so a
        // failed fetch leaves storage unchanged. No duplicate check is made here, unlike the
        // repository path.
        Playlist parsed = catalog.fetchPlaylist(normalizedUrl, true);

        int liveCount = parsed.liveStreams.size();
        int movieCount = parsed.movieStreams.size();
        int seriesCount = parsed.seriesStreams.size();

        JSONObject accountInfo = new JSONObject();
        accountInfo.put("status", "Active");
        accountInfo.put("liveCount", liveCount);
        accountInfo.put("movieCount", movieCount);
        accountInfo.put("seriesCount", seriesCount);

        JSONObject profile = new JSONObject();
        profile.put("type", "m3u");
        profile.put("name", name.trim());
        profile.put("m3uUrl", normalizedUrl);
        profile.put("accountInfo", accountInfo);

        profiles.saveProfile(profile);

        // The profile has no id until saveProfile runs, so the id is read afterwards; if none was
        // added, optString gives an empty string.
        String profileId = profile.optString("id");
        // Cached data for this id is invalidated before the fresh playlist is cached, so entries
        // from an earlier playlist under the same id do not survive.
        catalog.invalidateCache(profileId);
        catalog.cachePlaylist(profileId, parsed);

        progressSink.onProgress(100, "اكتمل التحقق وتحميل قائمة التشغيل بنجاح!", liveCount, movieCount, seriesCount);
        return buildAccountState(profile);
    }
    /**
     * The username is trimmed but the password is kept exactly as typed, so surrounding spaces
     * count as part of the password; only an empty password is rejected.
     */
    public final JSONObject addXtreamAccount(String name, String serverUrl, String username, String password, ProgressListener progressSink) throws IOException, JSONException {
        if (name == null || name.trim().isEmpty()) {
            throw new PlaylistFormatException("يرجى إدخال اسم الاشتراك", 0);
        }
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            throw new PlaylistFormatException("يرجى إدخال عنوان الخادم", 0);
        }
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new PlaylistFormatException("يرجى إدخال اسم المستخدم وكلمة المرور", 0);
        }
        progressSink.onProgress(10, "جاري التحقق من بيانات الاشتراك…", 0, 0, 0);
        String normalizedUrl = StringUtils.normalizeServerUrl(serverUrl);
        // Authentication runs before any profile is built or saved, so an exception here leaves
        // storage untouched.
        JSONObject accountInfo = catalog.authenticate(normalizedUrl, username.trim(), password);

        JSONObject profile = new JSONObject();
        profile.put("type", "xtream");
        profile.put("name", name.trim());
        profile.put("serverUrl", normalizedUrl);
        profile.put("username", username.trim());
        profile.put("password", password);
        profile.put("accountInfo", accountInfo);

        // A stored profile counts as a duplicate only when type (case-sensitive here), server URL,
        // username, password and trimmed name all match. Its id and createdAt are then copied, so
        // the save replaces it; optLong gives 0 if createdAt is absent.
        JSONArray existingProfiles = profiles.getProfilesForDisplay();
        for (int i = 0; i < existingProfiles.length(); i++) {
            JSONObject item = existingProfiles.optJSONObject(i);
            JSONObject existingProfile = item == null ? null : profiles.findProfile(item.optString("id"));
            if (existingProfile != null
                    && "xtream".equals(existingProfile.optString("type"))
                    && normalizedUrl.equals(existingProfile.optString("serverUrl"))
                    && username.trim().equals(existingProfile.optString("username"))
                    && password.equals(existingProfile.optString("password"))
                    && name.trim().equals(existingProfile.optString("name"))) {
                profile.put("id", existingProfile.optString("id"));
                profile.put("createdAt", existingProfile.optLong("createdAt"));
                break;
            }
        }

        profiles.saveProfile(profile);
        // The profile is already saved when content loading starts, so it remains stored even if
        // loadAccountContent throws.
        return loadAccountContent(profile, progressSink);
    }
    /**
     * Returns null, with a logged message, for an empty or unknown id or a failed commit;
     * otherwise returns the remaining profiles and the new active id.
     */
    public final JSONObject deleteAccount(String profileId) throws JSONException {
        if (profileId == null || profileId.isEmpty() || profiles.findProfile(profileId) == null) {
            Logger.warn("الاشتراك غير موجود");
            return null;
        }
        boolean deleted = false;
        // The read-modify-write of the stored list runs under the ProfileStore monitor, the same
        // lock reloadActiveAccount takes before saving.
        synchronized (profiles) {
            JSONArray storedProfiles = profiles.loadProfiles();
            JSONArray remainingProfiles = new JSONArray();
            boolean found = false;
            // Every entry with the matching id is dropped, and non-object entries are dropped too,
            // so the rewritten list holds only well-formed remaining profiles.
            for (int i = 0; i < storedProfiles.length(); i++) {
                JSONObject storedProfile = storedProfiles.optJSONObject(i);
                if (storedProfile != null) {
                    if (profileId.equals(storedProfile.optString("id"))) {
                        found = true;
                    } else {
                        remainingProfiles.put(storedProfile);
                    }
                }
            }
            if (found) {
                SharedPreferences.Editor editor = profiles.getPreferences().edit();
                // The list, favorites and history are changed in one editor, so a single commit
                // applies all three or none.
                editor.putString("profiles_vault", profiles.encodeVault(remainingProfiles.toString()));
                editor.remove("favs_" + profileId);
                editor.remove("hist_" + profileId);
                // Deleting the active profile hands the active slot to the first remaining one
                if (profileId.equals(profiles.getActiveProfileId())) {
                    String nextActiveId;
                    if (remainingProfiles.length() > 0) {
                        // Example: deleting active A from [A, B, C] makes B active. Deleting the
                        // last profile stores an empty active id and resets explicit_sign_out to
                        // false.
                        nextActiveId = remainingProfiles.optJSONObject(0).optString("id", "");
                    } else {
                        nextActiveId = "";
                    }
                    editor.putString("active_profile_id", nextActiveId);
                    if (nextActiveId.isEmpty()) {
                        editor.putBoolean("explicit_sign_out", false);
                    }
                }
                // commit() is synchronous and reports success; on false nothing below runs, and
                // null is returned.
                deleted = editor.commit();
            }
        }

        if (deleted) {
            // Cache invalidation errors are swallowed, because the stored deletion has already
            // been committed and the caller should still get the result.
            try {
                catalog.invalidateCache(profileId);
            } catch (Exception ignored) {}

            JSONObject result = new JSONObject();
            result.put("deleted", deleted);
            result.put("profiles", profiles.getProfilesForDisplay());
            JSONObject activeProfile = profiles.getActiveProfile();
            // The active id is read back after the commit, so it reflects any hand-over made
            // above.
            result.put("activeProfileId", activeProfile != null ? activeProfile.optString("id") : "");
            return result;
        }
        Logger.error("تعذر حذف الاشتراك");
        return null;
    }

    /**
     * With a repository, only a fetch is started and syncPending is returned. Otherwise the three
     * stream groups load independently, and any group that fails keeps a count of 0. Example: live
     * and movie fail while series returns 120 items: the result counts are 0/0/120 and no
     * exception is thrown. Only when all three fail is an IOException thrown, carrying the last
     * failure's message or a default text.
     */
    public final JSONObject loadAccountContent(JSONObject profile, ProgressListener progressSink) throws IOException, JSONException {
        String liveStreamFormat = profiles.getPlayerSettings().optString("liveStreamFormat", "ts");
        if (catalog.repository != null) {
            catalog.repository.importContent(profile, liveStreamFormat, progressSink);
            return buildAccountState(profile).put("syncPending", true);
        }
        int liveCount = 0;
        int movieCount = 0;
        int seriesCount = 0;
        int loadedCategoryGroups = 0;
        Exception lastFailure = null;
        try {
            // Live categories are listed before the live streams; if that call throws, the live
            // stream count is skipped as well.
            catalog.listCategories("live", profile);
            liveCount = catalog.listStreams(profile, "live", "all", liveStreamFormat).size();
            loadedCategoryGroups++;
        } catch (Exception failure) {
            lastFailure = failure;
        }
        try {
            // The live stream format argument is passed for movies and series too.
            movieCount = catalog.listStreams(profile, "movie", "all", liveStreamFormat).size();
            loadedCategoryGroups++;
        } catch (Exception failure) {
            lastFailure = failure;
        }
        try {
            seriesCount = catalog.listStreams(profile, "series", "all", liveStreamFormat).size();
            loadedCategoryGroups++;
        } catch (Exception failure) {
            lastFailure = failure;
        }
        if (loadedCategoryGroups == 0) {
            String message = lastFailure == null || lastFailure.getMessage() == null || lastFailure.getMessage().isEmpty()
                    ? "تحقق من اتصال الإنترنت ثم أعد المحاولة"
                    : lastFailure.getMessage();
            throw new IOException("تعذر تحميل قائمة التشغيل: " + message);
        }

        progressSink.onProgress(100, "اكتمل تجهيز قائمة التشغيل!", liveCount, movieCount, seriesCount);
        return buildAccountState(profile);
    }
    /**
     * This method and validateActiveAccount both check the active profile through validateAccount;
     * they differ only in the message thrown when no profile is active.
     */
    public final JSONObject updateActiveAccount(ProgressListener progressSink) throws IOException, JSONException {
        JSONObject activeProfile = profiles.getActiveProfile();
        if (activeProfile == null)
            throw new PlaylistFormatException("لا يوجد اشتراك نشط لتحديثه", 0);
        return validateAccount(activeProfile, progressSink);
    }
    /**
     * Takes no progress listener. For M3U it re-fetches without touching accountInfo. For Xtream
     * it re-authenticates and stores the new account info.
     */
    public final JSONObject reloadActiveAccount() throws IOException, JSONException {
        JSONObject profile = profiles.getActiveProfile();
        if (profile == null)
            throw new PlaylistFormatException("لا يوجد اشتراك محفوظ.", 0);
        String type = profile.optString("type", "xtream");
        String liveStreamFormat = profiles.getPlayerSettings().optString("liveStreamFormat", "ts");
        if ("m3u".equalsIgnoreCase(type)) {
            String m3uUrl = StringUtils.normalizeUrl(profile.optString("m3uUrl", ""));
            if (!StringUtils.isHttpUrl(m3uUrl))
                throw new PlaylistFormatException("رابط قائمة التشغيل المحفوظ غير صالح.", 0);
            if (catalog.repository != null) {
                catalog.repository.scheduleStartupLoad(liveStreamFormat, profile);
            } else {
                // Here fetchPlaylist gets false as its second argument, whereas adding and
                // validating pass true.
                Playlist playlist = catalog.fetchPlaylist(m3uUrl, false);
                catalog.cachePlaylist(profile.optString("id"), playlist);
            }
            return buildAccountState(profile);
        }

        JSONObject accountInfo = catalog.authenticate(profile.optString("serverUrl"), profile.optString("username"), profile.optString("password"));
        profile.put("accountInfo", accountInfo);
        synchronized (profiles) {
            // Another profile may have become active while authenticating
            if (!profile.optString("id").equals(profiles.getActiveProfileId())) {
                // The fresh account info is dropped and no prefetch is scheduled. A null active
                // profile still gives a valid state with hasActive=false.
                return buildAccountState(profiles.getActiveProfile());
            }
            profiles.saveProfile(profile);
        }
        if (catalog.repository != null) {
            catalog.repository.scheduleStartupLoad(liveStreamFormat, profile);
        }
        return buildAccountState(profile);
    }
    public final JSONObject validateActiveAccount(ProgressListener progressSink) throws IOException, JSONException {
        JSONObject activeProfile = profiles.getActiveProfile();
        if (activeProfile == null)
            throw new PlaylistFormatException("لا يوجد اشتراك محفوظ. يرجى إدخال بيانات الاشتراك.", 0);
        return validateAccount(activeProfile, progressSink);
    }
    /**
     * Mutates and saves the requested object in place. For M3U, an existing accountInfo object is
     * reused, so extra keys survive while status and the three counts are overwritten.
     */
    public final JSONObject validateAccount(JSONObject requested, ProgressListener progressSink) throws IOException, JSONException {
        String profileId = requested.optString("id");
        String type = requested.optString("type", "xtream");

        progressSink.onProgress(8, "جاري التحقق من صلاحية الاشتراك المحفوظ…", 0, 0, 0);
        if ("m3u".equalsIgnoreCase(type)) {
            String m3uUrl = StringUtils.normalizeUrl(requested.optString("m3uUrl", ""));
            if (!StringUtils.isHttpUrl(m3uUrl))
                throw new PlaylistFormatException("رابط قائمة التشغيل المحفوظ غير صالح.", 0);
            progressSink.onProgress(22, "جاري التحقق من رابط M3U وتحميل القائمة…", 0, 0, 0);
            int liveCount;
            int movieCount;
            int seriesCount;
            if (catalog.repository != null) {
                int[] counts = catalog.repository.importContent(requested, profiles.getPlayerSettings().optString("liveStreamFormat", "ts"), progressSink);
                liveCount = counts[0];
                movieCount = counts[1];
                seriesCount = counts[2];
            } else {
                Playlist playlist = catalog.fetchPlaylist(m3uUrl, true);
                catalog.cachePlaylist(profileId, playlist);
                liveCount = playlist.liveStreams.size();
                movieCount = playlist.movieStreams.size();
                seriesCount = playlist.seriesStreams.size();
            }
            JSONObject accountInfo = requested.optJSONObject("accountInfo");
            if (accountInfo == null) {
                accountInfo = new JSONObject();
            }
            accountInfo.put("status", "Active");
            accountInfo.put("liveCount", liveCount);
            accountInfo.put("movieCount", movieCount);
            accountInfo.put("seriesCount", seriesCount);
            requested.put("accountInfo", accountInfo);
            profiles.saveProfile(requested);
            progressSink.onProgress(100, "اكتمل تحميل قائمة التشغيل بنجاح!", liveCount, movieCount, seriesCount);
            return buildAccountState(requested);
        }

        // For Xtream, accountInfo is replaced wholesale by the authentication result, and content
        // loading follows the same rules as in loadAccountContent.
        JSONObject accountInfo = catalog.authenticate(requested.optString("serverUrl"), requested.optString("username"), requested.optString("password"));
        requested.put("accountInfo", accountInfo);
        profiles.saveProfile(requested);
        return loadAccountContent(requested, progressSink);
    }
}
