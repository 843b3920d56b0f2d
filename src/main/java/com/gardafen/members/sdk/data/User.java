/*
 * Stores the user as an ActiveAndroid row and keeps the active one in ApiInstance.currentUser.
 * createUserWithData builds a User from account JSON and clears stored users first outside SDK
 * mode. The name, username and member ID getters prefer values held by ApiInstance.dataManager and
 * fall back to the stored columns, while the Direct getters read only the columns.
 * logOutBackgroundTasks clears the user, credentials, cached data and preferences, partly on a
 * background thread.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.Misc;

import java.util.List;

import org.json.JSONObject;

/**
 * User object
 * 
 * This object has basic information (first name, last name, fields) of a user
 * 
 * This object is used for representing the current user, also
 * this object persists instances in the db
 */
@Table(name = "users")
public final class User extends Model {

    @Column(name = "userID")
    public int userID; //user id brought in the account data
    @Column(name = "firstName")
    private String firstName;
    @Column(name = "lastName")
    private String lastName;
    @Column(name = "username")
    private String username;
    @Column(name = "memberID")
    private String memberID;
    @Column(name = "pin")
    public String pin; //users pin
    @Column(name = "hasTouchIdEnabled")
    boolean hasTouchIdEnabled;
    @Column(name = "hasPinEnabled")
    public boolean hasPinEnabled = false;
    @Column(name = "wrongPinAttempts")
    public int wrongPinAttempts = 0; //wrong attempts for the pin entered
    @Column(name = "data")
    public String data; //data from the user as a JSONObject stringified
    @Column(name = "trackingData")
    public String trackingData; //tracking data from the user as a JSONObject stringified


    public static User createUserWithData(JSONObject d) {
        if (d == null) {
            return null;
        }

        // A missing person_id becomes -1.
        int personId = d.optInt("person_id", -1);

        User aUser = null;

        // Outside SDK mode, every stored user row is deleted before the lookup by userID. In SDK
        // mode no query runs, and a new User is always built.
        if (! Misc.isSdk()) {
            List<User> existingUsers = new Select().from(User.class).execute();
            if (existingUsers != null) {
                for (User u : existingUsers) {
                    u.delete();
                }
            }
            aUser = new Select().from(User.class).where("userID = ?", personId).executeSingle();
        }

        // The new User is filled from JSON but not saved in this method; optString gives an empty
        // string when a name key is missing.
        if (aUser == null) {
            aUser = new User();
            aUser.userID = personId;
            aUser.firstName = d.optString("first_nm");
            aUser.lastName = d.optString("last_nm");
            aUser.username = d.optString("user_nm");
            // domain_id wins over member_id, and if both are missing memberID stays null.
            aUser.memberID = d.optString("domain_id", null);
            if (aUser.memberID == null) {
                aUser.memberID = d.optString("member_id", null);
            }

            JSONObject userDataObj = d.optJSONObject("user_data");
            aUser.data = (userDataObj == null) ? null : userDataObj.toString();

            JSONObject userTrackingDataObj = d.optJSONObject("tracking_data");
            aUser.trackingData = (userTrackingDataObj == null) ? null : userTrackingDataObj.toString();
        }

        ApiInstance.currentUser = aUser;

        return aUser;
    }

    public String getFirstName() {
        // A non-null value in the data manager overrides the stored column; getFirstNameDirect
        // returns the stored value. The last name and username getters follow the same rule.
        String currentFirstName = ApiInstance.dataManager.firstName;
        return currentFirstName != null ? currentFirstName : firstName;
    }

    public String getFirstNameDirect() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        String currentLastName = ApiInstance.dataManager.lastName;
        return currentLastName != null ? currentLastName : lastName;
    }

    public String getLastNameDirect() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
    	String currentUsername = ApiInstance.dataManager.username;
        return currentUsername != null ? currentUsername : username;
    }

    public String getUsernameDirect() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMemberID() {
        // Unlike the name getters, this checks the dataInMemory flag rather than null, so while
        // the flag is set it returns the data manager's memberID even when that value is null.
        if (ApiInstance.dataManager.dataInMemory) {
            return ApiInstance.dataManager.memberID;
        } else {
            return memberID;
        }
    }

    public String getMemberIDDirect() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public void setFingerprintSI(boolean enabled) {
        hasTouchIdEnabled = enabled;
    }

    public boolean getFingerprintSI() {
        return hasTouchIdEnabled;
    }


    public static void logOutBackgroundTasks() {
        // The current user and the stored users are cleared at once on the calling thread, before
        // any network work starts.
        ApiInstance.currentUser = null;
        ApiInstance.data.deleteUsers();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // On its own named thread, the logout request is sent first, and the stored
                // credentials and token fields are cleared only after it returns; the caller waits
                // for neither.
                ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.DELETE, "authentication/logout", null, false);
                ApiInstance.data.deleteAuthCredentials();
				ApiInstance.data.deleteSSOCredentials();
                ApiInstance.data.deleteAuthData();
                ApiInstance.gardafenAPI.credentials = null;
                ApiInstance.gardafenAPI.accessToken = null;
                ApiInstance.gardafenAPI.refreshToken = null;
                ApiInstance.gardafenAPI.ssoAuthJson = null;
                ApiInstance.gardafenAPI.authData = null;
                ApiInstance.gardafenAPI.jwt = null;
            }
        }, "td__User_logOutBackgroundTasks").start();

        // Runs right after the thread starts, so purging and the steps below may finish before the
        // logout request does.
        ApiInstance.data.purgeOnLogout();

        ApiInstance.setPref("pref_last_screens_retrieval", -1L);
        ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);

        //re-initialize the data manager and collect some garbage...
        DataManager.instance = null;
        ApiInstance.dataManager = DataManager.getInstance();
        System.gc();

        ActivityHelper activityHelper = ApiInstance.activityHelper;
        // Geofences are cleared only when an activity helper exists.
        if (activityHelper != null) {
        	activityHelper.clearGeofences();
        }
    }

}
