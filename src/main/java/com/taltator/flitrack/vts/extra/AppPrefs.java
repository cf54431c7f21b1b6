/*
 * Stores the app's settings and session in one private SharedPreferences file: activation and
 * server details, the logged-in user's profile, display formats, map and alert choices, and screen
 * rights. Getters each read one key and give a fallback when that key is absent. Setters write
 * through a single shared Editor and call apply(), so a change is visible in memory at once and
 * reaches disk in the background. saveLoginDetails and saveActivationDetails write many keys in
 * one apply. clearSession and clearPreservingServer wipe the file and write back only the keys
 * they read out first. Most callers use getInstance, which keeps one object per process.
 */
package com.taltator.flitrack.vts.extra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

public class AppPrefs {

    /**
     * Set once by getInstance and never reset, so it keeps the Context from the first call for the
     * life of the process.
     */
    private static AppPrefs instance;
    private final SharedPreferences prefs;
    /**
     * Every setter reuses this one Editor; puts pile up in it until apply(), so a put left
     * unapplied would be written by the next setter's apply.
     */
    private final SharedPreferences.Editor editor;
    /**
     * The constructor replaces this value before opening the file, so the name actually used is
     * the one assigned there; because the field is static, every instance opens that same file.
     */
    private static String prefsName = "newFlitrackSp";
    /**
     * Needed by getImei for the content resolver and telephony service, and by isPartnerPackage
     * for the installed package name.
     */
    private final Context context;

    /**
     * Public as well as used by getInstance; an instance made directly reads and writes the same
     * file as the shared one.
     */
    public AppPrefs(Context context) {
        this.context = context;
        prefsName = "com.taltator.eagleeyetrackingsolutions.vts";
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    /**
     * Creates the shared instance lazily with no locking; any Context passed after the first is
     * ignored.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public String getFcmSenderId() {
        return prefs.getString("fcmSenderId", "");
    }

    public void setFcmSenderId(String fcmSenderId) {
        editor.putString("fcmSenderId", fcmSenderId).apply();
    }

    /**
     * Checks only that the key is present, so a stored empty string still counts.
     */
    public boolean hasActivationKey() {
        return prefs.contains("activationKey");
    }

    public int getOverSpeed() {
        // The fallback depends on the package name saved through setPackageName, not the installed
        // one: 120 when it equals that one specific name, and 60 otherwise, including when none is
        // saved. A value saved by setOverSpeed always wins.
        return prefs.getInt("overSpeed", getPackageName().equals("com.taltator.dsntracking.vts") ? 120 : 60);
    }

    public String getGeofenceData() {
        return prefs.getString("geofenceData", "[]");
    }

    public String getPortInfo() {
        return prefs.getString("portInfo", "");
    }

    /**
     * All four values go out in one apply, so readers never see a half-saved activation.
     */
    public void saveActivationDetails(String key, String serverName, String ipAddress, String fcmSenderId) {
        editor.putString("activationKey", key);
        editor.putString("SERVERNAME", serverName);
        editor.putString("IPADDRESS", ipAddress);
        editor.putString("fcmSenderId", fcmSenderId);
        editor.apply();
    }

    public String getActivationKey() {
        // Returns null, not an empty string, when no key was saved.
        return prefs.getString("activationKey", null);
    }


    public boolean isLoggedIn() {
        // Only saveLoginDetails sets this to true; both clear methods drop it, so afterwards it
        // reads false again.
        return prefs.getBoolean("IsLoggedIn", false);
    }

    public String getServerName() {
        return prefs.getString("SERVERNAME", "FLEETSERVER");
    }

    public void setServerName(String serverName) {
        editor.putString("SERVERNAME", serverName).apply();
    }

    public void setIpAddress(String ipAddress) {
        editor.putString("IPADDRESS", ipAddress).apply();
    }

    public String getIpAddress() {
        return prefs.getString("IPADDRESS", "");
    }

    public String getAdminId() {
        return prefs.getString("adminId", "0");
    }

    public String getDriverId() {
        return prefs.getString("driverId", "");
    }

    public void setSelectedDeviceData(String selectedDeviceData) {
        editor.putString("selectedDeviceData", selectedDeviceData).apply();
    }


    public String getPackageName() {
        return prefs.getString("packageName", "");
    }

    public String getBaseUrl() {
        return prefs.getString("baseUrl", "http://www.fleet-portal.example/");
    }

    public String getUserId() {
        return prefs.getString("UserID", "");
    }

    public int getUserGroupId() {
        return prefs.getInt("userGroupId", 0);
    }

    public String getLoginUserName() {
        return prefs.getString("userName", "");
    }

    // Reads the same key as getLoginUserName()
    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public String getMapProvider() {
        return prefs.getString("mapProvider", "");
    }

    public String getResellerId() {
        return prefs.getString("resellerId", "0");
    }

    public String getMapProviderData() {
        return prefs.getString("mapProviderData", "");
    }

    public String getUserType() {
        return prefs.getString("userType", "NormalUser");
    }

    public String getPassword() {
        // saveLoginDetails removes this key, so after such a login the empty fallback is returned.
        return prefs.getString("Password", "");
    }

    public String getTimeZone() {
        return prefs.getString("timeZone", "Asia/Kolkata");
    }

    public String getAppLanguage() {
        return prefs.getString("appLanguage", "en");
    }

    public String getTimeFormat() {
        return prefs.getString("timeFormat", "");
    }

    public String getDateFormat() {
        return prefs.getString("dateFormat", "dd-MM-yyyy");
    }

    /** The pattern of the user's times: "12" means a 12-hour clock. */
    public String getUserTimeFormat() {
        // Any other stored value gives "HH:mm", the empty default included; for example "24" gives
        // "HH:mm" and "12" gives "hh:mm a".
        return "12".equals(getTimeFormat()) ? "hh:mm a" : "HH:mm";
    }

    public String getUserDateFormat() {
        return getDateFormat();
    }

    public String getDateTimeFormat() {
        // Joins the raw stored timeFormat, not the pattern from getUserTimeFormat. With nothing
        // saved the result is "dd-MM-yyyy " with a trailing space, and with "12" saved it is
        // "dd-MM-yyyy 12".
        return getDateFormat().concat(" ").concat(getTimeFormat());
    }

    public int getUserLevelId() {
        return prefs.getInt("userLevelId", 5);
    }

    public String getProjectId() {
        return prefs.getString("projectId", "16");
    }

    public void setProjectId(String projectId) {
        editor.putString("projectId", projectId).apply();
    }



    public String getParkingObjectData() {
        return prefs.getString("parkingObjectData", null);
    }


    public int getMapTypePosition() {
        return prefs.getInt("mapTypePosition", 0);
    }

    /**
     * Reads the same key as getMapTypePosition; saveMapType writes it through setMapTypePosition.
     */
    public int getMapType() {
        return getMapTypePosition();
    }

    public void saveMapType(int typeId) {
        setMapTypePosition(typeId);
    }

    /** The map types the user may choose from (JSON). */
    public String getMapTypes() {
        // Returns the mapProvider value unchanged, so it gives whatever setMapProvider last
        // stored.
        return getMapProvider();
    }

    public String getGeofences() {
        return getGeofenceData();
    }

    @SuppressLint("HardwareIds")
    public String getImei() {

        // A cached id is returned as it is, even the literal text "null". It stays until one of
        // the clear methods wipes the file; after that it is worked out again.
        if (prefs.contains("imeiN0")) {
            return prefs.getString("imeiN0", "");
        } else {
            String uniqueId = null;
            // From Android 10 on, the ANDROID_ID setting is used and no permission check is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uniqueId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // Returns before caching, so a later call made after the permission is granted
                    // tries again.
                    return null;
                }
                if (mTelephony.getDeviceId() != null) {
                    uniqueId = "" + mTelephony.getDeviceId();
                } else {
                    // When the telephony service reports no id, the four-letter text "null" is
                    // stored rather than a null value, and later calls return that text.
                    uniqueId = "null";
                }
            }
            editor.putString("imeiN0", uniqueId).apply();
            return uniqueId;
        }
    }

    public boolean isServerIp() {
        return prefs.getBoolean("serverIP", true);
    }

    public int getStartUpPosition() {
        return prefs.getInt("startUpPosition", 1);
    }


    public String getSubAction() {
        return prefs.getString("subAction", "");
    }


    public boolean getServiceStatus() {
        return prefs.getBoolean("serviceStatus", false);
    }

    public boolean isTrafficLayer() {
        return prefs.getBoolean("trafficLayer", false);
    }

    public String getCustomSound() {
        return prefs.getString("customSound", "");
    }

    public boolean isCustomSound() {
        return prefs.getBoolean("isCustomSound", false);
    }

    public void clearSession() {
        // Read before the wipe, because clear() removes this key too.
        String userId = getUserId();
        // The wipe uses a new Editor and the shared one then restores the user id; the two applies
        // run in this order, so the id survives. Everything else goes, including the cached device
        // id and the login flag.
        prefs.edit().clear().apply();
        editor.putString("UserID", userId).apply();
    }

    public void clearPreservingServer() {
        // These values are read with empty-string fallbacks, so a key that was absent is written
        // back as "". For example, with no server name saved, getServerName returns "FLEETSERVER"
        // before this call and "" after it, and hasActivationKey turns true with an empty key.
        String serverName = prefs.getString("SERVERNAME", "");
        String ipAddress = prefs.getString("IPADDRESS", "");
        String activationKey = prefs.getString("activationKey", "");
        String userId = getUserId();
        String baseUrl = prefs.getString("baseUrl", "");
        String fcmSenderId = prefs.getString("fcmSenderId", "");


        // The clear is applied on its own first, so the puts below land in an empty file.
        editor.clear().apply();


        editor.putString("SERVERNAME", serverName);
        editor.putString("IPADDRESS", ipAddress);
        editor.putString("UserID", userId);


        editor.putString("activationKey", activationKey);
        editor.putString("fcmSenderId", fcmSenderId);
        editor.putString("baseUrl", baseUrl);
        // Set to true whatever it held before, which is also its read fallback.
        editor.putBoolean("serverIP", true);

        editor.apply();
    }

    public String getSupportCall() {
        return prefs.getString("supportCall", "");
    }

    public int getSupportLogo() {
        return prefs.getInt("supportLogo", 0);
    }


    public String getSupportMail() {
        return prefs.getString("supportMail", "");
    }

    public String getSupportName() {
        return prefs.getString("supportName", "");
    }

    // Checks whether the installed package name contains the partner marker
    public boolean isPartnerPackage() {
        // Reads the installed package from the Context, unlike getPackageName, which reads the
        // saved preference.
        String packageName = context.getPackageName();
        return packageName.contains("mobilfox");
    }

    // Geofence
    public void setGeofence(boolean isGeofence) {
        editor.putBoolean("isGeofence", isGeofence).apply();
    }

    public boolean isGeofence() {
        return prefs.getBoolean("isGeofence", false);
    }


    // Battery
    public void setBatteryVoltage(boolean isBatteryVoltage) {
        editor.putBoolean("isBatteryVoltage", isBatteryVoltage).apply();
    }

    public boolean isBatteryVoltage() {
        return prefs.getBoolean("isBatteryVoltage", false);
    }

    // Battery Percentage
    public void setBatteryPercentage(boolean isBatteryPercentage) {
        editor.putBoolean("isBatteryPercentage", isBatteryPercentage).apply();
    }

    public boolean isBatteryPercentage() {
        return prefs.getBoolean("isBatteryPercentage", false);
    }

    public boolean getBatteryPercentage() {
        return isBatteryPercentage();
    }

    public boolean getBatteryVoltage() {
        return isBatteryVoltage();
    }

    public boolean isInactiveVehicleRestricted() {
        return prefs.getBoolean("inactiveVehicleRestricted", false);
    }

    // Live Tracking Open State
    public void setLiveTrackingOpen(boolean isLiveTrackingOpen) {
        editor.putBoolean("isLiveTrackingOpen", isLiveTrackingOpen).apply();
    }

    public boolean isLiveTrackingOpen() {
        return prefs.getBoolean("isLiveTrackingOpen", false);
    }

    // Change Password
    public void setShowChangePassword(boolean isShowChangePassword) {
        editor.putBoolean("isShowChangePassword", isShowChangePassword).apply();
    }

    public boolean isShowChangePassword() {
        return prefs.getBoolean("isShowChangePassword", false);
    }

    // Support Details
    public boolean isShowSupportDetail() {
        return prefs.getBoolean("showSupportDetail", false);
    }

    // App Status
    public boolean isAppActive() {
        return prefs.getBoolean("appStatus", false);
    }

    public void setAppStatus(boolean appStatus) {
        editor.putBoolean("appStatus", appStatus).apply();
    }

    // App Language
    public void setAppLanguage(String language) {
        editor.putString("appLanguage", language).apply();
    }

    /**
     * Reads true until setSwState stores false; both clear methods bring back that default.
     */
    public boolean getSwState() {
        return prefs.getBoolean("swState", true);
    }

    public void setSwState(Boolean swState) {
        editor.putBoolean("swState", swState).apply();
    }

    public void setPackageName(String packageName) {
        editor.putString("packageName", packageName).apply();
    }

    // Base URL
    public void setBaseUrl(String baseUrl) {
        editor.putString("baseUrl", baseUrl).apply();
    }

    // Sound
    public boolean isSound() {
        // Sound and vibrate both default to true, so alerts make sound and vibrate until the user
        // turns them off.
        return prefs.getBoolean("sound", true);
    }

    public void setSound(Boolean sound) {
        editor.putBoolean("sound", sound).apply();
    }

    // Vibrate
    public boolean isVibrate() {
        return prefs.getBoolean("vibrate", true);
    }

    public void setVibrate(Boolean vibrate) {
        editor.putBoolean("vibrate", vibrate).apply();
    }

    // Over Speed
    public void setOverSpeed(int overSpeed) {
        editor.putInt("overSpeed", overSpeed).apply();
    }


    // Smooth
    public boolean isSmooth() {
        return prefs.getBoolean("isSmooth", false);
    }

    public void setSmooth(boolean isSmooth) {
        editor.putBoolean("isSmooth", isSmooth).apply();
    }

    // Screen Rights
    public Set<String> getScreenRights() {
        // Gives an empty set when nothing is saved. The platform does not allow the set returned
        // by getStringSet to be changed, so copy it before editing.
        return prefs.getStringSet("screenRights", new ArraySet<String>());
    }

    public void setScreenRights(ArrayList<String> screenRights) {
        // Copying into a set drops duplicates and order, so ["a","b","a"] is stored as two
        // entries.
        Set<String> set = new ArraySet<>(screenRights);
        editor.putStringSet("screenRights", set).apply();
    }


    // Parking Object IDs
    public Set<String> getParkingObjectIds() {
        return prefs.getStringSet("parkingObjectIds", new ArraySet<String>());
    }

    public void setParkingObjectIds(ArrayList<String> parkingObjectIds) {
        // As with screen rights, duplicate ids collapse into one entry and the list's order is not
        // kept.
        Set<String> set = new ArraySet<>(parkingObjectIds);
        editor.putStringSet("parkingObjectIds", set).apply();
    }

    // Parking Data
    public void setParkingObjectData(String parkingObjectData) {
        editor.putString("parkingObjectData", parkingObjectData).apply();
    }

    // Dashboard Screen ID
    public String getDashboardScreenId() {
        return prefs.getString("dashboardScreenId", "1258");
    }

    public void setDashboardScreenId(String dashboardScreenId) {
        editor.putString("dashboardScreenId", dashboardScreenId).apply();
    }

    // Live Tracking Screen ID
    public String getLiveTrackingScreenId() {
        return prefs.getString("liveTrackingScreenId", "1475");
    }

    public void setLiveTrackingScreenId(String liveTrackingScreenId) {
        editor.putString("liveTrackingScreenId", liveTrackingScreenId).apply();
    }


    // Refresh Interval
    public int getRefreshInterval() {
        return prefs.getInt("REFRESH_INTERVAL", 10000);
    }

    public void setRefreshInterval(int refreshInterval) {
        editor.putInt("REFRESH_INTERVAL", refreshInterval).apply();
    }

    public void setParkingSound(Boolean parkingSound) {
        editor.putBoolean("parkingSound", parkingSound).apply();
    }

    public void setTrafficLayer(boolean trafficLayer) {
        editor.putBoolean("trafficLayer", trafficLayer).apply();
    }


    public void setMapTypePosition(int mapTypePosition) {
        editor.putInt("mapTypePosition", mapTypePosition).apply();
    }

    public void setMapProvider(String mapProvider) {
        editor.putString("mapProvider", mapProvider).apply();
    }

    public void setMapProviderData(String mapProviderData) {
        editor.putString("mapProviderData", mapProviderData).apply();
    }


    public void setSubAction(String subAction) {
        // Separate put and apply calls, which behave like the chained form the other setters use.
        editor.putString("subAction", subAction);
        editor.apply();
    }

    public void setServiceStatus(boolean serviceStatus) {
        editor.putBoolean("serviceStatus", serviceStatus).apply();
    }

    public void setStartUpPosition(String startUpPosition) {
        // Integer.valueOf parses the text, so a non-numeric string such as "abc" throws
        // NumberFormatException before anything is written, while "3" is stored as the int 3. It
        // uses its own Editor rather than the shared one.
        prefs.edit().putInt("startUpPosition", Integer.valueOf(startUpPosition)).apply();
    }

    public void clearStartUpPosition() {
        // Once removed, getStartUpPosition falls back to 1.
        editor.remove("startUpPosition").apply();
    }

    public void clearSpToken() {
        // Removes a key that no getter in this class reads.
        editor.remove("spToken").apply();
    }

    public boolean isPreviewMap() {
        return prefs.getBoolean("previewMap", false);
    }

    public void setPreviewMap(boolean isPreviewMap) {
        editor.putBoolean("previewMap", isPreviewMap).apply();
    }


    public void setGeofenceData(String geofenceData) {
        editor.putString("geofenceData", geofenceData).apply();
    }

    public String getFcmToken() {
        // Returns null, not an empty string, while no token is saved.
        return prefs.getString("fcmToken", null);
    }

    public void setFcmToken(String token) {
        editor.putString("fcmToken", token).apply();
    }

    public boolean isSecurityPinEnabled() {
        return prefs.getBoolean("enableSecurityPin", false);
    }

    public void setPortInfo(String portInfo) {
        editor.putString("portInfo", portInfo).apply();
    }

    public void setCustomSound(String customSound) {
        editor.putString("customSound", customSound).apply();
    }

    public void setCustomSoundEnabled(Boolean customSound) {
        editor.putBoolean("isCustomSound", customSound).apply();
    }

    /**
     * Records a login in one batch. The login flag, profile, display formats, settings flags and
     * support details all become visible together at the single apply.
     */
    public void saveLoginDetails(String userId, int userGroupId, String username, String userType,
                                 String resellerId, String password, String timeZone, long serverTime,
                                 String timeFormat, String dateFormat, int userLevelId,
                                 boolean isGeofence, boolean isBatteryVoltage,
                                 boolean isBatteryPercentage, String supportName,
                                 String supportMail, String supportCall, int supportLogo,
                                 boolean showSupportDetail, boolean enableSecurityPin) {

        editor.putBoolean("IsLoggedIn", true);
        editor.putString("UserID", userId);
        editor.putInt("userGroupId", userGroupId);
        editor.putString("userName", username);
        editor.putString("userType", userType);
        editor.putString("resellerId", resellerId);
        // The password is not kept on the device; one stored by an earlier version is dropped.
        editor.remove("Password");
        editor.putString("timeZone", timeZone);
        editor.putLong("serverTime", serverTime);
        editor.putString("timeFormat", timeFormat);
        editor.putString("dateFormat", dateFormat);
        editor.putInt("userLevelId", userLevelId);

        // Settings
        editor.putBoolean("isGeofence", isGeofence);
        editor.putBoolean("isBatteryVoltage", isBatteryVoltage);
        editor.putBoolean("isBatteryPercentage", isBatteryPercentage);

        // Support info
        editor.putString("supportName", supportName);
        editor.putString("supportMail", supportMail);
        editor.putString("supportCall", supportCall);
        editor.putInt("supportLogo", supportLogo);
        editor.putBoolean("showSupportDetail", showSupportDetail);
        editor.putBoolean("enableSecurityPin", enableSecurityPin);

        // apply() updates the in-memory values at once, so everything above can be read before the
        // callback below runs.
        editor.apply();

        // Called only after the apply, so the callback can read the new login details from this
        // store.
        VTSApplication.instance.onLoginSaved();
    }

}
