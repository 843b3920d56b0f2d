/*
 * Parses screen JSON with ScreenParser.parseScreenJson and checks how each part maps: the
 * identifier falls back to the name, child screens, footer fields and conditional fields point
 * back to their owner, params and postNavigation are split, options come as strings or objects,
 * and hiddenFields become name/text pairs. A second case checks that a null accessibility on one
 * field doesn't stop the screen's fields from parsing.
 */
package com.gardafen.members.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenParserTest {

    /**
     * Written with single quotes, which JSONObject's lenient parser accepts; osController also has
     * an android entry and backgroundColor is empty, both cases checked below.
     */
    static final String FORM = "{'name':'Form','osController':{'android':'Other','iOS':'FormController'},'progress':2,"
            + "'params':'TDScreenOptionNoBar|TDScreenOptionStickyFooter','backgroundColor':'','data':{'step':1},"
            + "'action':{'type':'url','value':'screens/form/next','postNavigation':'pop|refresh'},"
            + "'fields':[{'name':'reason','type':'formRadioButtons','requestKey':'visit_reason','params':'TDFieldOptionRequired',"
            + "  'options':['Cold',{'text':'Flu','value':'flu','selected':true,'score':3}]}],"
            + "'footerFields':[{'name':'next','type':'callToActionButton','title':'NEXT'}],"
            + "'conditionals':[{'fieldName':'reason','type':'equals','value':'flu','fields':[{'name':'fever','type':'formTextField'}]}],"
            + "'hiddenFields':{'member_id':'42','flow':'consult'},"
            + "'childScreens':[{'name':'FormStep','identifier':'FormStep.2','osController':{'iOS':'FormController'}}]}";

    @Test
    public void screenJsonBecomesScreenFieldsOptionsConditionalsAndHiddenFields() throws Exception {
        Gardafen.getInstance(RuntimeEnvironment.getApplication());    // the SDK's store, as before any parse
        // The 7 passed here comes back as appVersion below.
        Screen s = ScreenParser.parseScreenJson(new JSONObject(FORM), null, 7);

        assertEquals("Form", s.identifier);                       // no identifier: the name
        assertEquals("FormStep.2", s.childScreens.get(0).identifier);
        assertSame(s, s.childScreens.get(0).parentScreen);
        assertEquals("FormController", s.osController);           // only the iOS entry
        assertEquals(2, s.progress);
        assertEquals(7, s.appVersion);
        // An empty backgroundColor gives white.
        assertEquals("white", s.backgroundColor);
        // Split on | with the order kept, as postNavigation is below.
        assertEquals(List.of("TDScreenOptionNoBar", "TDScreenOptionStickyFooter"), s.params);
        // The screen's data object is stored under the key screen_data.
        assertEquals(1, ((JSONObject) s.data.get("screen_data")).getInt("step"));
        assertEquals("screens/form/next", s.action.value);
        assertEquals(List.of("pop", "refresh"), s.action.postNavigation);

        Field reason = s.fields.get(0);
        assertEquals(1, s.fields.size());
        assertEquals("visit_reason", reason.requestKey);
        assertEquals(List.of("TDFieldOptionRequired"), reason.params);
        // A bare string option becomes its text with selected false; an object option gives text,
        // value, selected and score.
        FieldOption cold = reason.options.get(0), flu = reason.options.get(1);
        assertEquals("Cold", cold.text);
        assertFalse(cold.selected);
        assertEquals("flu", flu.value);
        assertTrue(flu.selected);
        assertEquals(3, flu.score);

        assertEquals("NEXT", s.footerFields.get(0).title);
        // Footer fields point back to the very screen object through screenFooter.
        assertSame(s, s.footerFields.get(0).screenFooter);

        Conditional c = s.conditionals.get(0);
        assertEquals("reason equals flu", c.fieldName + " " + c.type + " " + c.value);
        // A conditional's own fields point back to that conditional object.
        assertSame(c, c.fields.get(0).conditional);
        assertEquals("fever", c.fields.get(0).name);

        // Each hiddenFields key becomes a field's name and its value the text, expected in the
        // order the keys are written.
        assertEquals("member_id=42 flow=consult", s.hiddenFields.get(0).name + "=" + s.hiddenFields.get(0).text
                + " " + s.hiddenFields.get(1).name + "=" + s.hiddenFields.get(1).text);
    }

    @Test
    public void aFieldWhoseAccessibilityIsNullStillParsesWithTheScreen() throws Exception {
        Gardafen.getInstance(RuntimeEnvironment.getApplication());
        Screen s = ScreenParser.parseScreenJson(new JSONObject("{'name':'Info','osController':{'iOS':'FormController'},"
                + "'fields':[{'name':'intro','type':'formTextLabel','title':'Hello','accessibility':null},"
                + "{'name':'more','type':'formTextLabel','accessibility':{'label':'More info'}}]}"), null, 7);

        // Both fields parse even though the first one's accessibility is null.
        assertEquals(2, s.fields.size());
        assertEquals("Hello", s.fields.get(0).title);
        // A present accessibility object gives its label as accessibilityLabel.
        assertEquals("More info", s.fields.get(1).accessibilityLabel);
    }
}
