package io.deem.cinema;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.ProfileStore;

@RunWith(RobolectricTestRunner.class)
public class BridgeDataTest {
    HttpServer server;
    Screen s;
    ProfileStore store;

    /** The stand-in with 125 more live channels, "Channel 500" to "Channel 624", so pages can fill. */
    @Before
    public void start() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        Path data = Files.createTempDirectory("iptv");
        // Copying keeps the shared data files unchanged when live.tsv is appended below.
        for (Path f : Files.newDirectoryStream(Paths.get("stubs/iptv/data"))) Files.copy(f, data.resolve(f.getFileName()));
        StringBuilder more = new StringBuilder();
        // Rows are tab separated with the title last; only these titles contain channel, which is
        // why the channel searches below total 125.
        for (int i = 500; i < 625; i++) more.append(i).append("\t1\tch.local\tChannel ").append(i).append('\n');
        Files.write(data.resolve("live.tsv"), more.toString().getBytes(), StandardOpenOption.APPEND);
        // Port 0 lets the system pick a free port, which xtream reads back through getAddress.
        server = iptv.IptvStandIn.start(0, "127.0.0.1", data);
        s = new Screen(Screen.Host.class);
        store = s.activity.profileStore;
        s.answer("ready", "{}");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * org.json accepts single-quoted strings, so payloads are written without escaping double
     * quotes.
     */
    String xtream(String name, String user, String pass) {
        return "{'name':'" + name + "','serverUrl':'http://127.0.0.1:" + server.getAddress().getPort()
                + "/','username':'" + user + "','password':'" + pass + "'}";
    }

    String saveProfile() throws Exception {
        // saveProfile leaves the saved profile active, which the id read next returns; this skips
        // the connect action.
        store.saveProfile(new JSONObject(xtream("Home", "demo", "demo123")).put("type", "xtream"));
        return store.getActiveProfileId();
    }

    /** The page's answer: {id, ok, data | error, authInvalid}. */
    JSONObject ask(String action, String payload) throws Exception {
        String js = s.answer(action, payload);
        // The JSON sits between resolve(' and the last ') in the script, 9 being the length of
        // resolve(' ; the replaceAll drops one backslash before each character escapeJs escaped.
        return new JSONObject(js.substring(js.indexOf("resolve('") + 9, js.lastIndexOf("')")).replaceAll("\\\\(.)", "$1"));
    }

    Object data(String action, String payload) throws Exception {
        JSONObject answer = ask(action, payload);
        // The whole answer is the assertion message, so a failed action shows its error.
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        return answer.get("data");
    }

    JSONObject obj(String action, String payload) throws Exception {
        return (JSONObject) data(action, payload);
    }

    JSONArray arr(String action, String payload) throws Exception {
        return (JSONArray) data(action, payload);
    }

    static String list(JSONArray items, String key) {
        StringBuilder out = new StringBuilder();
        // Values are joined by commas in array order; a missing key prints as null.
        for (int i = 0; i < items.length(); i++) out.append(i == 0 ? "" : ",").append(items.optJSONObject(i).opt(key));
        return out.toString();
    }

    static String pick(JSONObject o, String... keys) {
        StringBuilder out = new StringBuilder();
        // Values are joined by single spaces, a missing key as null; ok false and authInvalid true
        // picked by those keys give false true.
        for (String key : keys) out.append(o.opt(key)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void accountsConnectSwitchReloadDeleteAndSignOut() throws Exception {
        // The first connect makes its profile active with a sync pending, and a progress event at
        // 100 percent must have reached the page.
        JSONObject first = obj("connect", xtream("Home", "demo", "demo123"));
        String one = first.getString("activeProfileId");
        assertEquals("true true", pick(first, "hasActive", "syncPending"));
        assertNotNull(s.find("\"type\":\"progress\",\"data\":{\"percent\":100"));
        // The server reports this account as expired, so connect fails with authInvalid set and
        // the status named in the error.
        JSONObject expired = ask("connect", xtream("Old", "old", "old123"));
        assertEquals("false true", pick(expired, "ok", "authInvalid"));
        assertTrue(expired.getString("error").contains("(Expired)"));
        String two = obj("connect", xtream("Two", "demo", "demo123")).getString("activeProfileId");

        JSONObject profiles = obj("profiles", "{}");
        // The failed account was not saved: two profiles remain, and the latest connect made its
        // profile active.
        assertEquals(two + " 2", profiles.getString("activeProfileId") + " " + profiles.getJSONArray("profiles").length());

        // An unknown id fails with an error and leaves the active profile unchanged.
        assertEquals("تعذر العثور على الاشتراك المحدد", ask("switchProfile", "{'profileId':'nope'}").getString("error"));
        assertEquals(two, store.getActiveProfileId());
        assertEquals(one, obj("switchProfile", "{'profileId':'" + one + "'}").getString("activeProfileId"));
        assertEquals(one + " true", pick(obj("verifyAndLoadActive", "{}"), "activeProfileId", "syncPending"));
        assertEquals(one + " true", pick(obj("refreshCatalog", "{}"), "activeProfileId", "syncPending"));
        // silentSync's answer has no syncPending field, which pick renders as null.
        assertEquals(one + " null", pick(obj("silentSync", "{}"), "activeProfileId", "syncPending"));

        // Deleting the active profile makes the remaining one active; forget then signs out,
        // leaving an empty active id, so the actions below that need a profile fail.
        assertEquals("true " + two, pick(obj("deleteProfile", "{'profileId':'" + one + "'}"), "deleted", "activeProfileId"));
        assertTrue(obj("forget", "{}").getBoolean("signedOut"));
        assertEquals("", obj("profiles", "{}").getString("activeProfileId"));
        assertEquals("لا يوجد اشتراك محفوظ. يرجى إدخال بيانات الاشتراك.", ask("verifyAndLoadActive", "{}").getString("error"));
        assertEquals("لا يوجد اشتراك نشط لتحديثه", ask("refreshCatalog", "{}").getString("error"));
        assertFalse(ask("items", "{}").getBoolean("ok"));
    }

    @Test
    public void catalogPagesSortsAndBounds() throws Exception {
        saveProfile();
        assertEquals("Action Movies,Drama Movies", list(arr("categories", "{'type':'movie'}"), "name"));

        // A limit of 500 is capped, so one page holds 120 of the 129 live channels, 4 from the
        // data files plus the 125 appended.
        JSONObject page = obj("items", "{'type':'live','limit':500}");
        assertEquals(120, page.getJSONArray("items").length());
        // Without a type, categories returns the two live categories also counted at the end.
        assertEquals("News,Sports", list(arr("categories", "{}"), "name"));
        page = obj("items", "{'type':'live','limit':500}");
        // hasMore is true because 0 plus 120 items is still short of 129.
        assertEquals("120 129 0 true", page.getJSONArray("items").length() + " " + pick(page, "total", "offset", "hasMore"));
        // Offset 125 with limit 1 still returns the 4 remaining items, so a small limit is raised
        // to a minimum page size, and hasMore turns false at the end.
        page = obj("items", "{'type':'live','offset':125,'limit':1}");
        assertEquals("4 129 125 false", page.getJSONArray("items").length() + " " + pick(page, "total", "offset", "hasMore"));
        page = obj("items", "{'type':'movie','categoryId':'10','sort':'recent'}");
        // sort recent puts 202 before 201 among category 10's two movies.
        assertEquals("202,201 2", list(page.getJSONArray("items"), "id") + " " + page.getInt("total"));

        JSONArray seasons = obj("episodes", "{'id':'301'}").getJSONArray("seasons");
        // Index 1 is the second season, holding episodes 3004 and 3005.
        assertEquals("3004,3005", list(seasons.getJSONObject(1).getJSONArray("episodes"), "id"));
        assertEquals("Quiet Harbor (2008) 2008", pick(obj("movie", "{'id':'203'}"), "title", "year"));
        assertEquals("Tennis", arr("epg", "{'id':'104'}").getJSONObject(0).getString("title"));

        // These bounds match SearchEngine's page size of max(10, min(80, limit)): limit 500 gives
        // 80 of 125 matches with hasMore, and limit 1 gives 10, so offset 120 returns the last 5.
        JSONObject found = obj("globalSearch", "{'query':'channel','limit':500}");
        assertEquals("80 125 true", found.getJSONArray("items").length() + " " + pick(found, "total", "hasMore"));
        found = obj("globalSearch", "{'query':'channel','offset':120,'limit':1}");
        assertEquals("5 125 false", found.getJSONArray("items").length() + " " + pick(found, "total", "hasMore"));

        JSONObject counts = obj("catalogCounts", "{}").getJSONObject("counts");
        // The live count of 129 includes the appended channels.
        assertEquals("2 2 1 129 3 1", pick(counts, "liveCategories", "movieCategories", "seriesCategories",
                "liveCount", "movieCount", "seriesCount"));
    }

    @Test
    public void favoritesToggleAndHistoryRemovesByIdAndType() throws Exception {
        String id = saveProfile();
        String item = "{'item':{'id':'201','type':'movie'}}";
        assertTrue(obj("toggleFavorite", item).getBoolean("added"));
        assertEquals("201", list(arr("favorites", "{}"), "id"));
        // Toggling the same item again removes it, leaving favorites empty.
        assertEquals("false []", pick(obj("toggleFavorite", item), "added", "favorites"));

        // History is written straight to preferences under hist_ and the profile id, vault-encoded
        // as ProgressSaveTask stores it; the replace turns single quotes into the double quotes
        // the stored JSON needs, and commit writes synchronously so the next read sees it.
        store.getPreferences().edit().putString("hist_" + id, store.encodeVault(
                "[{'id':'7','type':'movie'},{'id':'7','type':'series'},{'id':'8','type':'movie'}]".replace('\'', '"'))).commit();
        assertEquals("movie,series,movie", list(arr("history", "{}"), "type"));
        // Removing with id and type drops only movie 7; with id alone the next call drops series 7
        // too, leaving only 8.
        assertEquals("series,movie", list(arr("removeHistory", "{'id':'7','type':'movie'}"), "type"));
        assertEquals("8", list(arr("removeHistory", "{'id':'7'}"), "id"));
    }

    @Test
    public void settingsAreClampedMergedAndSaved() throws Exception {
        String[] keys = {"playerBufferMb", "networkCacheMs", "deviceMode", "deviceModeOverride"};
        // Saving only aspectRatio returns defaults of 32 and 1500 with no deviceMode and an auto
        // override, and getSettings later still has zoom, so each save merges into the stored
        // settings.
        assertEquals("32 1500 null auto", pick(obj("saveSettings", "{'aspectRatio':'zoom'}"), keys));
        // 100 is clamped to 64 and 50 to 300; deviceMode tv also sets the override to tv.
        assertEquals("64 300 tv tv", pick(obj("saveSettings", "{'playerBufferMb':100,'networkCacheMs':50,'deviceMode':'tv'}"), keys));
        // 2 rises to 8 and 20000 falls to 10000, giving ranges 8 to 64 and 300 to 10000;
        // capitalised TV is not accepted and both fields fall back to auto.
        assertEquals("8 10000 auto auto", pick(obj("saveSettings", "{'playerBufferMb':2,'networkCacheMs':20000,'deviceMode':'TV'}"), keys));
        assertEquals("zoom 8 auto", pick(obj("getSettings", "{}"), "aspectRatio", "playerBufferMb", "deviceMode"));

        // Robolectric shadows give the active network Ethernet with internet capability, which
        // networkStatus reports as online over ethernet.
        ConnectivityManager cm = s.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals("true ethernet", pick(obj("networkStatus", "{}"), "online", "type"));
    }
}
