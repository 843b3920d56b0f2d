/*
 * Under a Spanish locale, checks getLocalizedString against the language file, then against
 * translations parsed from JSON; text with no translation is formatted as it stands.
 */
package com.gardafen.members.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Test
    @Config(qualifiers = "es")
    public void systemLanguageFileThenServerTranslationsAreLookedUpAndFormatted() throws Exception {
        ApiInstance.appContext = RuntimeEnvironment.getApplication();
        ActivityHelper helper = new ActivityHelper();

        Localization.loadTranslationsFile();
        // The file's Spanish entry takes the argument 4 through its format.
        assertEquals("4 estrellas", helper.getLocalizedString("survey_rating_icon", 4));
        assertEquals("Not Ana Diaz?", helper.getLocalizedString("Not %s %s?", "Ana", "Diaz"));   // untranslated
        // A lone % can't be formatted, yet the text comes back as is instead of throwing.
        assertEquals("50%", helper.getLocalizedString("50%"));                                    // bad format

        // settings.translations from the server replace the file's; %@ and newlines are normalized
        Localization.parseTranslations(new JSONObject("{'Hello %@':'Hola %@','Two\\nlines':'Dos\\nlineas','count':3}"));
        // The server key's %@ matches the caller's %s, so "Ana" is still substituted.
        assertEquals("Hola Ana", helper.getLocalizedString("Hello %s", "Ana"));
        assertEquals("Dos lineas", helper.getLocalizedString("Two lines"));
        // A value that isn't a string is not used as a translation, so the key comes back.
        assertEquals("count", helper.getLocalizedString("count"));
        assertEquals("survey_rating_icon", helper.getLocalizedString("survey_rating_icon"));
    }
}
