/*
 * Holds one server-defined screen as an ActiveAndroid row, plus in-memory lists of body, footer
 * and hidden fields, conditionals, dialogs, layouts and child screens. Each list is paired with a
 * db* method that reads the stored rows by foreign key. The static loaders find a screen through
 * ApiInstance.data, take the view controller registered for its osController and attach the screen
 * to it, optionally merging caller JSON into the screen's data. deepCopy rebuilds the whole tree
 * so that every back-reference points to the copy.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Screen object
 * 
 * Contains all the data that the views need to render themselves, including {@link Field}s , 
 * {@link Action}'s, footer, {@link Conditional}s
 */
@Table(name = "screens")
public final class Screen extends Model {
	
	/**
	 * Key in data for the screen's JSON. loadScreenByIdentifier merges caller JSON into the
	 * JSONObject stored here, or stores the caller's object when the key is absent.
	 */
	public static final String SCREEN_DATA_KEY = "screen_data";
	
	/**
	 * Screen option names; the value of each constant is the same text as its name.
	 */
	public static final String TDScreenOptionIsHome="TDScreenOptionIsHome";
	public static final String TDScreenOptionIsCard="TDScreenOptionIsCard";
	public static final String TDScreenOptionIgnoreScreenLayout="TDScreenOptionIgnoreScreenLayout";
	public static final String TDScreenOptionForceModalScreen="TDScreenOptionForceModalScreen";
	public static final String TDScreenOptionHideTitle="TDScreenOptionHideTitle";
	public static final String TDScreenOptionNoBar="TDScreenOptionNoBar";
	public static final String TDScreenOptionAutoRefresh="TDScreenOptionAutoRefresh";
	public static final String TDScreenOptionPullToRefresh="TDScreenOptionPullToRefresh";
	public static final String TDScreenOptionFAB="TDScreenOptionFAB";
	public static final String TDScreenOptionTrackAction="TDScreenOptionTrackAction";
	public static final String TDScreenOptionStartNewFlow="TDScreenOptionStartNewFlow";
	public static final String TDScreenOptionDontSendParams="TDScreenOptionDontSendParams";
	public static final String TDScreenOptionSaveFieldValues="TDScreenOptionSaveFieldValues";
	public static final String TDScreenOptionRequestReview="TDScreenOptionRequestReview";
	public static final String TDScreenOptionClearSavedFieldValues="TDScreenOptionClearSavedFieldValues";
	public static final String TDScreenOptionDismissDialogOnTransition="TDScreenOptionDismissDialogOnTransition";
	public static final String TDScreenOptionKinsaAvailability="TDScreenOptionKinsaAvailability";
	public static final String TDScreenOptionIsAppEntry="TDScreenOptionIsAppEntry";
	public static final String TDScreenOptionIncludeAppEntryParams="TDScreenOptionIncludeAppEntryParams";
	public static final String TDScreenOptionNavBarType2 = "TDScreenOptionNavBarType2";
	public static final String TDScreenOptionWaitForRefresh = "TDScreenOptionWaitForRefresh";
	public static final String TDScreenOptionRefreshScrollToTop = "TDScreenOptionRefreshScrollToTop";
	public static final String TDScreenOptionNavBarOverlay = "TDScreenOptionNavBarOverlay";
	public static final String TDScreenOptionNavBarLogo = "TDScreenOptionNavBarLogo";
    public static final String TDScreenOptionShowDefaultDialog = "TDScreenOptionShowDefaultDialog";
	public static final String TDScreenOptionDispatchAnalyticsData = "TDScreenOptionDispatchAnalyticsData";
    public static final String TDScreenOptionShowFilePicker = "TDScreenOptionShowFilePicker";
    public static final String TDScreenOptionSuppressPhotoOptions = "TDScreenOptionSuppressPhotoOptions";
    public static final String TDScreenOptionActionDismiss = "TDScreenOptionActionDismiss";
    public static final String TDScreenOptionHasSensitiveData = "TDScreenOptionHasSensitiveData";
    public static final String TDScreenOptionNoMasking = "TDScreenOptionNoMasking";
    public static final String TDScreenOptionWhiteFooter = "TDScreenOptionWhiteFooter";
    
	/**
	 * In-memory key/value data for the screen. It has no column of its own, unlike dbData below.
	 */
	public HashMap<String, Object> data = new HashMap<String, Object>();

	@Column(name = "name")
	public String name;

	@Column(name = "identifier")
	public String identifier;

	@Column(name = "osController")
	public String osController;
	
	@Column(name = "progress")
	public int progress;
	
	@Column(name="saveScreen")
	public boolean saveScreen;
	
	@Column(name="title")
	public String title;
	
	@Column(name="action")
	public Action action;
	
	/**
	 * Callers fill and read the in-memory list, while dbFields queries stored Field rows whose
	 * screen column points at this row, so the two can differ.
	 */
	public List<Field> fields = new ArrayList<Field>();
	public List<Field> dbFields() {
		return getMany(Field.class, "screen");
	}

	public List<Field> footerFields = new ArrayList<Field>(); //footer fields (buttons, links, etc)
	/**
	 * dbFooterFields and dbHiddenFields query the same Field table through the screenFooter and
	 * screenHiddenFields columns, so one table holds all three kinds of field.
	 */
	public List<Field> dbFooterFields() {
		return getMany(Field.class, "screenFooter");		
	}
	
	public List<Field> hiddenFields = new ArrayList<Field>(); //hidden fields
	public List<Field> dbHiddenFields() {
		return getMany(Field.class, "screenHiddenFields");		
	}
	
	public List<Conditional> conditionals = new ArrayList<Conditional>();
	public List<Conditional> dbConditionals() {
		return getMany(Conditional.class, "screen");		
	}

	public List<TDDialog> dialogs = new ArrayList<TDDialog>();
	public List<TDDialog> dbDialogs() {
		return getMany(TDDialog.class, "screen");		
	}
	
	public List<ScreenLayout> screenLayouts = new ArrayList<ScreenLayout>();
	public List<ScreenLayout> dbScreenLayouts() {
		return getMany(ScreenLayout.class, "screen");		
	}
	
	/**
	 * params is the in-memory option list and dbParams is a separate stored string, empty by
	 * default; nothing in this class converts between them.
	 */
	public ArrayList<String> params = new ArrayList<String>();
	
	@Column(name="params")
	public String dbParams = "";
	
	/**
	 * Self-reference that dbChildScreens queries as the foreign key; deepCopy sets it to the
	 * parent passed in.
	 */
	@Column(name="parentScreen")
	public Screen parentScreen;
	
	public List<Screen> childScreens = new ArrayList<Screen>();
	public List<Screen> dbChildScreens() {
		return getMany(Screen.class, "parentScreen");		
	}
	
	@Column(name="backgroundColor")
	public String backgroundColor;
	
	@Column(name="backgroundImage")
	public String backgroundImage;
	
	@Column(name="barColor")
	public String barColor;

	@Column(name="appVersion")
	public int appVersion;
	
	@Column(name="timestamp")
	public long timestamp;
	
	@Column(name="hashCode")
	public int hashCode;

	/**
	 * Stored bytes column; deepCopy does not carry it over to the copy.
	 */
	@Column(name="data")
	public byte[] dbData;
	
	public Object delegate;
	public Object modalDelegate;
	
	@Override
	public String toString() {
		// The lists print through each Field's own toString, so the output grows with the number
		// of fields.
		return "Screen{" +
				"name='" + name + '\'' +
				", osController='" + osController + '\'' +
				", title='" + title + '\'' +
				", action=" + action +
				", fields=" + fields +
				", footerFields=" + footerFields +
				'}';
	}

	/*
	 * Screen management utilities
	 */
	
	public static BaseViewController loadScreenByName(ActivityBase context, String screenName)  {
        // Returns null only when no screen has that name. Otherwise the controller comes from the
        // activity's map keyed by osController, and the same controller object is reused, so each
        // load replaces its screenData.
        Screen currentScreen = ApiInstance.data.getScreenByName(screenName);
        if (currentScreen == null) {
            return null;
        }
        BaseViewController vc = context.viewControllers.get(currentScreen.osController);
        vc.screenData = currentScreen;
        return vc;
    }

    public static BaseViewController loadScreenByIdentifier(ActivityBase context, String screenIdentifier, URLRequest urlRequest, URLResponse urlResponse, JSONObject screenData)  {
        Screen currentScreen = ApiInstance.data.getScreenByIdentifier(screenIdentifier);
        if (currentScreen == null) {
            return null;
        }
        BaseViewController vc = context.viewControllers.get(currentScreen.osController);
        // Request and response are replaced only when given, so a null argument keeps whatever the
        // reused controller already holds.
        if (urlRequest != null) {
            vc.urlRequest = urlRequest;
        }
        if (urlResponse != null) {
            vc.urlResponse = urlResponse;
        }
        if (screenData != null) {
            // The merge writes into the JSONObject already stored on the cached screen, so merged
            // keys stay on that screen for later loads. Example: stored {a:1,b:2} plus caller
            // {b:3,c:4} gives {a:1,b:3,c:4}. If the stored value is not a JSONObject, the caller
            // data is not stored.
            if (currentScreen.data.containsKey(SCREEN_DATA_KEY)){
                Object screenDataObject = currentScreen.data.get(SCREEN_DATA_KEY);
                if (screenDataObject instanceof  JSONObject) {
                    JSONObject currentScreenData = (JSONObject) screenDataObject;
                    Iterator<String> keys = screenData.keys();
                    // concatenate the caller screen data after the destination screen data. In order.
                    // So here if there's duplicate keys the latest data overwites the old one
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A key whose value fails to copy is skipped, and the loop moves on to the
                        // next key.
                        try {
                            currentScreenData.put(key, screenData.get(key));
                        } catch (Exception ignored) {

                        }
                    }
                    currentScreen.data.put(SCREEN_DATA_KEY, currentScreenData);
                }
            } else {
                currentScreen.data.put(SCREEN_DATA_KEY, screenData);
            }
            // url_request_data entries are added to the controller's request params and overwrite
            // params with the same name. A JSON conversion error is logged, and the load still
            // returns the controller.
            if (screenData.has("url_request_data")) {
                Logger.TDLogI(Screen.class, " loadScreenByIdentifier, url_request_data: "+screenData.opt("url_request_data"));
                try {
                    HashMap<String, Object> toPut = JSON.toMap(screenData.optJSONObject("url_request_data"));
                    vc.urlRequest.params.putAll(toPut);
                } catch (JSONException e) {
                    Logger.TDLogE(Screen.class, " loadScreenByIdentifier, error processing url_request_data: "+e.getMessage());
                }
            }

        }
        vc.screenData = currentScreen;
        return vc;
    }
    
    /**
     * Searches body fields first, then footer fields, and returns the first name match, so a body
     * field wins over a footer field of the same name. Hidden fields are not searched, and null
     * means no match.
     */
    public Field fieldForFieldName(String fieldName) {
    	Field field = null;
    	for (Field f : this.fields) {
    		if (f.name.equals(fieldName)) {
    			field = f;
    			break;
    		}
    	}
    	
    	if (field == null) {
    		//fields not found in regular fields, search footer
    		for (Field f : this.footerFields) {
    			if (f.name.equals(fieldName)) {
        			field = f;
        			break;
        		}
    		}
    	}
    	
    	return field;
    }
    
    /**
     * Scalar columns are copied as they are. data gets a new map holding the same value objects.
     * Each owned object is deep-copied with references to the new screen rather than to this one,
     * and no save is called here.
     */
    public Screen deepCopy(Screen toParent) {
		Screen toReturn = new Screen();
		
		toReturn.backgroundColor = backgroundColor;
		toReturn.backgroundImage = backgroundImage;
		toReturn.barColor = barColor;
		toReturn.data = new HashMap<String, Object>(data);
		toReturn.identifier = identifier;
		toReturn.name = name;
		toReturn.osController = osController;
		toReturn.progress = progress;
		toReturn.saveScreen = saveScreen;
		toReturn.title = title;
		
		if (action != null) toReturn.action = action.deepCopy(toReturn, null);
		
		for (Field eachField : fields) {
			// Each of the three field lists passes the new screen in a different argument position
			// of Field.deepCopy, alongside the new list that the copy joins.
			toReturn.fields.add(eachField.deepCopy(toReturn.fields, toReturn, null, null, null));
		}
		
		for (Field eachField : footerFields) {
			toReturn.footerFields.add(eachField.deepCopy(toReturn.footerFields, null, toReturn, null, null));
		}
		
		for (Field eachField : hiddenFields) {
			toReturn.hiddenFields.add(eachField.deepCopy(toReturn.hiddenFields, null, null, toReturn, null));
		}
		
		for (Conditional c : conditionals) {
			toReturn.conditionals.add(c.deepCopy(toReturn));
		}
		
		for (TDDialog d : dialogs) {
			toReturn.dialogs.add(d.deepCopy(toReturn));
		}
		
		toReturn.params = new ArrayList<String>(params);
		
		// Child screens are copied recursively with the new screen as their parent, so the whole
		// subtree is duplicated.
		for (Screen s : childScreens) {
			toReturn.childScreens.add(s.deepCopy(toReturn));
		}
		
		for (ScreenLayout l : screenLayouts) {
			toReturn.screenLayouts.add(l.deepCopy(toReturn));
		}
		// parentScreen comes from the argument rather than from this screen, so passing null gives
		// a copy with no parent.
		toReturn.parentScreen = toParent;
		
		toReturn.hashCode = hashCode;
		toReturn.appVersion = appVersion;
		toReturn.timestamp = timestamp;
		
		return toReturn;
	}
}
