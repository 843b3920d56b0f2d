/*
 * Builds an in-memory tree of Screen objects from JSON screen definitions and loads the bundled
 * definitions from the app's assets. parseScreenJson is the entry point: it reads the screen's own
 * properties, then its fields, footer fields, action, conditionals, hidden fields, child screens
 * (recursively), dialogs and screen layouts. Each field goes through parseFields and parseField,
 * which attach its action, links, options, rules, field layouts and Layout. Parsed objects get
 * back-references to their owner (screen, field, option, dialog, conditional or layout). Missing
 * keys fall back to the org.json opt defaults, and most malformed array entries are skipped rather
 * than failing the whole screen. loadInitialScreens scans the "Screens" asset folder, parses only
 * the screens not yet stored for the current build version, and saves them.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.ui.AlignXParent;
import com.gardafen.members.sdk.ui.AlignYParent;
import com.gardafen.members.sdk.ui.AnchorXAlign;
import com.gardafen.members.sdk.ui.AnchorYAlign;
import com.gardafen.members.sdk.ui.BackgroundStyle;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.utils.extensions.JSONUtils;
import com.gardafen.members.sdk.views.Padding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses screen definitions from JSON
 */
@SuppressWarnings({"SameParameterValue", "ForLoopReplaceableByForEach"})
public final class ScreenParser {

    // Builds one Screen and, recursively, its child screens. parentScreen is null for a top-level
    // screen, and appVersion is passed down unchanged so every screen in the tree carries the same
    // version.
    public static Screen parseScreenJson(JSONObject jScreen
        , Screen parentScreen, int appVersion) {
        Screen screen = new Screen();
        screen.parentScreen = parentScreen;
        screen.name = jScreen.optString("name");
        screen.appVersion = appVersion;

        // The hash is computed over the raw JSON object, and the timestamp records when the parse
        // happened rather than anything in the definition.
        screen.hashCode = Misc.getScreenHash(jScreen);
        screen.timestamp = System.currentTimeMillis();

        String identifier = jScreen.optString("identifier");
        // A missing or empty identifier falls back to the name, e.g. {"name":"login"} gives
        // identifier "login".
        if (identifier.isEmpty()) {
            identifier = screen.name;
        }
        screen.identifier = identifier;

        screen.saveScreen = jScreen.optBoolean("saveScreen");

        screen.title = jScreen.optString("title");

        JSONObject jsonObjectOsController =
            jScreen.optJSONObject("osController");
        if (jsonObjectOsController != null) {
            // Only the "iOS" entry of osController is read, and the screen's osController is left
            // untouched when the object is absent.
            screen.osController = jsonObjectOsController.optString("iOS");
        }

        screen.progress = jScreen.optInt("progress", 0);

        // opt returns the raw value whatever its JSON type (object, array, string or number), so
        // screen_data can hold any of them; an absent key leaves the data map unchanged.
        Object screenData = jScreen.opt("data");

        if (screenData != null) {
            screen.data.put("screen_data", screenData);
        }

        screen.backgroundColor = jScreen.optString("backgroundColor", "white");
        // The default in optString only covers a missing key, so an explicitly empty string is
        // mapped to "white" here as well.
        if (screen.backgroundColor.isEmpty()) {
            screen.backgroundColor = "white";
        }

        String params = jScreen.optString("params");

        // A pipe-separated string such as "a|b" is appended to screen.params as "a" and "b".
        parseParams(params, screen.params);

        screen.backgroundImage = jScreen.optString("backgroundImage");
        screen.barColor = jScreen.optString("barColor");

        parseFields(screen.fields, jScreen
            .optJSONArray("fields"), false, screen, null);

        // The footer flag makes these fields link back through screenFooter instead of screen.
        parseFields(screen.footerFields, jScreen
            .optJSONArray("footerFields"), true, screen, null);

        // The screen action is owned by the screen and has no field; it is null when the JSON has
        // no action object.
        screen.action = parseAction(jScreen
            .optJSONObject("action"), null, screen);

        JSONArray jConditionals = jScreen
            .optJSONArray("conditionals");
        parseConditionals(screen, jConditionals);

        JSONObject jHiddenFields = jScreen
            .optJSONObject("hiddenFields");

        // Each key of hiddenFields becomes a Field with that key as name and the converted value
        // as text, linked back through screenHiddenFields.
        if (jHiddenFields != null) {
            // The whole loop sits inside one try, so the first key whose value fails to convert or
            // cast to String stops processing; hidden fields added before it are kept.
            try {
                Iterator<String> iterator = jHiddenFields.keys();

                while (iterator.hasNext()) {
                    String hiddenFieldKey = iterator.next();

                    Field field = new Field();
                    field.name = hiddenFieldKey;
                    field.text = (String) JSON.fromJson(jHiddenFields.get(hiddenFieldKey));
                    field.screenHiddenFields = screen;
                    screen.hiddenFields.add(field);
                }
            } catch (Exception ignored) {
            }
        }

        JSONArray jChildScreens = jScreen.optJSONArray("childScreens");

        if (jChildScreens != null) {
            for (int i = 0; i < jChildScreens.length(); i++) {
                JSONObject jChildScreen = jChildScreens.optJSONObject(i);

                if (jChildScreen == null) {
                    continue;
                }

                // Children are parsed with this screen as their parent and appended in JSON order;
                // entries that are not objects are skipped.
                Screen childScreen = parseScreenJson(jChildScreen
                    , screen, appVersion);
                screen.childScreens.add(childScreen);
            }
        }

        JSONArray jDialogs = jScreen.optJSONArray("dialogs");

        if (jDialogs != null) {
            for (int i = 0; i < jDialogs.length(); i++) {
                JSONObject jDialog = jDialogs.optJSONObject(i);

                if (jDialog == null) {
                    continue;
                }

                // parseDialog appends the dialog to screen.dialogs itself, so nothing is returned
                // here.
                parseDialog(jDialog, screen);
            }
        }

        // parse screenLayouts
        JSONArray jScreenLayouts = jScreen.optJSONArray("screenLayouts");

        if (jScreenLayouts != null) {
            for (int i = 0; i < jScreenLayouts.length(); i++) {
                JSONObject jScreenLayout = jScreenLayouts.optJSONObject(i);
                if (jScreenLayout == null) {
                    continue;
                }
                parseScreenLayout(jScreenLayout, screen);
            }
        }

        return screen;
    }

    /**
     * parse screen layout
     */
    private static void parseScreenLayout(JSONObject jScreenLayout, Screen screen) {
        // A screen layout keeps its layout-id and min-width (0 when missing), and is appended to
        // the screen only after all its sections have been parsed.
        ScreenLayout screenLayout = new ScreenLayout();
        screenLayout.screen = screen;
        screenLayout.layoutId = jScreenLayout.optString("layout-id");
        screenLayout.minWidth = jScreenLayout.optInt("min-width");

        // sections
        JSONArray jSections = jScreenLayout.optJSONArray("sections");
        if (jSections != null) {
            for (int i = 0; i < jSections.length(); i++) {
                JSONObject jSection = jSections.optJSONObject(i);
                if (jSection == null) {
                    continue;
                }
                parseScreenLayoutSection(jSection, screenLayout);
            }
        }
        screen.screenLayouts.add(screenLayout);
    }

    /**
     * parse screen layout section
     */
    private static void parseScreenLayoutSection(JSONObject jSection, ScreenLayout screenLayout) {
        Section section = new Section();
        section.screenLayout = screenLayout;
        section.name = jSection.optString("name");

        JSONArray jFields = jSection.optJSONArray("fields");
        if (jFields != null) {
            try {
                // If the conversion throws, section.fields keeps whatever value the Section object
                // already had.
                section.fields = JSON.toList(jFields);
            } catch (JSONException ignored) {
            }
        }

        screenLayout.sections.add(section);
    }

    /**
     * parse field layout
     */
    private static void parseFieldLayout(JSONObject jFieldLayout, Field field) {
        // Container fields are parsed with no screen and no conditional, so their only link back
        // is the fieldLayout set below; a field can collect several layouts, each with its own
        // min-width.
        FieldLayout fieldLayout = new FieldLayout();
        fieldLayout.field = field;
        fieldLayout.layoutId = jFieldLayout.optString("layout-id");
        fieldLayout.minWidth = jFieldLayout.optInt("min-width");

        parseFields(fieldLayout.containerFields, jFieldLayout
                .optJSONArray("containerFields"), false, null, null);

        for (Field containerField : fieldLayout.containerFields) {
            containerField.fieldLayout = fieldLayout;
        }
        field.fieldLayouts.add(fieldLayout);
    }

    /**
     * parse dialog
     */
    private static void parseDialog(JSONObject jDialog, Screen screen) {
        // Dialog fields are parsed without a screen and get the dialog as their back-reference;
        // the layout, if present, is attached to the dialog because the field argument is null.
        TDDialog dialog = new TDDialog();
        dialog.setScreen(screen);
        dialog.setName(jDialog.optString("name"));
        dialog.setTransition(jDialog.optString("transition"));
        dialog.setDuration(jDialog.optInt("duration"));
        dialog.setData(jDialog.optJSONObject("data"));

        parseFields(dialog.getFields(), jDialog.optJSONArray("fields"), false, null, null);

        for (Field containerField : dialog.getFields()) {
            containerField.dialog = dialog;
        }
        parseLayout(jDialog.optJSONObject("layout"), null, dialog);
        screen.dialogs.add(dialog);
    }

    /**
     * parse screen conditionals
     */
    private static void parseConditionals(Screen screen, JSONArray jConditionals) {
        // Each conditional keeps the field name, type and value from the JSON plus its own fields,
        // which reference both the screen and the conditional.
        if (jConditionals == null || jConditionals.length() == 0) {
            return;
        }

        for (int i = 0; i < jConditionals.length(); ++i) {
            // save conditionals

            JSONObject jConditional = jConditionals
                .optJSONObject(i);

            if (jConditional == null) {
                continue;
            }

            Conditional conditional = new Conditional();
            conditional.screen = screen;
            conditional.fieldName = jConditional.optString("fieldName");
            conditional.type = jConditional.optString("type");
            conditional.value = jConditional.optString("value");

            parseFields(conditional.fields, jConditional
                .optJSONArray("fields"), false, screen, conditional);

            screen.conditionals.add(conditional);
        }
    }

    /**
     * parse screen fields
     */
    public static void parseFields(List<Field> parsedFields
        , JSONArray jFields, boolean isFooter, Screen screen, Conditional conditional) {
        // Parsed fields are appended to the caller's list; a null or empty array leaves that list
        // untouched.
        if (jFields == null || jFields.length() == 0) {
            return;
        }

        for (int i = 0; i < jFields.length(); i++) {

            JSONObject jField = jFields
                .optJSONObject(i);

            if (jField == null) {
                continue;
            }

            // The target list is handed to parseField before the field is added, so the field's
            // fields reference points at the list it ends up in.
            Field field = parseField(jField
                , parsedFields, isFooter, screen, conditional);
            parsedFields.add(field);
        }
    }

    /**
     * parse screen field
     */
    public static Field parseField(JSONObject jField, List<Field> parsedFields
        , boolean isFooter, Screen screen, Conditional conditional) {
        // Builds one field with all its nested parts; screen and conditional may be null, as for
        // dialog and container fields.
        Field field = new Field();

        field.conditional = conditional;

        // remember the screen
        if (isFooter) {
            field.screenFooter = screen;
        } else {
            field.screen = screen;
        }

        // keep a reference to the list this field belongs to
        field.fields = parsedFields;

        field.name = jField.optString("name");
        field.type = jField.optString("type");

        JSONObject jsonObjectOsController =
            jField.optJSONObject("osController");
        if (jsonObjectOsController != null) {
            field.osController = jsonObjectOsController.optString("iOS");
        }

        field.requestKey = jField.optString("requestKey");
        field.title = jField.optString("title");
        field.color = jField.optString("color");
        field.textColor = jField.optString("textColor");
        field.image = jField.optString("image");

        JSONObject jAction = jField
            .optJSONObject("action");
        // The field action has the field as owner and no screen; it is null when the field has no
        // action.
        field.action = parseAction(jAction, field, null);

        field.text = jField.optString("text");

        JSONObject jAccessibility = jField.optJSONObject("accessibility");
        if (jAccessibility != null) {
            field.accessibilityLabel = jAccessibility
                .optString("label");
        }

        String params = jField.optString("params");

        parseParams(params, field.params);

        // The raw padding string is always kept, while a Padding object is only built when the
        // string is non-empty, so field.padding is left unset otherwise.
        field.dbPadding = jField.optString("padding");

        if (!field.dbPadding.isEmpty()) {
            Padding padding = new Padding(field.dbPadding);
            field.padding = padding;
        }

        field.placeholder = jField.optString("placeholder");

        JSONArray jLinks = jField.optJSONArray("links");

        if (jLinks != null) {
            // Field links are owned by the field, with no option.
            List<Link> links = parseLinks(JSONUtils.asJsonObjectList(jLinks), null, field);
            field.links.addAll(links);
        }

        JSONArray jOptions = jField
            .optJSONArray("options");

        parseOptions(field, jOptions);

        JSONArray jRules = jField
            .optJSONArray("rules");

        parseRules(field, jRules);

        Object fieldData = jField.opt("data");

        if (fieldData != null) {
            field.data.put("field_data", fieldData);
        }

        // Field layouts are parsed in order; each nested container field is linked to its layout
        // inside parseFieldLayout.
        JSONArray jFieldLayouts = jField.optJSONArray("fieldLayouts");
        if (jFieldLayouts != null) {
            for (int i = 0; i < jFieldLayouts.length(); ++i) {
                JSONObject jFieldLayout = jFieldLayouts.optJSONObject(i);
                if (jFieldLayout == null) {
                    continue;
                }
                parseFieldLayout(jFieldLayout, field);
            }
        }

        JSONObject jLayout = jField.optJSONObject("layout");
        // Nothing is assigned when the field has no layout object.
        parseLayout(jLayout, field, null);

        return field;
    }

    // Creates a Layout and links it both ways to the field or dialog that was passed. Numbers are
    // read with optDouble, which gives NaN for a missing or non-numeric key, so only present
    // values overwrite the Layout's defaults, narrowed to float. Anchor and other reference
    // strings are stored as null instead of "" when absent, so "not set" is always null.
    private static void parseLayout(@Nullable JSONObject jLayout,
                                    @Nullable Field field,
                                    @Nullable TDDialog dialog) {

        if (jLayout == null) {
            return;
        }

        Layout layout = new Layout();

        if (field != null) {
            field.layout = layout;
        }

        if (dialog != null) {
            dialog.setLayout(layout);
        }

        layout.field = field;
        layout.dialog = dialog;
        layout.font = Font.fromValue(jLayout.optString("font"));
        layout.textAlign = TextAlign.fromValue(jLayout.optString("text-align"));

        double fontSize = jLayout.optDouble("font-size");
        if (!Double.isNaN(fontSize)) {
            layout.fontSize = (float) fontSize;
        }

        double fontSizeMax = jLayout.optDouble("font-size-max");
        if (!Double.isNaN(fontSizeMax)) {
            layout.fontSizeMax = (float) fontSizeMax;
        }

        layout.backgroundStyle = BackgroundStyle.fromValue(jLayout.optString("background-style"));

        double cornerRadius = jLayout.optDouble("corner-radius");
        if (!Double.isNaN(cornerRadius)) {
            layout.cornerRadius = (float) cornerRadius;
        }

        double borderThickness = jLayout.optDouble("border-thickness");
        if (!Double.isNaN(borderThickness)) {
            layout.borderThickness = (float) borderThickness;
        }

        String borderColor = jLayout.optString("border-color");
        if (!borderColor.isEmpty()) {
            // The border colour string is resolved to a colour value at parse time through
            // ApiInstance.appContext, and only when the string is non-empty.
            layout.borderColor = ColorUtils.colorForColorString(ApiInstance.appContext, borderColor);
        }

        layout.alignXParent = AlignXParent.fromValue(jLayout.optString("align-x-parent"));
        layout.alignYParent = AlignYParent.fromValue(jLayout.optString("align-y-parent"));
        String anchorXTo = jLayout.optString("anchor-x-to");
        layout.anchorXTo = anchorXTo.isEmpty() ? null : anchorXTo;
        layout.anchorXAlign = AnchorXAlign.fromValue(jLayout.optString("anchor-x-align"));
        String anchorYTo = jLayout.optString("anchor-y-to");
        layout.anchorYTo = anchorYTo.isEmpty() ? null : anchorYTo;
        layout.anchorYAlign = AnchorYAlign.fromValue(jLayout.optString("anchor-y-align"));

        // left anchors
        String anchorLeftToLeft = jLayout.optString("anchor-left-to-left");
        layout.anchorLeftToLeft = anchorLeftToLeft.isEmpty() ? null : anchorLeftToLeft;
        String anchorLeftToRight = jLayout.optString("anchor-left-to-right");
        layout.anchorLeftToRight = anchorLeftToRight.isEmpty() ? null : anchorLeftToRight;

        // right anchors
        String anchorRightToRight = jLayout.optString("anchor-right-to-right");
        layout.anchorRightToRight = anchorRightToRight.isEmpty() ? null : anchorRightToRight;
        String anchorRightToLeft = jLayout.optString("anchor-right-to-left");
        layout.anchorRightToLeft = anchorRightToLeft.isEmpty() ? null : anchorRightToLeft;

        // top anchors
        String anchorTopToTop = jLayout.optString("anchor-top-to-top");
        layout.anchorTopToTop = anchorTopToTop.isEmpty() ? null : anchorTopToTop;
        String anchorTopToBottom = jLayout.optString("anchor-top-to-bottom");
        layout.anchorTopToBottom = anchorTopToBottom.isEmpty() ? null : anchorTopToBottom;

        // bottom anchors
        String anchorBottomToBottom = jLayout.optString("anchor-bottom-to-bottom");
        layout.anchorBottomToBottom = anchorBottomToBottom.isEmpty() ? null : anchorBottomToBottom;
        String anchorBottomToTop = jLayout.optString("anchor-bottom-to-top");
        layout.anchorBottomToTop = anchorBottomToTop.isEmpty() ? null : anchorBottomToTop;

        // Visibility defaults to true when the key is missing.
        layout.visible = jLayout.optBoolean("visible", true);
        layout.width = Size.fromValue(jLayout.optString("width"));
        layout.height = Size.fromValue(jLayout.optString("height"));

        double aspectRatio = jLayout.optDouble("aspect-ratio");
        if (!Double.isNaN(aspectRatio)) {
            layout.aspectRatio = (float) aspectRatio;
        }

        String backgroundColor = jLayout.optString("background-color");
        layout.backgroundColor = backgroundColor.isEmpty() ? null : backgroundColor;

        // the json may contain `below-multiple` variable
        JSONArray jBelowMultipleVertically = jLayout.optJSONArray("below-multiple");
        if (jBelowMultipleVertically != null) {
            try {
                // On failure the error is logged and belowMultiple keeps its previous value.
                layout.belowMultiple = JSON.toList(jBelowMultipleVertically);
            } catch (JSONException e) {
                String msg = e.getMessage();
                Logger.TDLogE(ScreenParser.class, "error: " + msg);
            }
        }

        String imagePadding = jLayout.optString("image-padding");
        if (!imagePadding.isEmpty()) {
            // Image padding follows the same rule as field padding: a Padding is only created for
            // a non-empty string.
            Padding padding = new Padding(imagePadding);
            layout.imagePadding = padding;
        }

        String wireframe = jLayout.optString("wireframe");
        layout.wireframe = wireframe.isEmpty() ? null : wireframe;

        double letterSpacing = jLayout.optDouble("letter-spacing");
        if (!Double.isNaN(letterSpacing)) {
            layout.letterSpacing = (float) letterSpacing;
        }

        double lineHeight = jLayout.optDouble("line-height");
        if (!Double.isNaN(lineHeight)) {
            layout.lineHeight = (float) lineHeight;
        }

        double elevation = jLayout.optDouble("elevation");
        if (!Double.isNaN(elevation)) {
            layout.elevation = (float) elevation;
        }
    }

    /**
     * parse params from the string, separated by pipe characters
     */
    private static void parseParams(String params, ArrayList<String> outParams) {
        // Splits on a literal pipe, escaped because split takes a regular expression, and appends
        // to the list without clearing it. An empty string adds nothing; "a||b" adds "a", "" and
        // "b", while trailing empty pieces are dropped, so "a|b|" adds only "a" and "b".
        if (params.isEmpty()) {
            return;
        }
        String[] paramsArr = params.split("\\|");
        for (String param : paramsArr) {
            outParams.add(param);
        }
    }

    /**
     * parse field options
     */
    private static void parseOptions(Field field, JSONArray jOptions) {
        // Each option entry is either a plain string, which sets only the text, or an object with
        // text, value, name, selected (default false), score (default 0) and links. An entry of
        // any other type still adds an option with only its field set. Each entry has its own try,
        // so one failing entry is skipped without stopping the rest.
        if (jOptions == null) {
            return;
        }
        for (int i = 0; i < jOptions.length(); i++) {
            try {
                Object jOptionObj = jOptions.get(i);

                if (jOptionObj == null) {
                    continue;
                }

                FieldOption option = new FieldOption();
                option.field = field;

                if (jOptionObj instanceof String) {
                    String currOption = (String) jOptionObj;
                    option.text = currOption;
                } else if (jOptionObj instanceof JSONObject) {
                    JSONObject jOption = (JSONObject) jOptionObj;
                    JSONObject currOption = jOption;

                    option.text = currOption.optString("text");
                    option.value = currOption.optString("value");
                    option.name = currOption.optString("name");
                    option.selected = currOption.optBoolean("selected", false);
                    option.score = currOption.optInt("score");

                    JSONArray jLinks = currOption.optJSONArray("links");

                    if (jLinks != null) {
                        List<Link> links = parseLinks(JSONUtils.asJsonObjectList(jLinks), option, null);
                        option.links.addAll(links);
                    }
                }

                field.options.add(option);
            } catch (Exception ignored) {
            }
        }
    }

    // Returns null only when the list itself is null; otherwise it returns a list, possibly empty,
    // with null entries skipped. Callers here pass either an option or a field as owner and null
    // for the other.
    public static List<Link> parseLinks(List<JSONObject> jLinks, FieldOption fieldOption, Field field) {
        if (jLinks == null) {
            return null;
        }
        List<Link> links = new ArrayList<>();
        for (JSONObject jLink : jLinks) {
            if (jLink == null) {
                continue;
            }
            Link link = new Link();
            link.fieldOption = fieldOption;
            link.field = field;
            link.range = jLink.optString("range");
            link.string = jLink.optString("string");
            link.url = jLink.optString("url");

            links.add(link);
        }
        return links;
    }

    /**
     * parse field rules
     */
    private static void parseRules(Field field, JSONArray jRules) {

        // Each rule object becomes a Rule with type, score (0 if missing), comparator and its
        // question list; non-object entries are skipped.
        if (jRules == null) {
            return;
        }

        for (int i = 0, rulesLength = jRules.length(); i < rulesLength; i++) {
            // save rules

            JSONObject jRule = jRules
                .optJSONObject(i);

            if (jRule == null) {
                continue;
            }

            List<String> questions = new ArrayList<>();

            JSONArray jQuestions = jRule.optJSONArray("questions");

            if (jQuestions != null) {
                for (int j = 0, questionsLength = jQuestions.length(); j < questionsLength; j++) {
                    try {
                        Object q = jQuestions.get(j);

                        // Questions are stored through toString, so a numeric question 3 becomes
                        // "3"; a question that cannot be read is logged and left out.
                        String optQuestion = q.toString();
                        questions.add(optQuestion);
                    } catch (JSONException e) {
                        String msg = e.getMessage();
                        Logger.TDLogE(ScreenParser.class, "parseRules,"
                            + " questions parsing error: " + msg);
                    }
                }
            }


            Rule rule = new Rule(
                jRule.optString("type")
                , jRule.optInt("score")
                , jRule.optString("comparator")
                , questions
                , field
            );

            field.rules.add(rule);
        }
    }

    // Public entry point for an action with no owning field or screen.
    public static Action parseAction(JSONObject jAction) {
        return parseAction(jAction, null, null);
    }

    /**
     * parse action
     */
    private static Action parseAction(JSONObject jAction, Field field, Screen screen) {
        // Returns null for an absent action. preNavigation and postNavigation are pipe-separated
        // strings that become lists through parseParams.
        if (jAction == null) {
            return null;
        }
        Action action = new Action();
        action.type = jAction.optString("type");
        action.value = jAction.optString("value");
        action.needsValidation = jAction
            .optBoolean("needsValidation", false);
        action.field = field;
        action.data = jAction.optJSONObject("data");
        action.method = jAction.optString("method");
        action.screen = screen;
        action.trackingKey = jAction.optString("trackingKey");

        String preNavigation = jAction.optString("preNavigation");
        parseParams(preNavigation, action.preNavigation);
        String postNavigation = jAction.optString("postNavigation");
        parseParams(postNavigation, action.postNavigation);

        return action;
    }

    /**
     * load screen files from assets directory
     */
    public static List<Screen> loadScreensFromAssets(String[] allAssets, Context context, int appVersion) {
        // Returns the parsed screens for the given asset paths without saving them; the caller
        // stores them.
        List<Screen> parsedScreens = new ArrayList<>();

        List<String> assetsToLoad = new ArrayList<>();

        // Outside SDK mode, each asset is checked against the database by screen name and app
        // version, so only screens not yet stored for this version are parsed. In SDK mode every
        // asset is parsed.
        if (!Misc.isSdk()) {
            // All the existence queries run inside one ActiveAndroid transaction, and
            // endTransaction runs in finally so the transaction is closed even if a query throws.
            ActiveAndroid.beginTransaction();
            try {
                for (String name : allAssets) {
                    // The screen name is the file name without its folders and extension, e.g.
                    // "Screens/onboarding/welcome.json" becomes "Screens/onboarding/welcome" and
                    // then "welcome"; replace removes every ".json" occurrence, not only the
                    // suffix.
                    String baseName = name.replace(".json", "");

                    int index = baseName.lastIndexOf("/");
                    String screenName = baseName.substring(index + 1, baseName.length());

                    boolean screenExists = new Select().from(Screen.class).where("name = ? AND appVersion = ?", screenName, appVersion).exists();

                    if (!screenExists) {
                        assetsToLoad.add(name);
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } else {
            assetsToLoad.addAll(Arrays.asList(allAssets));
        }

        // delete all users when the database was upgraded from a version below 4
        if (DatabaseHelper.upgradedFrom != -1 && DatabaseHelper.upgradedFrom < 4) {
            ApiInstance.data.deleteUsers();
        }

        for (String assetName : assetsToLoad) {

            Screen screen = null;
            // A failure to read or parse one asset is logged and that screen is left out, so the
            // other assets still load.
            try {
                JSONObject rootObj = new JSONObject(Misc.loadFileFromAssets(context, assetName));
                screen = parseScreenJson(rootObj, null, appVersion);
            } catch (Exception e) {
                String msg = e.getMessage();
                Logger.TDLogE(ScreenParser.class, "exception: " + msg);
            }
            if (screen != null) {
                parsedScreens.add(screen);
            }
        }

        return parsedScreens;
    }

    /**
     * Load initial set of screens from app bundle, if missing, and save them
     */
    public static synchronized void loadInitialScreens(Context context) {
        // The build version code is the appVersion used in the existence check, so after an app
        // update no stored screen matches and every bundled screen is parsed and saved again. The
        // method is synchronized so concurrent calls do not interleave the check and the save.
        String[] initialScreensList = getInitialScreensList(context);
        int appVersion = Misc.getBuildVersionCode(context);
        List<Screen> initialScreens = ScreenParser.loadScreensFromAssets(initialScreensList, context, appVersion);

        ApiInstance.data.saveScreens(initialScreens);
    }

    // An IOException ends the scan, but the paths collected before it are still returned.
    private static String[] getInitialScreensList(Context context) {
        ArrayList<String> initialScreensList = new ArrayList<>();

        try {
            scanScreensDir(context, "Screens", initialScreensList);
        } catch (IOException ignored) {
        }
        return initialScreensList.toArray(new String[0]);
    }

    // recursively scan through screens subdir
    private static void scanScreensDir(Context context, String dirName, ArrayList<String> initialScreensList) throws IOException {
        // Paths are built relative to the assets root, e.g. "Screens/sub/x.json"; any entry not
        // ending in ".json" is listed as a directory and scanned recursively.
        String[] list = context.getAssets().list(dirName);
        for (int i = 0; i < list.length; i++) {
            String item = list[i];
            if (item.endsWith(".json")) {
                // it's a JSON file
                initialScreensList.add(dirName + "/" + item);
            } else {
                // it's a directory
                scanScreensDir(context, dirName + "/" + item, initialScreensList);
            }
        }
    }
}
