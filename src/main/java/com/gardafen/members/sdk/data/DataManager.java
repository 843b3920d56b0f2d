/*
 * Moves the current user's first name, last name, member ID and username, plus the top-level
 * secure screens, between the ActiveAndroid database and fields of one shared instance.
 * migrateToMemory copies the user values into fields, nulls them on the user and saves it, and
 * moves the screens into the maps. migrateToDbAsync reverses this on a worker thread. dataInMemory
 * records which side holds the data. dbMigrationPending lets a migrateToMemory call that arrives
 * before the worker has run cancel the write-back, so the data stays in memory. Both public
 * migrations do nothing when Misc.isSdk() returns true.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DataManager {
    // ========================================================================
    // Public singleton instance
    // ========================================================================


    public static synchronized DataManager getInstance() {
        // Creates the instance on first use; the method is synchronized on the class, so
        // concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public static DataManager instance;



    // ========================================================================
    // Member vars
    // ========================================================================


    public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>();
    /**
     * Both maps point at the same Screen objects, one keyed by identifier and one by name;
     * migrateToDb empties them together by removing each screen from the name map as it walks the
     * identifier map.
     */
    public final HashMap<String, Screen> secureScreenByNames = new HashMap<>();


    /**
     * These hold the user's values while they are in memory; meanwhile the matching User fields
     * are null in the saved row, and migrateToDb writes the values back and clears these.
     */
    public String firstName;
    public String lastName;
    public String memberID;
    public String username;

    /**
     * Flipped at the start of each migration, before any data moves, so a second call in the same
     * direction does nothing.
     */
    public boolean dataInMemory = false;
    /**
     * True between scheduling a write-back and the worker running it; it is read and written only
     * under the instance lock.
     */
    private boolean dbMigrationPending = false;



    // ========================================================================
    // ========================================================================
    // Public methods
    // ========================================================================
    // ========================================================================


    public synchronized void migrateToMemory() {
        // Acts only when the data is still in the database and Misc.isSdk() is false; any other
        // call returns without changes.
        if (!dataInMemory && !Misc.isSdk()) {
            dataInMemory = true;

            // A write-back that has not run yet still leaves the data here, so cancel it instead
            if (dbMigrationPending) {
                dbMigrationPending = false;
                // Returning here skips reloading the user, because the fields and maps are only
                // cleared when the write-back actually runs.
                return;
            }

            // Make sure the current user is loaded
            ApiInstance.data.currentUser();

            // All user and screen writes share one transaction; if any step throws,
            // setTransactionSuccessful is skipped and endTransaction in the finally block ends it
            // without committing.
            ActiveAndroid.beginTransaction();
            try {
                // Migrate User
                saveUserToMemory(ApiInstance.currentUser);

                // Migrate Secure Screens
                List<Screen> secureScreens = ApiInstance.data.getSecureScreens();
                // saveScreenToMemory ignores null screens and screens that have a parent, so only
                // top-level screens reach the maps.
                for (Screen screen : secureScreens) {
                    saveScreenToMemory(screen);
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }


    /**
     * Called once a migrateToDbAsync call has finished or been skipped; it may run on the worker
     * thread instead of the caller's.
     */
    public interface OnCompleteListener {
        void complete();
    }
    /**
     * Flips dataInMemory at once and leaves the real work to a new thread, so a migrateToMemory
     * call that takes the lock first cancels the write-back through dbMigrationPending. The
     * listener runs in every case: on the worker thread after the check, or on the caller's thread
     * when nothing is in memory or Misc.isSdk() is true.
     */
    public synchronized void migrateToDbAsync(final OnCompleteListener completeListener) {
        if (dataInMemory && !Misc.isSdk()) {
            dataInMemory = false;
            dbMigrationPending = true;

            // Write the data back on a worker thread
            Thread thread =
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    // Rechecking the flag while holding the instance lock is what
                                    // lets a cancel from migrateToMemory win over this thread.
                                    synchronized (DataManager.this) {
                                        if (dbMigrationPending) {
                                            dbMigrationPending = false;
                                            migrateToDb();
                                        }
                                    }

                                    // The listener runs outside the lock, and also when the
                                    // write-back was cancelled.
                                    if (completeListener != null) {
                                        completeListener.complete();
                                    }
                                }
                            },
                            "td__DataManager migrateToDbAsync");
            thread.start();
        } else {
            if (completeListener != null) {
                completeListener.complete();
            }
        }

    }

    /**
     * Runs only from the worker while it holds the instance lock. It restores the fields onto the
     * user, saves the user, then hands copies of the cached screens to saveScreens.
     */
    private void migrateToDb() {
        // Make sure the current user is loaded
        ApiInstance.data.currentUser();

        // With no current user loaded, the held values stay in the fields and only the screens are
        // written back.
        if (ApiInstance.currentUser != null) {
            ApiInstance.currentUser.setFirstName(this.firstName);
            this.firstName = null;
            ApiInstance.currentUser.setLastName(this.lastName);
            this.lastName = null;
            ApiInstance.currentUser.setMemberID(this.memberID);
            this.memberID = null;
            ApiInstance.currentUser.setUsername(this.username);
            this.username = null;


            // Save user to DB
            ApiInstance.currentUser.save();


        }

        // Migrate Screen back to DB
        ArrayList<Screen> tempCopy = new ArrayList<>();
        // Entries are removed through the iterator, so the map can be emptied while it is being
        // walked; deepCopy(null) gives saveScreens fresh objects instead of the instances the maps
        // held.
        Iterator<Map.Entry<String, Screen>> iterator = secureScreenByIdentifiers.entrySet().iterator();
        while (iterator.hasNext()) {
            Screen screen = iterator.next().getValue();
            iterator.remove();
            secureScreenByNames.remove(screen.name);

            tempCopy.add(screen.deepCopy(null));
        }
        ApiInstance.data.saveScreens(tempCopy);
    }


    /**
     * Reads the four values through the Direct getters, then nulls them on the user and saves it,
     * so the database row no longer holds them; a null user changes nothing.
     */
    public void saveUserToMemory(User user) {
        if (user != null) {
            firstName = user.getFirstNameDirect();
            user.setFirstName(null);

            lastName = user.getLastNameDirect();
            user.setLastName(null);

            memberID = user.getMemberIDDirect();
            user.setMemberID(null);

            username = user.getUsernameDirect();
            user.setUsername(null);

            user.save();
        }
    }


    public void saveScreenToMemory(Screen screen) {
        if (screen == null || screen.parentScreen != null) {
            return;
        }


        // Remove from the database
        ApiInstance.data.deleteScreenFromDb(screen);
        // Screens with fields that carry conditional rules are deep-copied, so the maps hold a
        // separate object; other screens are stored as the very instance the caller passed.
        Screen screenCopy = (ScreenUtils.hasFieldsWithConditionalRules(screen) ) ? screen.deepCopy(null) : screen;

        // Update our quick access mappings to point to the in-memory copy
        secureScreenByIdentifiers.put(screen.identifier, screenCopy);
        secureScreenByNames.put(screen.name, screenCopy);
    }

}
