package com.teltafen.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Wraps one private SharedPreferences file, and every setter commits synchronously on the calling
 * thread. Some keys hold booleans or ints and others hold strings. Reading a key with the wrong
 * getter throws ClassCastException.
 */
public class SessionManager {

    // Shared Preferences
    SharedPreferences prefs;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name (user)
    private static final String PREF_NAME = "ipreferences";

    // Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    private static final String IS_FIRST_TIME = "IsFirstTime";

    //Key to store signage mode in SharedPreferences
    public static final String KEY_SIGNAGE_MODE = "signage_mode";

    //Key to store a flag to indicate if user has set Signage Mode using Settings.
    public static final String KEY_USER_SIGNAGE_MODE_set = "user_signage_mode_set";

    // Session data (device)

    //User first name
    public static final String KEY_FNAME = "fname";

    //User last name
    public static final String KEY_LNAME = "lname";

    //Device name
    public static final String KEY_DNAME = "dname";

    //PocketTv sid input
    public static final String KEY_SID = "sid";

    // PocketTV User id
    public static final String KEY_USERID = "userid";

    //PocketTV bid input
    public static final String KEY_BID = "bid";

    // Device id
    public static final String KEY_D = "d";

    // Account id
    public static final String KEY_A = "a";

    // Package id
    public static final String KEY_P = "p";

    // REF
    public static final String KEY_REF = "ref";

    // Provider
    public static final String KEY_PROVIDER = "provider";

    public static final String KEY_MOTO = "moto";

    // Provider logo
    public static final String KEY_LG = "lg";

    public static final String KEY_BG = "bg";

    // Provider title
    public static final String KEY_TITLE = "title";

    //IP
    public static final String KEY_IP = "ip";

    //box
    public static final String KEY_BOX = "box";

    //first time
    public static final String KEY_APP_STATE = "firstTime";

    //timestamp of the last DB entry
    public static final String KEY_APP_TIMESTAMP = "entryTime";

    //username
    public static final String KEY_USERNAME = "username";

    //password
    public static final String KEY_PASSWORD = "password";

    //pg pin
    public static final String KEY_PG_PIN = "pgpin";

    //pg max rating
    public static final String KEY_PG_MAX = "pgmax";

    //delete registration
    public static final String KEY_DELREG = "delreg";

    //info panel
    public static final String KEY_PROGRAM_INFO_PANEL = "infoPanel";

    //log panel for debugging the logfiles in the app
    public static final String KEY_DEBUG_LOG_PANEL = "logPanel";

    //log transmit to server
    public static final String KEY_DEBUG_TRANSMIT_LOGS = "transmitLog";

    public static final String KEY_DISABLE_CLOSED_CAPTIONS = "closedCaptions";

    //Key to indicate if the Android TV mode is on or off
    public static final String KEY_ANDROID_TV = "androidTV";

    //Keystore password
    public static final String KEY_STORE_PASSWORD = "storePass";

    //URL prefix.
    public static final String KEY_URL_PREFIX = "urlPrefix";

    // Constructor
    @SuppressLint("CommitPrefEdits")
    public SessionManager(Context context) {
        this._context = context;
        prefs = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor serves every setter for the life of this instance. The lint suppression
        // covers creating it here without committing.
        editor = prefs.edit();
    }

    //create login session
    public void createLoginSession(String d, String a, String p, String box) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing device id in pref
        editor.putString(KEY_D, d);

        // Storing account id in pref
        editor.putString(KEY_A, a);

        // Storing package id in pref
        editor.putString(KEY_P, p);

        // createSessionCookie later writes its cookie string under this same key, and whichever
        // runs last wins.
        editor.putString(KEY_BOX, box);

        // commit changes
        editor.commit();
    }

    //create app ui
    public void createAppUI(String ref,String provider, String moto, String lg,String bg, String title) {
        editor.putString(KEY_REF, ref);

        editor.putString(KEY_PROVIDER, provider);

        editor.putString(KEY_MOTO, moto);

        editor.putString(KEY_LG, lg);

        editor.putString(KEY_BG, bg);

        editor.putString(KEY_TITLE, title);

        // commit changes
        editor.commit();
    }

    /**
     * Overwrites only the logo written by createAppUI and leaves the other UI fields as they are.
     */
    public void setProviderLogo(String lg){
        editor.putString(KEY_LG, lg);

        // commit changes
        editor.commit();
    }

    //create pocke tv details registration
    public void createPocketTvRegValues(String sid,String bid, String userid) {
        editor.putString(KEY_SID, sid);

        editor.putString(KEY_BID, bid);

        editor.putString(KEY_USERID, userid);

        // commit changes
        editor.commit();
    }

    //create device info
    public void createDeviceInfo(String fname,String lname, String dname) {
        editor.putString(KEY_FNAME, fname);

        editor.putString(KEY_LNAME, lname);

        editor.putString(KEY_DNAME, dname);

        // commit changes
        editor.commit();
    }

    //get device name, first, last names
    public HashMap<String, String> getDeviceInfoValues(){
        // Every key is always present in the returned map, with a null value when it was never
        // stored. The other map getters follow the same rule.
        HashMap<String, String> Info = new HashMap<>();
        Info.put(KEY_FNAME, prefs.getString(KEY_FNAME, null));

        Info.put(KEY_LNAME, prefs.getString(KEY_LNAME, null));

        Info.put(KEY_DNAME, prefs.getString(KEY_DNAME, null));

        // return Info
        return Info;
    }

    //pocket tv registration details
    public HashMap<String, String> getPocketTvRegValues(){
        HashMap<String, String> PocketTvDetails = new HashMap<>();
        PocketTvDetails.put(KEY_SID, prefs.getString(KEY_SID, null));

        PocketTvDetails.put(KEY_BID, prefs.getString(KEY_BID, null));


        PocketTvDetails.put(KEY_USERID, prefs.getString(KEY_USERID, null));

        // return user
        return PocketTvDetails;
    }

    //get first time
    public String isFirstConnection(){
        String firstTime = prefs.getString(IS_FIRST_TIME, null);
        return firstTime;
    }


    public void createUser(String username){
        editor.putString(KEY_USERNAME, username);

        // commit changes
        editor.commit();
    }

    public String getUserName(){
        String username = prefs.getString(KEY_USERNAME, null);
        return username;
    }

    public void createPassword(String password){
        editor.putString(KEY_PASSWORD, password);

        // commit changes
        editor.commit();
    }

    public String getPassword(){
        return prefs.getString(KEY_PASSWORD, null);
    }

    public void setProviderTitle(String title){
        editor.putString(KEY_TITLE, title);

        // commit changes
        editor.commit();
    }

    //Created to setup the URL prefix
    public void setUrlPrefix(String url_prefix){
        editor.putString(KEY_URL_PREFIX, url_prefix);

        // commit changes
        editor.commit();
    }

    //Retrieve the URL prefix from SharedPrferences
    public String getUrlPrefix(){
        return prefs.getString(KEY_URL_PREFIX, null);
    }

    //Store Info Panel enable or disable
    //true to enable the info panel and false to disable it completely.
    public void storeInfoPanelStatus(boolean enable){
        editor.putBoolean(KEY_PROGRAM_INFO_PANEL, enable);

        // commit changes
        editor.commit();
    }

    //Store Android TV Mode
    //true to enable Android TV mode.
    // false to disable Android TV Mode completely.
    public void storeAndroidTVMode(boolean enable){
        editor.putBoolean(KEY_ANDROID_TV, enable);

        // commit changes
        editor.commit();
    }

    //Retrieve Android TV mode
    //true - If Android TV mode needs to be referenced elsewhere in the logic.
    public boolean isAndroidTV(){
        return prefs.getBoolean(KEY_ANDROID_TV, false);
    }

    //Store whether the user has set Signage Mode through settings
    public void storeUserSetSignageMode(boolean enable){
        editor.putBoolean(KEY_USER_SIGNAGE_MODE_set, enable);

        // commit changes
        editor.commit();
    }
    //Returns whether the user has set Signage Mode through settings.
    public boolean getUserSetSignageMode(){
        return prefs.getBoolean(KEY_USER_SIGNAGE_MODE_set, false);
    }
    //Store Signage Mode
    //true to enable the signage mode and false to disable it.
    public void storeUserSignageMode(boolean enable){
        editor.putBoolean(KEY_SIGNAGE_MODE, enable);

        // commit changes
        editor.commit();
    }

    //Returns the Signage Mode setting.
    public boolean getSignageMode(){
        return prefs.getBoolean(KEY_SIGNAGE_MODE, false);
    }
    //Returns the true if the info panel needs to be set to visible. false if it needs to be invisible.
    public boolean showInfoPanel(){
        // Defaults to true, so the panel shows until it is explicitly disabled.
        return prefs.getBoolean(KEY_PROGRAM_INFO_PANEL, true);
    }

    //Store Log Panel enable or disable (useful for debugging logs)
    //true to enable the log panel and false to disable it completely.
    public void storeDebugLogPanelStatus(boolean enable){
        editor.putBoolean(KEY_DEBUG_LOG_PANEL, enable);

        // commit changes
        editor.commit();
    }

    //Returns the true if the log panel needs to be set to visible. false if it needs to be invisible.
    public boolean showDebugLogPanel(){
        return prefs.getBoolean(KEY_DEBUG_LOG_PANEL, false);
    }

    //Store closed captions status
    //true to disable the closed captions completely.
    public void storeClosedCaptionsStatus(boolean enable){
        editor.putBoolean(KEY_DISABLE_CLOSED_CAPTIONS, enable);

        // commit changes
        editor.commit();
    }

    //Returns the true if the closed captions needs to be disabled. false to enable closed captions.
    public boolean disableClosedCaptions(){
        // Defaults to true, so captions stay disabled until false is stored.
        return prefs.getBoolean(KEY_DISABLE_CLOSED_CAPTIONS, true);
    }

    //Store transmit log status
    //true transmit log
    public void storeTransmitLogStatus(boolean enable){
        editor.putBoolean(KEY_DEBUG_TRANSMIT_LOGS, enable);

        // commit changes
        editor.commit();
    }

    //Returns the true if the app needs to transmit log to server.
    public boolean transmitLogs(){
        return prefs.getBoolean(KEY_DEBUG_TRANSMIT_LOGS, false);
    }

    //Created to store the pin
    public void createPGPin(String pin){
        editor.putString(KEY_PG_PIN, pin);

        // commit changes
        editor.commit();
    }

    //check the matching of pg pins
    public boolean matchingPGPin(String pin){
        // With no pin stored, any input matches. The comparison ignores case, and a null input
        // never matches a stored pin. After resetPGPin, only an empty string matches.
        String correctPin = prefs.getString(KEY_PG_PIN, null);
        if (correctPin != null){
            return correctPin.equalsIgnoreCase(pin);
        }
        return true;
    }

    /**
     * Returns the empty string after resetPGPin and null if a pin was never set.
     */
    public String getPGPin(){
        return prefs.getString(KEY_PG_PIN, null);
    }

    public boolean hasPGLock(){
        // A missing pin and the empty string left by resetPGPin both mean no lock.
        String pgPin = getPGPin();
        if (pgPin != null && !pgPin.equalsIgnoreCase("")){
            return true;
        }
        return false;
    }

    //Store the maximum allowed program rating
    public void createPGMax(Integer value){
        // The Integer is unboxed here, so passing null throws NullPointerException.
        editor.putInt(KEY_PG_MAX, value);

        // commit changes
        editor.commit();
    }

    //created for reset the PG pin
    public void resetPGPin(){
        //reset it to empty value
        editor.putString(KEY_PG_PIN, "");

        // commit changes
        editor.commit();
    }

    //created for reset the pg max
    public void resetPGMax(){
        // 100 is also the default on read, so a reset value and a never-set value behave the same.
        editor.putInt(KEY_PG_MAX, 100);

        // commit changes
        editor.commit();
    }

    //retrieve the pg max
    public Integer getPGMax(){
        // an unset key reads as 100
        return prefs.getInt(KEY_PG_MAX, 100);
    }

    //created for delete register
    public void createdDeleteRegistered(String yesno){
        // Stored as a string, not a boolean. getIfDeleteRegistered returns it unchanged, or null
        // if it was never set.
        editor.putString(KEY_DELREG, yesno);

        // commit changes
        editor.commit();
    }

    public boolean allowedToWatch(int program_rating){
        // The comparison is strict: with the default maximum of 100, rating 99 is allowed and 100
        // is not.
        if (program_rating < getPGMax())
            return true;
        return false;
    }

    public String getIfDeleteRegistered(){
        return prefs.getString(KEY_DELREG, null);
    }

    //Get UI details
    public HashMap<String, String> getUIDetails(){
        HashMap<String, String> user = new HashMap<>();

        user.put(KEY_REF, prefs.getString(KEY_REF, null));

        user.put(KEY_PROVIDER, prefs.getString(KEY_PROVIDER, null));

        user.put(KEY_MOTO, prefs.getString(KEY_MOTO, null));

        user.put(KEY_LG, prefs.getString(KEY_LG, null));

        user.put(KEY_BG, prefs.getString(KEY_BG, null));

        user.put(KEY_TITLE, prefs.getString(KEY_TITLE, null));

        // return user
        return user;
    }

    /**
     * Get stored session data
     * */
    public String getDeviceId(){
        return prefs.getString(KEY_D, null);
    }

    /**
     * Reads the account id stored by createLoginSession.
     */
    public String getSTBAId(){
        return prefs.getString(KEY_A, null);
    }

    /**
     * Reads the bid value stored by createPocketTvRegValues.
     */
    public String getDeviceAssId(){
        return prefs.getString(KEY_BID, null);
    }

    public String getUserId(){
        return prefs.getString(KEY_USERID, null);
    }

    /**
     * Created to store IP address
     * */
    public void saveIpAddress(String ipaddress){
        editor.putString(KEY_IP, ipaddress);
        // commit changes
        editor.commit();
    }

    public String getIpAddress(){
        return prefs.getString(KEY_IP, null);
    }

    public void saveLastDBEntryTime(String lastUpdateTimeStamp){
        editor.putString(KEY_APP_TIMESTAMP, lastUpdateTimeStamp);
        // commit changes
        editor.commit();
    }

    public String getLastDBEntryTime(){
        return prefs.getString(KEY_APP_TIMESTAMP, null);
    }

    public  void saveAppState(String firstTime){
        editor.putString(KEY_APP_STATE, firstTime);
        // commit changes
        editor.commit();
    }

    public String getAppState(){
        return  prefs.getString(KEY_APP_STATE, null);
    }

    public void createSessionCookie(String cookie){
        // Example: cookie "abc" with stored IP "host" gives "box={abc}; path=/; domain=host". With
        // no IP saved, the domain part reads "null", so saveIpAddress has to run first.
        String sessionCookie = "box={" + cookie + "}; path=/; domain=" + prefs.getString(KEY_IP, null);
        editor.putString(KEY_BOX, sessionCookie);
        // commit changes
        editor.commit();
    }
    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_D, prefs.getString(KEY_D, null));

        user.put(KEY_A, prefs.getString(KEY_A, null));

        user.put(KEY_P, prefs.getString(KEY_P, null));

        user.put(KEY_BOX, prefs.getString(KEY_BOX, null));

        // return user
        return user;
    }

    public void createFirstLoginFalse(String firstTime){
        editor.putString(IS_FIRST_TIME, firstTime);

        // commit changes
        editor.commit();
    }
}
