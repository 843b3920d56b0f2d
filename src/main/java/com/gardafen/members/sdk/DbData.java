/*
 * Stores the SDK's screen definitions, geofencing campaigns, users and auth records in
 * ActiveAndroid tables, and derives the key used for the encrypted SQLite database. Screens are
 * saved as a tree. The save path (saveScreens, saveScreenToDbInternal, updateScreenData,
 * saveFieldToDb) flattens in-memory lists, JSON and maps into db* columns and saves each child
 * row. The read path (getScreenByName, getScreenByIdentifier, prepareDbScreen, prepareDbFields)
 * rebuilds those members from the child rows. Screens whose params contain
 * TDScreenOptionHasSensitiveData can live in ApiInstance.dataManager memory instead, and screen
 * lookups check those maps first. initDb must run before anything else, because it installs this
 * class as ApiInstance.data, derives the key and initializes ActiveAndroid.
 */
package com.gardafen.members.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;

import androidx.annotation.Nullable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.ui.Size;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;
import com.gardafen.members.sdk.views.Padding;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Data contract on ActiveAndroid models; transient members such as lists, JSON and
 * padding objects are mirrored in db* columns that are filled before each save and parsed back
 * after each load.
 */
@SuppressWarnings("RedundantIfStatement")
public final class DbData extends Data {
    public static final boolean NO_DB = false;

    @Override
    public User currentUser() {
        // Reloads the first User row on every call and overwrites ApiInstance.currentUser with it,
        // so the static becomes null once no User row is left.
        ApiInstance.currentUser = new Select().from(User.class).executeSingle();
        return ApiInstance.currentUser;
    }

    @Override
    public Screen getScreenByName(String name) {
        if (name == null || name.isEmpty()) return null;

        // A sensitive screen held in memory is returned as it is, without prepareDbScreen, and is
        // not copied, unlike in getScreenByIdentifier.
        if (ApiInstance.dataManager.secureScreenByNames.containsKey(name)) {
            return ApiInstance.dataManager.secureScreenByNames.get(name);
        }

        // Rows are sorted by timestamp ascending and the last one is taken, so when several rows
        // share a name the newest wins; for example, rows stamped 100 and 200 yield the 200 row.
        List<Screen> results = new Select().from(Screen.class).where("name = ?", name).orderBy("timestamp ASC").execute();
        if (results == null || results.size() == 0) return null;
        Screen r = results.get(results.size() - 1);
        // Without this call the returned screen would carry only its own columns, with no fields,
        // params, data, dialogs or layouts rebuilt.
        prepareDbScreen(r);

        String actionStr = r.action != null ? " action: " + r.action.type + " : " + r.action.value : "";
        Logger.TDLogV(this, " getScreenByName: " + r.name + " | " + r.identifier + " | " + r.osController + " | " + actionStr + " | " + r.hashCode);
        return r;
    }

    @Override
    public void saveScreens(List<Screen> screens) {
        // The whole batch is one transaction: an exception from any screen skips
        // setTransactionSuccessful, so endTransaction rolls back every screen saved so far in the
        // loop.
        ActiveAndroid.beginTransaction();
        try {
            for (Screen r : screens) {
                saveScreenToDbInternal(r);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public List<GeoCampaign> getGeoCampaigns() {
        List<GeoCampaign> results = new ArrayList<>();
        // The campaign list and the geofence and notification queries for each campaign all run
        // inside one transaction.
        ActiveAndroid.beginTransaction();
        try {
            List<GeoCampaign> fromDb = new Select().from(GeoCampaign.class).execute();
            for (GeoCampaign geoCampaign : fromDb) {
                geoCampaign.geofences = geoCampaign.dbGeofences();

                geoCampaign.notifications = geoCampaign.dbNotifications();
                for (Notification notification : geoCampaign.notifications) {
                    // Only actions that have stored bytes get action.data rebuilt from their UTF-8
                    // JSON text; a parse failure leaves action.data unchanged.
                    if (notification.action != null && notification.action.dbData != null) {
                        deSerializeActionData(notification.action);
                    }
                }

                results.add(geoCampaign);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return results;
    }

    @Override
    public Notification getNotificationByName(String name) {
        if (name == null || name.isEmpty()) return null;
        Notification result = new Select().from(Notification.class).where("name = ?", name).executeSingle();
        if (result == null) return null;

        // handle Data deserialization
        result.setData(Data.deSerializeData(result.dbData));

        // handle actionData deserialization
        if (result.action != null && result.action.dbData != null) {
            deSerializeActionData(result.action);
        }
        return result;
    }

    @Override
    public List<MonitoredGeofence> getMonitoredGeofences() {
        return new Select().from(MonitoredGeofence.class).execute();
    }

    @Override
    public TDGeofence getGeofenceById(String id) {
        if (id == null || id.isEmpty()) return null;
        // Looks up by the geofence_id column, not by the row id; an empty or null id returns null
        // without a query.
        TDGeofence result = new Select().from(TDGeofence.class).where("geofence_id = ?", id).executeSingle();
        if (result == null) return null;
        return result;
    }

    @Override
    public GeoCampaign getGeoCampaignByName(String name) {
        if (name == null || name.isEmpty()) return null;
        GeoCampaign result = new Select().from(GeoCampaign.class).where("name = ?", name).executeSingle();
        if (result == null) return null;
        // Both relation lists are loaded, but unlike getGeoCampaigns and getNotificationByName,
        // the notifications' action data is not rebuilt here.
        result.notifications = result.dbNotifications();
        result.geofences = result.dbGeofences();
        return result;
    }

    @Override
    public void updateGeoCampaign(GeoCampaign geoCampaign, List<Notification> newNotifications) {
        // Old notifications are taken from the list the campaign object currently holds; entries
        // with a null id were never saved, so there is no row to delete. No transaction wraps this
        // method, so each delete and save commits on its own.
        for (Notification notification : geoCampaign.notifications) {
            if (notification.getId() == null) continue;

            if (notification.action != null) {
                notification.action.delete();
            }
            notification.delete();
        }
        geoCampaign.notifications = newNotifications;

        // Only the updated column changes, set from updatedDate on the row with this name; all
        // other campaign columns keep their stored values.
        new Update(GeoCampaign.class).set("updated = " + geoCampaign.updatedDate).where("name = ?", geoCampaign.name).execute();

        List<Notification> updatedNotifications = geoCampaign.notifications;
        for (Notification notification : updatedNotifications) {
            // Each new notification is pointed back at the campaign, and its action is saved first
            // so that the action has a row when the notification is saved with its reference.
            notification.campaign = geoCampaign;
            if (notification.action != null) {
                if (notification.action.data != null) {
                    // Action JSON is stored as UTF-8 text bytes, the same form that
                    // deSerializeActionData parses back.
                    notification.action.dbData = notification.action.data.toString().getBytes(Charset.forName("UTF-8"));
                }
                notification.action.save();
            }
            notification.save();
        }
    }

    @Override
    public void deleteGeoCampaign(GeoCampaign geoCampaign) {
        if (geoCampaign == null) return;
        ActiveAndroid.beginTransaction();
        try {
            // Deletion follows the rows linked in the database, not the in-memory lists, so
            // notifications added to the object but never saved are not touched.
            List<Notification> fromDb = geoCampaign.dbNotifications();

            for (Notification notification : fromDb) {
                if (notification.getId() == null) continue;

                if (notification.action != null) {
                    notification.action.delete();
                }
                notification.delete();
            }

            List<TDGeofence> geofences = geoCampaign.dbGeofences();
            for (TDGeofence geofence : geofences) {
                if (geofence.getId() == null) continue;
                geofence.delete();
            }

            // The campaign row is removed last, after its notifications, their actions and its
            // geofences, all inside one transaction.
            geoCampaign.delete();

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void saveGeoCampaign(GeoCampaign geoCampaign) {
        // The campaign is saved before its notifications and geofences, in one transaction. Any
        // exception stops the remaining saves, is logged, and rolls back those already made.
        ActiveAndroid.beginTransaction();
        try {
            geoCampaign.save();
            List<Notification> notifications = geoCampaign.notifications;
            for (Notification notification : notifications) {
                if (notification.action != null) {
                    if (notification.action.data != null) {
                        notification.action.dbData = notification.action.data.toString().getBytes(Charset.forName("UTF-8"));
                    }
                    notification.action.save();
                }
                notification.save();
            }

            for (TDGeofence geofence : geoCampaign.geofences) {
                geofence.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception exc) {
            Logger.TDLogE(DbData.class, "saveGeoCampaign failed: " + exc.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Rebuilds a loaded screen's transient members from its rows. Child screens are prepared
     * recursively first, then fields, footer and hidden fields, conditionals, dialogs, action
     * data, data and layouts, so any depth of child screens comes back complete.
     */
    private void prepareDbScreen(Screen s) {
        s.params = deSerializeStrings(s.dbParams);

        // child screens
        List<Screen> childScreens = s.dbChildScreens();
        s.childScreens = childScreens;
        for(Screen screen : s.childScreens) {
            prepareDbScreen(screen);
        }

        // fields, footerFields and hiddenFields
        List<Field> fields = s.dbFields();
        s.fields = fields;
        prepareDbFields(s.fields);

        // can't display fields with conditionals outside of form, so remove them
        for(int i = 0; i < s.fields.size(); i++) {
            Field field = s.fields.get(i);
            if (field.conditional != null) {
                s.fields.remove(field);
                i--;
            }
        }

        List<Field> footerFields = s.dbFooterFields();
        s.footerFields = footerFields;
        prepareDbFields(s.footerFields);

        List<Field> hiddenFields = s.dbHiddenFields();
        s.hiddenFields = hiddenFields;
        prepareDbFields(s.hiddenFields);

        // conditionals
        List<Conditional> conditionals = s.dbConditionals();
        s.conditionals = conditionals;
        for(Conditional conditional : s.conditionals) {
            List<Field> condFields = conditional.dbFields();
            conditional.fields = condFields;
            prepareDbFields(conditional.fields);
        }

        // dialogs
        List<TDDialog> dialogs = s.dialogs = s.dbDialogs();
        for(TDDialog dialog : dialogs) {
            dialog.setFields(dialog.dbFields());
            prepareDbFields(dialog.getFields());
            deSerializeDialogData(dialog);

            dialog.setLayout(new Select().from(Layout.class).where("dialog = ?", dialog.getId()).executeSingle());
            prepareDbLayout(dialog.getLayout());
        }

        // action data
        if (s.action != null && s.action.dbData != null) {
            deSerializeActionData(s.action);
        }

        // deserialize data
        s.data = Data.deSerializeData(s.dbData);

        // screenLayouts
        List<ScreenLayout> layouts = s.dbScreenLayouts();
        s.screenLayouts = layouts;
        for(ScreenLayout layout : s.screenLayouts) {
            List<Section> sections = layout.dbSections();
            layout.sections = sections;
            for(Section section : layout.sections) {
                // A section's field names are stored as one pipe-joined string and split back
                // here.
                section.fields = deSerializeStrings(section.dbFields);
            }
        }
    }

    @Override
    public void prepareDbFields(List<Field> fields) {
        // options, rules, options and rules links, paddings
        for(Field field : fields) {
            field.params = deSerializeStrings(field.dbParams);

            field.links = field.dblinks();

            field.options = field.dbOptions();
            field.rules = field.dbRules();

            for(FieldOption option : field.options) {
                option.links = option.dbLinks();
            }
            for(Rule rule : field.rules) {
                rule.setQuestions(deSerializeStrings(rule.dbQuestions));
            }

            // Padding is parsed only when the stored string is non-empty; otherwise field.padding
            // keeps whatever value it had.
            if (! field.dbPadding.isEmpty())
                field.padding = new Padding(field.dbPadding);

            if (field.action != null) {
                if (field.action.dbData != null) {
                    deSerializeActionData(field.action);
                }
                // The navigation lists are rebuilt even when the action has no stored data bytes.
                field.action.preNavigation = deSerializeStrings(field.action.dbPreNavigation);
                field.action.postNavigation = deSerializeStrings(field.action.dbPostNavigation);
            }

            field.params = deSerializeStrings(field.dbParams);

            field.data = Data.deSerializeData(field.dbData);

            // The field's layout is the Layout row whose field column holds this field's id, or
            // null when there is none.
            field.layout = new Select().from(Layout.class).where("field = ?", field.getId()).executeSingle();
            prepareDbLayout(field.layout);

            field.fieldLayouts = field.dbFieldLayouts();
            for (FieldLayout layout : field.fieldLayouts) {
                layout.containerFields = layout.dbContainerFields();
                prepareDbFields(layout.containerFields);
            }
        }
    }

    /**
     * Any decoding or JSON parse failure is swallowed, leaving action.data as it was.
     */
    private static void deSerializeActionData(Action action) {
        try {
            action.data = new JSONObject(new String(action.dbData, "UTF-8"));
        } catch(Exception ignored) {}
    }

    private static void deSerializeDialogData(TDDialog dialog) {
        try {
            dialog.setData(new JSONObject(new String(dialog.getDbData(), "UTF-8")));
        } catch(Exception ignored) {}
    }

    /**
     * The pipe is escaped because split takes a regular expression. Null or empty input gives an
     * empty, mutable list. split also drops trailing empty entries, so "a|b|" gives [a, b].
     */
    private static ArrayList<String> deSerializeStrings(String storingStr) {
        ArrayList<String> result = new ArrayList<>();
        if (storingStr == null || storingStr.isEmpty()) return result;
        result.addAll(Arrays.asList(storingStr.split("\\|")));
        return result;
    }

    /**
     * Writes one screen and then its children, each one through this same method.
     */
    private void saveScreenToDbInternal(Screen s) {
        if (s == null) return;

        // When in-memory mode is on, a sensitive screen is kept only in memory and the method
        // returns at once, so its child screens are not saved by this call either.
        if (s.params.contains("TDScreenOptionHasSensitiveData")) {
            if (ApiInstance.dataManager.dataInMemory) {
                ApiInstance.dataManager.saveScreenToMemory(s);
                return;
            }
        }

        // An identical stored version, matching name, identifier, hashCode and appVersion, is left
        // alone. A hashCode of '-1' never counts as a match, so such a screen is rewritten every
        // time.
        boolean exists = new Select().from(Screen.class).where("name = ? AND identifier = ? AND hashCode = ? AND appVersion = ? AND hashCode != '-1'", s.name, s.identifier, s.hashCode, s.appVersion).exists();
        if (exists) {
            return;
        }

        // Any older version with the same name and identifier is removed along with its child rows
        // before the new tree is written; only the first matching row is fetched and deleted.
        if (new Select().from(Screen.class).where("name = ? AND identifier = ?", s.name, s.identifier).exists()) {
            deleteScreenFromDbInternal((Screen) new Select().from(Screen.class).where("name = ? AND identifier = ?", s.name, s.identifier).executeSingle());
        }

        updateScreenData(s);
        for(Screen screen : s.childScreens) {
            saveScreenToDbInternal(screen);
        }
    }

    @Override
    public byte[] serializeData(HashMap<String, Object> data) {
        return serializeDataInternal(data);
    }

    private static byte[] serializeDataInternal(HashMap<String, Object> data) {
        // An empty map is stored as null rather than as an empty blob.
        if (data.size() == 0) return null;

        // Each value is converted to bytes under its key plus a suffix that marks its kind: ".jo"
        // for a JSONObject, ".ja" for a JSONArray, ".se" for Java serialization. For example, key
        // "profile" holding a JSONObject becomes "profile.jo". Values of any other type, and
        // values whose conversion fails, are dropped silently.
        HashMap<String, byte[]> toStore = new HashMap<>();

        // copy the data to save
        Iterator<HashMap.Entry<String, Object>> iter = data.entrySet().iterator();
        while(iter.hasNext()) {
            HashMap.Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                try {
                    byte[] byteValue = value.toString().getBytes(Charset.forName("UTF-8"));
                    toStore.put(entry.getKey() + ".jo", byteValue);
                } catch(Exception ignored) {
                }
            } else if (value instanceof JSONArray) {
                try {
                    byte[] byteValue = value.toString().getBytes(Charset.forName("UTF-8"));
                    toStore.put(entry.getKey() + ".ja", byteValue);
                } catch(Exception ignored) {
                }
            } else if (value instanceof Serializable) {
                try {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream(512);
                    ObjectOutputStream ous = new ObjectOutputStream(bo);
                    ous.writeObject(value);

                    byte[] byteValue = bo.toByteArray();
                    toStore.put(entry.getKey() + ".se", byteValue);
                } catch(Exception ignored) {
                }
            }
        }

        // The map of byte arrays is itself Java-serialized into one array; if that fails the
        // method returns null.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(512);
            ObjectOutputStream os = new ObjectOutputStream(bo);
            os.writeObject(toStore);
            return bo.toByteArray();
        } catch(Exception ignored) {}

        return null;
    }

    /**
     * The db columns are filled and the action saved before the screen row, so the screen is saved
     * with its action reference; fields, conditionals, dialogs and layouts are saved after the
     * screen.
     */
    private void updateScreenData(Screen s) {
        if (s == null) return;

        s.dbData = serializeData(s.data);
        s.dbParams = serializeStrings(s.params);

        Action action = s.action;
        if (action != null) {
            if (action.data != null) {
                action.dbData = action.data.toString().getBytes(Charset.forName("UTF-8"));
            }
            s.action.save();
        }

        saveScreen(s);

        for(Field field : s.fields) {
            saveFieldToDb(field);
        }
        for(Field field : s.footerFields) {
            saveFieldToDb(field);
        }
        for(Field field : s.hiddenFields) {
            saveFieldToDb(field);
        }
        for (Conditional conditional : s.conditionals) {
            conditional.save();
            for(Field field : conditional.fields) {
                saveFieldToDb(field);
            }
        }
        // Dialog JSON is stored as UTF-8 text. The dialog is saved before its fields and its
        // layout.
        for (TDDialog dialog : s.dialogs) {
            if (dialog.getData() != null) {
                dialog.setDbData(dialog.getData().toString().getBytes(Charset.forName("UTF-8")));
            }

            dialog.save();
            for (Field field : dialog.getFields()) {
                saveFieldToDb(field);
            }

            if (dialog.getLayout() != null)
                saveLayoutToDb(dialog.getLayout());
        }

        // Each layout is saved before its sections, and section field names are joined with pipes
        // before each section is saved.
        for(ScreenLayout layout : s.screenLayouts) {
            layout.save();
            for(Section section : layout.sections) {
                section.dbFields = serializeStrings(section.fields);
                section.save();
            }
        }
    }

    @Override
    public void saveScreen(Screen screen) {
        screen.save();

    }

    /**
     * Converts sizes to their string values, belowMultiple to JSON array text and imagePadding to
     * its serialized form, then saves the row. A belowMultiple conversion failure is ignored and
     * leaves dbBelowMultiple as it was.
     */
    private static void saveLayoutToDb(@Nullable Layout layout) {
        if (layout == null) return;

        if (layout.width != null)
            layout.dbWidth = layout.width.stringValue();

        if (layout.height != null)
            layout.dbHeight = layout.height.stringValue();

        if (layout.belowMultiple != null) {
            try {
                layout.dbBelowMultiple = new JSONArray(layout.belowMultiple).toString();
            } catch(Exception ignored) {}
        }

        if (layout.imagePadding != null)
            layout.dbImagePadding = layout.imagePadding.serialize();

        layout.save();
    }

    /**
     * Converts back each column that saveLayoutToDb fills, but only columns that are not null;
     * malformed belowMultiple JSON leaves belowMultiple unchanged.
     */
    private void prepareDbLayout(Layout layout) {
        if (layout == null) return;

        if (layout.dbWidth != null) {
            layout.width = Size.fromValue(layout.dbWidth);
        }

        if (layout.dbHeight != null) {
            layout.height = Size.fromValue(layout.dbHeight);
        }

        if (layout.dbBelowMultiple != null) {
            try {
                layout.belowMultiple = JSON.toList(new JSONArray(layout.dbBelowMultiple));
            } catch(JSONException ignored) {}
        }

        if (layout.dbImagePadding != null) {
            layout.imagePadding = new Padding(layout.dbImagePadding);
        }
    }

    /**
     * The action is saved before the field, and the field before its options, links, field
     * layouts, layout and rules; container fields recurse through this method. field.padding must
     * not be null here, because serialize is called on it unconditionally.
     */
    private static void saveFieldToDb(Field field) {
        field.dbData = serializeDataInternal(field.data);

        if (field.action != null) {
            if (field.action.data != null) {
                field.action.dbData = field.action.data.toString().getBytes(Charset.forName("UTF-8"));
            }
            field.action.dbPreNavigation = serializeStrings(field.action.preNavigation);
            field.action.dbPostNavigation = serializeStrings(field.action.postNavigation);
            field.action.save();
        }

        field.dbParams = serializeStrings(field.params);
        field.dbPadding = field.padding.serialize();
        field.save();

        for(FieldOption option : field.options) {
            option.save();
            for(Link link : option.links) {
                link.save();
            }
        }
        for(Link link : field.links) {
            link.save();
        }

        for(FieldLayout fieldLayout : field.fieldLayouts) {
            fieldLayout.save();
            for (Field f : fieldLayout.containerFields) {
                saveFieldToDb(f);
            }
        }

        saveLayoutToDb(field.layout);

        for(Rule rule : field.rules) {
            rule.dbQuestions = serializeStrings(rule.getQuestions());
            rule.save();
        }
    }

    /**
     * Joins the values with pipes and skips empty strings. The separator follows every non-empty
     * value except the one at the last index, so ["a","b",""] gives "a|b|", which
     * deSerializeStrings reads back as [a, b]. A value that contains a pipe comes back as separate
     * entries.
     */
    private static String serializeStrings(List<String> array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            String value = array.get(i);
            if (! value.isEmpty()) {
                result.append(value);
                if (array.size() > 1 && i < array.size() - 1) {
                    result.append("|");
                }
            }
        }
        return result.toString();
    }

    /**
     * Deletes from the rows linked in the database. A null id means the screen was never saved, so
     * nothing is done. Child screens are removed recursively before the screen row itself.
     */
    private void deleteScreenFromDbInternal(Screen screen) {
        if (screen == null || screen.getId() == null) return;

        if (screen.action != null && screen.action.getId() != null) {
            screen.action.delete();
        }

        deleteFieldsFromDb(screen.dbFields());
        deleteFieldsFromDb(screen.dbFooterFields());
        deleteFieldsFromDb(screen.dbHiddenFields());

        List<Conditional> conditionals = screen.dbConditionals();
        for(Conditional conditional : conditionals) {
            if (conditional.getId() == null) continue;
            deleteFieldsFromDb(conditional.dbFields());
            conditional.delete();
        }

        List<TDDialog> dialogs = screen.dbDialogs();
        for(TDDialog dialog : dialogs) {
            if (dialog.getId() == null) continue;
            deleteFieldsFromDb(dialog.dbFields());
            dialog.delete();
        }

        List<Screen> childScreens = screen.dbChildScreens();
        for(Screen screenIt : childScreens) {
            deleteScreenFromDbInternal(screenIt);
        }

        screen.delete();
    }

    /**
     * For each saved field, deletes its action, its options with their links, its own links and
     * its rules, then the field row.
     */
    private static void deleteFieldsFromDb(List<Field> fields) {
        for(Field field : fields) {
            if (field.getId() == null) continue;
            if (field.action != null && field.action.getId() != null) {
                field.action.delete();
            }

            List<FieldOption> options = field.dbOptions();
            for(FieldOption option : options) {

                List<Link> optLinks = option.dbLinks();
                for(Link link : optLinks)
                    link.delete();

                option.delete();
            }

            List<Link> links = field.dblinks();
            for(Link link : links)
                link.delete();

            List<Rule> rules = field.dbRules();
            for(Rule rule : rules)
                rule.delete();

            field.delete();
        }
    }

    @Override
    public Screen getScreenByIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) return null;

        // A cached sensitive screen whose fields carry conditional rules is deep-copied, so
        // changes made to the returned screen do not reach the cached instance.
        if (ApiInstance.dataManager.secureScreenByIdentifiers.containsKey(identifier)) {
            Screen result = ApiInstance.dataManager.secureScreenByIdentifiers.get(identifier);
            if (result != null && ScreenUtils.hasFieldsWithConditionalRules(result))
                result = result.deepCopy(null);
            return result;
        }

        // Takes the first row with this identifier, with no ordering, unlike the timestamp-ordered
        // lookup by name.
        Screen r = new Select().from(Screen.class).where("identifier = ?", identifier).executeSingle();
        if (r == null) return null;
        prepareDbScreen(r);

        String actionStr = r.action != null ? " action: " + r.action.type + " : " + r.action.value : "";
        Logger.TDLogV(this, " getScreenByIdentifier: " + r.name + " | " + r.identifier + " | " + r.osController + " | " + actionStr + " | " + r.hashCode);
        return r;
    }

    @Override
    public void deleteInactiveGeoCampaigns(ArrayList<String> activeCampaigns) {
        // Every stored campaign whose name is not in activeCampaigns is deleted, each in its own
        // transaction; an empty list deletes all of them.
        List<GeoCampaign> geoCampaigns = new Select().from(GeoCampaign.class).execute();
        if (geoCampaigns == null || geoCampaigns.size() == 0) return;

        for (GeoCampaign geoCampaign : geoCampaigns) {
            if (! activeCampaigns.contains(geoCampaign.name)) {
                deleteGeoCampaign(geoCampaign);
            }
        }
    }

    @Override
    public List<Screen> getSecureScreens() {
        List<Screen> results = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try {
            // Selection is a substring test on the pipe-joined params column, so the option name
            // matches anywhere in the stored string.
            List<Screen> fromDb = new Select().from(Screen.class).execute();
            for (Screen screen : fromDb) {
                if (! screen.dbParams.contains("TDScreenOptionHasSensitiveData")) continue;
                prepareDbScreen(screen);
                results.add(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return results;
    }

    @Override
    public void deleteAuthCredentials() {
        // admin https creds
        List<HTTPCredential> creds = new Select().from(HTTPCredential.class).execute();
        if (creds != null && creds.size() > 0) {
            // keep only the last record, with its credentials cleared
            for (int i = 0; i < creds.size(); i++) {
                HTTPCredential cred = creds.get(i);
                if (i != creds.size() - 1) {
                    cred.delete();
                } else {
                    cred.password = "";
                    cred.user = "";
                    cred.save();
                }
            }
        }
        // Every OAuth parameter row is deleted; unlike the HTTP credentials, none is kept.
        List<OauthParams> oauths = new Select().from(OauthParams.class).execute();
        if (oauths != null) {
            for(OauthParams oauth : oauths) {
                oauth.delete();
            }
        }
    }

    /**
     * Deletes the stored tree of this screen, clears the ids on the whole in-memory tree, and
     * writes it again inside one transaction.
     */
    @Override
    public Screen reSaveScreenData(Screen s) {
        ActiveAndroid.beginTransaction();
        try {
            deleteScreenFromDbInternal(s);

            s.resetId();
            if (s.action != null) {
                s.action.resetId();
            }

            List<Field> fields = s.fields;
            for (Field field : fields) {
                resetFieldId(field);
            }
            List<Field> footerFields = s.footerFields;
            for (Field field : footerFields) {
                resetFieldId(field);
            }
            List<Field> hiddenFields = s.hiddenFields;
            for (Field field : hiddenFields) {
                resetFieldId(field);
            }

            List<Conditional> conds = s.conditionals;
            for (Conditional cond : conds) {
                cond.resetId();
                List<Field> condFields = cond.fields;
                for (Field field : condFields) {
                    resetFieldId(field);
                }
            }
            List<TDDialog> dialogs = s.dialogs;
            for (TDDialog dialog : dialogs) {
                dialog.resetId();
                List<Field> dialogFields = dialog.getFields();
                for (Field field : dialogFields) {
                    resetFieldId(field);
                }
                if (dialog.getLayout() != null)
                    dialog.getLayout().resetId();
            }
            List<ScreenLayout> layouts = s.screenLayouts;
            for (ScreenLayout layout : layouts) {
                layout.resetId();
                List<Section> sections = layout.sections;
                for (Section section : sections) {
                    section.resetId();
                }
            }

            // save the screen in memory
            if (s.params.contains("TDScreenOptionHasSensitiveData")) {
                if (ApiInstance.dataManager.dataInMemory) {
                    ApiInstance.dataManager.saveScreenToMemory(s);
                }
            }

            updateScreenData(s);
            // In in-memory mode, sensitive children go through saveScreenToDbInternal, which keeps
            // them only in memory; the other children are re-saved recursively, each one opening a
            // nested transaction inside this one.
            for (Screen screen : s.childScreens) {
                if (screen.params.contains("TDScreenOptionHasSensitiveData") && ApiInstance.dataManager.dataInMemory) {
                    saveScreenToDbInternal(screen);
                } else {
                    reSaveScreenData(screen);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // The result is read back by name, so a screen cached in memory returns the cached
        // instance; otherwise the newest stored row is prepared again.
        return ApiInstance.data.getScreenByName(s.name);
    }

    /**
     * Clears the ids on a field, its action, options with links, links, rules and each rule's
     * field, and recurses into container fields.
     */
    private static void resetFieldId(Field field) {
        if (field.action != null) {
            field.action.resetId();
        }

        field.resetId();
        List<FieldOption> fieldOptions = field.options;

        for (FieldOption option : fieldOptions) {
            option.resetId();
            List<Link> optLinks = option.links;
            for (Link link : optLinks)
                link.resetId();
        }
        List<Link> links = field.links;
        for (Link link : links)
            link.resetId();

        List<Rule> rules = field.rules;
        for (Rule rule : rules) {
            rule.resetId();
            if (rule.getField() != null)
                rule.getField().resetId();
        }

        List<FieldLayout> fieldLayouts = field.fieldLayouts;
        for (FieldLayout layout : fieldLayouts) {
            layout.resetId();
            for (Field f : layout.containerFields) {
                resetFieldId(f);
            }
        }
    }

    /**
     * Synchronized on the class. Clears every row of the Screen, Field, FieldOption, Conditional,
     * TDDialog, Action, Link and Rule tables directly, without walking relations, in one
     * transaction.
     */
    public synchronized static void deleteAllScreenData() {
        ActiveAndroid.beginTransaction();
        try {
            List<Screen> screens = new Select().from(Screen.class).execute();
            if (screens != null) {
                for(Screen screen : screens) {
                    screen.delete();
                }
            }
            List<Field> fields = new Select().from(Field.class).execute();
            if (fields != null) {
                for(Field field : fields) {
                    field.delete();
                }
            }
            List<FieldOption> fieldOptions = new Select().from(FieldOption.class).execute();
            if (fieldOptions != null) {
                for(FieldOption opt : fieldOptions) {
                    opt.delete();
                }
            }
            List<Conditional> conditionals = new Select().from(Conditional.class).execute();
            if (conditionals != null) {
                for(Conditional cnd : conditionals) {
                    cnd.delete();
                }
            }
            List<TDDialog> dialogs = new Select().from(TDDialog.class).execute();
            if (dialogs != null) {
                for(TDDialog dialog : dialogs) {
                    dialog.delete();
                }
            }
            List<Action> actions = new Select().from(Action.class).execute();
            if (actions != null) {
                for(Action action : actions) {
                    action.delete();
                }
            }
            List<Link> links = new Select().from(Link.class).execute();
            if (links != null) {
                for(Link link : links) {
                    link.delete();
                }
            }
            List<Rule> rules = new Select().from(Rule.class).execute();
            if (rules != null) {
                for(Rule rule : rules) {
                    rule.delete();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void purgeOnLogout() {
        // runs on a separate thread with low priority, to not affect performance
        Thread thr = new Thread(new Runnable() {
            @Override
                public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    int where = 0;
                    // Only screens whose saveScreen column equals '0' are purged. The thread name
                    // then carries the count, for example td__Db_purgeOnLogout_3. The caller
                    // returns at once, so the purge may still be running afterwards.
                    List<Screen> fromDb = new Select().from(Screen.class).where("saveScreen = '" + where + "'").execute();
                    Thread.currentThread().setName("td__Db_purgeOnLogout_" + fromDb.size());
                    for (Screen screen : fromDb) {
                        Logger.TDLogV(this, " purging(logout) screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);
                        deleteScreenFromDbInternal(screen);
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "td__Db_purgeOnLogout");

        thr.setPriority(Thread.MIN_PRIORITY);
        thr.start();
    }

    @Override
    public void saveUser(User u) {
        if (u != null) {
            u.save();
        }
    }

    @Override
    public void deleteUsers() {
        List<User> users = new Select().from(User.class).execute();
        if (users != null) {
            for(User user : users) {
                user.delete();
            }
        }
    }

    @Override
    public void deleteSSOCredentials() {
        List<SSOAuth> auths = new Select().from(SSOAuth.class).execute();
        if (auths != null) {
            for (SSOAuth auth : auths) {
                auth.delete();
            }
        }
    }

    @Override
    public SSOAuth getSSOCredentials() {
        return new Select().from(SSOAuth.class).executeSingle();
    }

    @Override
    public void saveSSOCredentials(JSONObject json) {
        // Each call adds a new row without removing earlier ones; getSSOCredentials returns the
        // first row the query yields.
        SSOAuth cred = new SSOAuth(json);
        cred.save();
    }

    @Override
    public void saveAuthData(JSONObject json) {
        AuthData ad = new AuthData(json);
        ad.save();
    }

    @Override
    public void deleteAuthData() {
        List<AuthData> tdAuths = new Select().from(AuthData.class).execute();
        if (tdAuths != null) {
            for(AuthData tdAuth : tdAuths) {
                tdAuth.delete();
            }
        }
    }

    @Override
    public AuthData getAuthData() {
        return new Select().from(AuthData.class).executeSingle();
    }

    @Override
    public void deleteScreenFromDb(Screen screen) {
        // The first query checks that a row exists and the second fetches it; only the first row
        // matching name and identifier is deleted.
        if (new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).exists()) {
            deleteScreenFromDbInternal((Screen) new Select().from(Screen.class).where("name = ? AND identifier = ?", screen.name, screen.identifier).executeSingle());
        }
    }

    @Override
    public void purgeFlow() {
        // deletes flow screens (identifier differs from name), unless a video consult is running
        if (ApiInstance.videoConsultRunning) return;

        // videoConsultRunning is checked only once, when purgeFlow is called, not again when the
        // background thread starts.
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                ActiveAndroid.beginTransaction();
                try {
                    // Flow screens are the rows where the identifier column differs from the name
                    // column.
                    List<Screen> fromDb = new Select().from(Screen.class).where("identifier != name").execute();
                    Thread.currentThread().setName("td__Db_purgeFlow_" + fromDb.size());
                    for (Screen screen : fromDb) {
                        Logger.TDLogV(this, " purging screen: " + screen.name + " | " + screen.identifier + " | " + screen.osController);
                        deleteScreenFromDbInternal(screen);
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }, "td__Db_purgeFlow");

        thr.setPriority(Thread.MIN_PRIORITY);
        thr.start();
    }

    /**
     * ApiInstance.data is assigned before getDbk runs, so if getDbk throws, a later initDb call
     * returns at the first check. The key is derived and cached before the native libraries load
     * and ActiveAndroid initializes.
     */
    public static void initDb(Context context) {
        if (ApiInstance.data instanceof DbData) return;

        ApiInstance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ApiInstance.prefsEditor = ApiInstance.prefs.edit();

        ApiInstance.appContext = context;
        ApiInstance.data = new DbData();

        getDbk(context);
        SQLiteDatabase.loadLibs(context);
        ActiveAndroid.initialize(context);
    }

    /**
     * Returns the cached key if one exists. From API 18 on, the key is Misc.getPsig applied to the
     * getRawOut text with the private key stored under "td_db_key"; below API 18, the getRawOut
     * text is the key itself.
     */
    public static String getDbk(Context context) {
        if (Cache.dbk != null) return Cache.dbk;

        String dbk = "";
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // An existing alias that does not hold a private key entry is deleted and created
                // again.
                if (keyStore.containsAlias("td_db_key")) {
                    KeyStore.Entry entry = keyStore.getEntry("td_db_key", null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        keyStore.deleteEntry("td_db_key");
                        dbk = createKeyStoreEntry(context);
                    } else {
                        String in = getRawOut(context);
                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                        dbk = Misc.getPsig(in, privateKeyEntry.getPrivateKey());
                    }
                } else {
                    dbk = createKeyStoreEntry(context);
                }
            } catch (Exception exc) {
                // A keystore or signing failure gives no key: the database is not opened with an
                // empty one, and nothing is cached, so a later call tries again.
                String errMessage = exc.getMessage();
                Logger.TDLogE(Misc.class, "KeyStore exception: " + errMessage);
                throw new IllegalStateException("KeyStore exception: " + errMessage, exc);
            }
        } else {
            dbk = getRawOut(context);
        }

        // Caching happens only after a successful derivation, so the keystore is consulted once
        // per process.
        Cache.dbk = dbk;
        return dbk;
    }

    /**
     * Generates an RSA key pair in the Android keystore under the "td_db_key" alias, with a
     * certificate valid from now for one year. It then returns the getPsig result with the new
     * private key, so later getDbk calls find the alias and use the same private key.
     */
    @TargetApi(18)
    private static String createKeyStoreEntry(Context context) throws Exception {
        String in = getRawOut(context);
        Calendar notBefore = new GregorianCalendar();
        Calendar notAfter = new GregorianCalendar();
        notAfter.add(Calendar.YEAR, 1);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("td_db_key")
                .setSubject(new X500Principal("CN=" + "td_db_key"))
                .setSerialNumber(BigInteger.valueOf(1337L))
                .setStartDate(notBefore.getTime())
                .setEndDate(notAfter.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        return Misc.getPsig(in, generator.generateKeyPair().getPrivate());
    }

    /**
     * Builds a string from the ui_state resource, one index at a time. Index 5 contributes a
     * three-character literal and index 11 a two-character literal. Other even indexes keep the
     * resource character, and odd indexes take the character at the same index of the fixed
     * literal. A resource longer than that literal makes charAt throw. Changing the resource or
     * either literal changes the text that getDbk passes to Misc.getPsig.
     */
    public static String getRawOut(Context context) {
        String rawIn = context.getResources().getString(R.string.ui_state);
        String rawOut = "";
        for (int i = 0; i < rawIn.length(); i++) {
            if (i == 5) {
                rawOut = rawOut + "cx4";
            } else if (i == 11) {
                rawOut = rawOut + "Yp";
            } else if (i % 2 == 0) {
                rawOut = rawOut + rawIn.charAt(i);
            } else {
                rawOut = rawOut + "0aec1fF67X028edd1a7axC9cfca5cL4".charAt(i);
            }
        }

        return rawOut;
    }
}
