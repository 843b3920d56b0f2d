/*
 * Checks the screen store against Robolectric's application: saving parsed screen JSON, reading it
 * back by name, resaving, and purging on logout, both in the database-backed store the SDK sets up
 * and in a plain in-memory Data. The store tests call DbData.initDb and then Gardafen.getInstance
 * before reading ApiInstance.data, so the store under test is the one the SDK itself uses. Screens
 * are built by parse from JSON literals. rows reads the Screen table directly, so a test can see
 * row ids and counts. The key-store test removes the provider and clears a shared static, and
 * restores both in finally.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ScreenParser;
import java.security.Security;
import java.util.List;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenStoreTest {

    /**
     * "Hi" appears both as the field title and in the data's greeting, so HOME.replace("Hi",
     * "Hello") changes both, and the test reads both back. The lowercase "hi" in hiddenFields is
     * untouched because replace is case-sensitive.
     */
    static final String HOME = "{'name':'Home','osController':{'iOS':'BaseViewController'},'saveScreen':true,'params':'TDScreenOptionNoBar',"
            + "'data':{'greeting':'Hi'},'fields':[{'name':'title','type':'text','title':'Hi','options':['A','B']}],'hiddenFields':{'member_id':'42'}}";

    /**
     * Builds an unsaved Screen through the SDK's own parser, so the tests store what a server
     * reply would produce.
     */
    static Screen parse(String json) throws Exception {
        return ScreenParser.parseScreenJson(new JSONObject(json), null, 1);
    }

    /**
     * Queries ActiveAndroid directly by name, bypassing Data, so row ids and duplicate rows are
     * visible to the assertions.
     */
    static List<Screen> rows(String name) {
        return new Select().from(Screen.class).where("name = ?", name).execute();
    }

    /** The device's key store, as the example host installs it. */
    @Before
    public void installKeyStore() {
        // Runs before every test, because aKeyStoreFailureGivesNoKeyAndCachesNone removes the
        // provider and other tests need it back.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void aKeyStoreFailureGivesNoKeyAndCachesNone() {
        // Cache.dbk is static and shared across tests, so its value is kept here and put back in
        // finally.
        String kept = Cache.dbk;
        // With the cached value cleared, getDbk has to go to the key store instead of returning
        // the cache.
        Cache.dbk = null;
        Security.removeProvider("AndroidKeyStore");
        try {
            assertThrows(IllegalStateException.class, () -> DbData.getDbk(RuntimeEnvironment.getApplication()));
            // The failure must leave nothing cached, otherwise a later call could pick up a value
            // that was never produced.
            assertNull(Cache.dbk);
        } finally {
            Cache.dbk = kept;
            AndroidKeyStoreProvider.install();
        }
    }

    @Test
    public void unchangedScreenIsKeptChangedOneRewrittenNewestReadAndLogoutKeepsSavedScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DbData.initDb(context);
        Gardafen.getInstance(context);
        Data data = ApiInstance.data;

        data.saveScreens(List.of(parse(HOME)));
        // The first row id is kept, so the test can tell a row that was kept from one that was
        // deleted and inserted again.
        long stored = rows("Home").get(0).getId();
        data.saveScreens(List.of(parse(HOME)));                          // same JSON: the row stays
        assertEquals(stored, (long) rows("Home").get(0).getId());
        data.saveScreens(List.of(parse(HOME.replace("Hi", "Hello"))));   // changed: rewritten
        assertEquals(1, rows("Home").size());
        // The count stays at 1 while the id changes, so the changed screen replaced its old row
        // rather than being added beside it.
        assertNotEquals(stored, (long) rows("Home").get(0).getId());

        Screen home = data.getScreenByName("Home");
        assertEquals("Hello", home.fields.get(0).title);
        assertEquals("B", home.fields.get(0).options.get(1).text);
        // The params string comes back as a one-element list, and the hiddenFields map entry comes
        // back as a Field whose text is its value.
        assertEquals(List.of("TDScreenOptionNoBar"), home.params);
        assertEquals("42", home.hiddenFields.get(0).text);
        // The screen's own data object is read from under the "screen_data" key of the data map.
        assertEquals("Hello", ((JSONObject) home.data.get("screen_data")).getString("greeting"));

        Screen first = parse("{'name':'Step','identifier':'Step.a','osController':{'iOS':'BaseViewController'}}");
        Screen second = parse("{'name':'Step','identifier':'Step.b','osController':{'iOS':'BaseViewController'}}");
        // The timestamps run against the save order: Step.a is saved first but has 2000, and
        // Step.b is saved last with 1000. Lookup by name must return Step.a.
        first.timestamp = 2000;
        second.timestamp = 1000;
        data.saveScreens(List.of(first, second));
        assertEquals("Step.a", data.getScreenByName("Step").identifier);  // newest, not last saved

        data.purgeOnLogout();
        // The purge may finish off this thread, so the loop polls every 20 ms until no Step rows
        // are left, and gives up after 5 seconds. The assertion below then decides.
        for (long end = System.currentTimeMillis() + 5000; !rows("Step").isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(0, rows("Step").size());
        // Home carries 'saveScreen':true and Step does not. The test expects the purge to keep
        // Home with its rewritten title.
        assertEquals("Hello", data.getScreenByName("Home").fields.get(0).title);

        Data sdk = new Data();                                            // SDK mode: in memory, same rules
        sdk.saveScreens(List.of(parse(HOME), first));
        sdk.saveScreens(List.of(parse(HOME.replace("Hi", "Hey"))));
        assertEquals("Hey", sdk.getScreenByName("Home").fields.get(0).title);
        sdk.purgeOnLogout();
        // Before the purge, sdk holds two screens: Home, replaced by the changed copy rather than
        // duplicated, and Step. After the purge only Home remains.
        assertEquals(1, sdk.screens.size());
        assertEquals("Hey", sdk.screens.get(0).fields.get(0).title);
    }

    @Test
    public void storedScreenKeepsEveryDataEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DbData.initDb(context);
        Gardafen.getInstance(context);
        Data data = ApiInstance.data;

        // a remembered username is stored beside the screen's own data, as LoginViewController does
        data.saveScreens(List.of(parse("{'name':'Login','osController':{'iOS':'LoginViewController'},'data':{'intro':'Welcome'}}")));
        Screen login = data.getScreenByName("Login");
        // The added key goes into the in-memory map, and dbData is recomputed with serializeData
        // before saveScreen. The reload must show both the added key and the original screen_data.
        login.data.put("login_username", "test");
        login.dbData = data.serializeData(login.data);
        data.saveScreen(login);
        login = data.getScreenByName("Login");
        assertEquals("test", login.data.get("login_username"));
        assertEquals("Welcome", ((JSONObject) login.data.get("screen_data")).getString("intro"));
    }

    @Test
    public void resavingAStoredScreenKeepsItsChildScreensAndConditionalFieldOptions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DbData.initDb(context);
        Gardafen.getInstance(context);
        Data data = ApiInstance.data;

        data.saveScreens(List.of(parse("{'name':'Inbox','osController':{'iOS':'BaseViewController'},"
                + "'conditionals':[{'fieldName':'kind','type':'equals','value':'x','fields':[{'name':'pick','type':'text','options':['A','B']}]}],"
                + "'childScreens':[{'name':'InboxChild','osController':{'iOS':'BaseViewController'}}]}")));
        // Resaves a screen that was just read back from the store.
        data.reSaveScreenData(data.getScreenByName("Inbox"));
        Screen inbox = data.getScreenByName("Inbox");
        assertEquals("B", inbox.conditionals.get(0).fields.get(0).options.get(1).text);
        assertEquals("InboxChild", inbox.childScreens.get(0).name);
        // The child screen is stored as its own row, and resaving the parent must leave exactly
        // one row for it.
        assertEquals(1, rows("InboxChild").size());
    }
}
