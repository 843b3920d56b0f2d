/*
 * Keeps the SDK's screens, geo campaigns and their notifications and geofences in memory, with
 * case-insensitive lookups by name, identifier or id. Saving a screen or campaign first removes
 * matching entries and then appends the new one, so the latest save wins. Campaigns also add their
 * notifications and geofences to flat lists, which deleteGeoCampaign removes again.
 * deSerializeData turns a Java-serialized map into JSON objects, JSON arrays or Serializable
 * values, chosen by a three-character key suffix. User storage goes through
 * ApiInstance.currentUser.
 */
package com.gardafen.members.sdk;

import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public   class Data {


    public List<Screen> screens = new Vector<>();
    private List<GeoCampaign> geoCampaigns = new Vector<>();
    private List<Notification> notifications = new Vector<>();
    private List<TDGeofence> geofences = new Vector<>();

    public static final String ENCODING_UTF_8 = "UTF-8";

    /**
     * Removes every campaign whose name is not in namesList, using exact, case-sensitive matching
     * unlike the lookups below. Decrementing index revisits the slot the next element shifted
     * into. With campaigns a, b, c and list [b], a and c are removed and b stays.
     */
    public void deleteInactiveGeoCampaigns(ArrayList<String> namesList) {
        for (int index = 0; index < geoCampaigns.size(); index++) {
            GeoCampaign geoCampaign = geoCampaigns.get(index);
            if (!namesList.contains(geoCampaign.name)) {
                deleteGeoCampaign(geoCampaign);
                index--;
            }
        }
    }

    /**
     * A stored screen is replaced only when both name and identifier match, ignoring case. The new
     * screen goes to the end, so list order changes. If the input has two matching screens, the
     * later one wins.
     */
    public void saveScreens(List<Screen> screens) {
        //WARNING overriding Screen entries based on their name and identifier
        for (Screen screen : screens ) {
            for (int i = 0; i < this.screens.size(); i ++){
                Screen screenTemp = this.screens.get(i);
                if (screenTemp.name.equalsIgnoreCase(screen.name ) &&
                        screenTemp.identifier.equalsIgnoreCase(screen.identifier)) {
                    this.screens.remove(screenTemp);
                    i--;
                }
            }
            this.screens.add(screen);
        }
    }



    public Screen reSaveScreenData (Screen screen) {
        return screen;
    }

    public byte[] serializeData(HashMap<String, Object> data) {
        return null;
    }

    /**
     * Null input, or an outer blob that cannot be read as a HashMap, gives an empty map. Each
     * entry must hold a byte array and a key of at least three characters. The suffix picks the
     * decoding and is stripped from the key, e.g. "profile.jo" with UTF-8 bytes of {"a":1} becomes
     * "profile" mapped to a JSONObject.
     */
    public static HashMap<String, Object> deSerializeData(byte[] blobContent) {
        HashMap<String, Object> finalDictionary = new HashMap<>();
        HashMap<String, Object> jsonDic = new HashMap<>();

        if (blobContent == null) return finalDictionary;

        try {
            ByteArrayInputStream bi = null;
            bi = new ByteArrayInputStream(blobContent);
            ObjectInputStream si = new ObjectInputStream(bi);
            jsonDic = (HashMap<String, Object >) si.readObject();
        } catch (Exception ex) {
        }

        Iterator it = jsonDic.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = pair.getKey().toString();
            Object entry = pair.getValue();

            // Every non-byte-array value and every too-short key is dropped, not passed through.
            if ( !( pair.getValue() instanceof byte[] ) ) {
                it.remove();
                continue;
            }

            if ( key.length() < 3 ) {
                it.remove();
                continue;
            }
            String dateExtn = key.substring(key.length()-3, key.length());
            // Keys ending in ".jo" become JSON objects, ".ja" JSON arrays and ".se" nested
            // Java-serialized objects. Any other suffix, or a value that fails to decode, is left
            // out of the result without an error.
            if ( dateExtn.equals(".jo") ) {
                try {
                    JSONObject object = new JSONObject(new String((byte[]) entry, ENCODING_UTF_8));
                    String _key = key.substring(0, key.length() - 3);
                    finalDictionary.put(_key,  object);
                }
                catch (Exception e) {
                }
            }
            else if ( dateExtn.equals(".ja") ) {
                try {
                    JSONArray jsonArray = new JSONArray( new String( (byte[])entry, ENCODING_UTF_8));
                    String _key = key.substring(0, key.length() - 3);
                    finalDictionary.put(_key, jsonArray);
                }
                catch (Exception e) {
                }
            }
            else if ( dateExtn.equals(".se") ) {
                try {
                    ByteArrayInputStream bi = new ByteArrayInputStream((byte[])entry);
                    ObjectInputStream si = new ObjectInputStream(bi);
                    Serializable object = (Serializable) si.readObject();
                    String _key = key.substring(0, key.length() - 3);
                    finalDictionary.put(_key, object);
                }
                catch (Exception e) {
                }
            }

            // Each consumed entry is removed from the source map, so jsonDic is empty when the
            // loop ends.
            it.remove();
        }

        return finalDictionary;
    }

    public  void updateGeoCampaign(GeoCampaign campaign, List<Notification> notifications){ };

    /**
     * Also drops the campaign's notifications and geofences from the flat lists, matching them by
     * equals.
     */
    public  void deleteGeoCampaign(GeoCampaign campaign){
        geoCampaigns.remove(campaign);
        notifications.removeAll(campaign.notifications);
        geofences.removeAll(campaign.geofences);
    } ;

    /**
     * Returns the first screen whose name matches, ignoring case. saveScreens can keep several
     * screens with one name but different identifiers, and then the earliest stored one is
     * returned.
     */
    public Screen getScreenByName(String name) {
            for (Screen screen : screens)
                if ( screen.name.equalsIgnoreCase(name) ) {
                    return  screen;
                }
        return null;
    }

    public void prepareDbFields(List<Field> fields) {
    }

    public Notification getNotificationByName(String name) {

        for (Notification notification : notifications) {
            if (notification.name.equalsIgnoreCase(name)) {
                return notification;
            }
        }
        return null;
    }

    public TDGeofence getGeofenceById(String id) {
        for (int index = 0; index < geofences.size(); index++) {
            TDGeofence geofence = geofences.get(index);
            if (geofence.id.equalsIgnoreCase(id)) {
                return geofence;
            }
        }
        return null;
    }

   public List<MonitoredGeofence> getMonitoredGeofences(){
        return null;
   }


    public User currentUser() {
                return ApiInstance.currentUser;
     }

    public void deleteAuthCredentials() {
    }

    public void saveSSOCredentials(JSONObject object) {
    }

    public void deleteSSOCredentials() {
    }

    public void saveAuthData(JSONObject object) {
    }

    public void deleteAuthData() {
    }

   public AuthData getAuthData(){
        return null;
   }

   public SSOAuth getSSOCredentials(){
        return null;
     }

    public void saveScreen(Screen screen) {

    }

    public Screen getScreenByIdentifier(String identifier) {

        for (Screen screen : screens)
            if ( screen.identifier.equalsIgnoreCase(identifier) ) {
                return  screen;
            }
        return null;
    }

    /**
     * Returns a new list of the screens whose dbParams contains the sensitive-data marker, so
     * changing the returned list does not change the stored screens.
     */
    public List<Screen> getSecureScreens() {
        List<Screen> screens = new ArrayList<Screen>();

        for (Screen screen : this.screens)
            if ( screen.dbParams.contains("TDScreenOptionHasSensitiveData") ) {
                screens.add(screen);
            }
        return screens;
    }

    public void deleteUsers() {
    }

    /**
     * A null user is ignored, so the previously stored user remains current.
     */
    public void saveUser(User user) {
        if ( user != null ) {
            ApiInstance.currentUser = user;
        }
    }

    /**
     * Removes every screen with the same name, ignoring case, whatever its identifier; i-- keeps
     * the loop on the element that shifted into the removed slot.
     */
    public void deleteScreenFromDb(Screen screen) {

        if ( screen == null ) return ;
        //Removes Screen entries based on their name (not identifier)
        for (int i = 0; i < this.screens.size(); i++){
            Screen screenTemp = this.screens.get(i);
            if (screenTemp.name.equalsIgnoreCase(screen.name)) {
                this.screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps only screens whose identifier equals their name, ignoring case, and removes all
     * others.
     */
    public void purgeFlow() {
        for (int i = 0; i < this.screens.size(); i++){
            Screen screenTemp = this.screens.get(i);
            if (!screenTemp.identifier.equalsIgnoreCase(screenTemp.name) ) {
                this.screens.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps only screens whose saveScreen flag is true.
     */
    public void purgeOnLogout() {
        //Remove all screens except for the saved ones.
        for (int i = 0; i < this.screens.size(); i++){
            Screen screenTemp = this.screens.get(i);
            if (!screenTemp.saveScreen) {
                this.screens.remove(i);
                i--;
            }
        }
    }

    public GeoCampaign getGeoCampaignByName(String name){
        for (int index = 0; index < geoCampaigns.size(); index++) {
            GeoCampaign geoCampaign = geoCampaigns.get(index);
            if (geoCampaign.name.equalsIgnoreCase(name)) {
                return geoCampaign;
            }
        }
        return null;
    }

    /**
     * Replaces any campaign with the same name, ignoring case, then appends the new campaign and
     * adds all its notifications and geofences to the flat lists used by the lookups above.
     */
    public void saveGeoCampaign(GeoCampaign geoCampaign){
        for (int index = 0; index < geoCampaigns.size(); index++) {
            GeoCampaign tempCampaign = geoCampaigns.get(index);
            if (tempCampaign.name.equalsIgnoreCase(geoCampaign.name)) {
                geoCampaigns.remove(tempCampaign);
                index--;
            }
        }
        geoCampaigns.add(geoCampaign);
        for (Notification notification: geoCampaign.notifications) {
            notifications.add(notification);
        }
        for (TDGeofence geofence: geoCampaign.geofences) {
            geofences.add(geofence);
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this store.
     */
    public List<GeoCampaign> getGeoCampaigns(){
        return geoCampaigns;
    }
}
