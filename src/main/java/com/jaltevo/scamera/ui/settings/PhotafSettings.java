package com.jaltevo.scamera.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Wraps the default shared preferences. Each setter writes its key and commits right away; each
 * getter falls back to a fixed default when the key is absent.
 */
public class PhotafSettings
{
    public final static boolean ANDROIDPIT_BUILD = false;
    public final static boolean AMAZON_BUILD = false;
    public final static boolean UBINURI_BUILD = false;
    public final static boolean BYPASS_LICENSE_CHECK = true;
    public final static float  MinOverlapPercentage = 0.20f; 
    public final static float  MaxOverlapPercentage = 0.40f; 
    
    // Constructor:
    public PhotafSettings(Context context) {
        // Getting access to the preferences:
        m_Settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // One editor is shared by every setter. Each put is committed by the saveSettings() call
        // that follows it.
        m_SettingsEditor = m_Settings.edit();

        // Reading the current version code:
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, m_VersionCode stays 0. isFirstRun() then compares against a
        // stored default of 0 and reports false on a fresh install.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            m_VersionCode = packageInfo.versionCode;            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
        
    // Returns the 'adjustBrightness' preference field:
    public boolean getAdjustBrightness() {
        return m_Settings.getBoolean("adjustBrightness", false);
    }
    
    public boolean getAskedRate() {
        return m_Settings.getBoolean("askedRate", false);
    }
    
    // Returns the 'useAutoFocus' preference field:    
    public boolean getAutoFocus() {
        return m_Settings.getBoolean("useAutoFocus", true);
    }
    
    // Returns the 'defyHack' preference field:
    public boolean getDefyHack() {
    	return m_Settings.getBoolean("defyHack", false);
    }
    
    // Returns the 'backgroundStitching' preference field:
    public boolean getBackgroundStitching() {
        return m_Settings.getBoolean("backgroundStitching", true);
    }

    /**
     * The key is built from the quality index, e.g. resolution 2 gives "quality2_height". Returns
     * 0 when nothing has been stored for that index.
     */
    public int getCameraResHeight(int resolution) {
        return m_Settings.getInt("quality" + resolution + "_height", 0);
    }

    /**
     * Same key scheme as the height, e.g. "quality2_width". A value of 0 means unknown, and
     * Preferences then leaves that list entry unlabelled.
     */
    public int getCameraResWidth(int resolution) {
        return m_Settings.getInt("quality" + resolution + "_width", 0);
    }
    
    // Return the 'dateFormat' preference field:
    public String getDateFormat() {
        // Both an absent key and a stored empty string fall back to the default pattern.
        String dateFormat =  m_Settings.getString("dateFormat", "dd-MM-yy_hh-mm-ss");
        if ( null == dateFormat || dateFormat.length() == 0 ) {
        	dateFormat = "dd-MM-yy_hh-mm-ss";
        }
        return dateFormat;
    }
    
    // Returns the 'deVignetting' preference field:
    public boolean getDeVignetting() {
        return m_Settings.getBoolean("deVignetting", false);    
    }
    
    // Returns the 'defaultViewInHQ' preference field:
    public boolean getDefaultViewInHQ() {
        return m_Settings.getBoolean("defaultViewInHQ", true);
    }
    
    // Returns the 'fileName' preference field:
    public String getFileName() {
        // An empty stored name falls back to the default, so a file name prefix is never empty.
        String fileName = m_Settings.getString("fileName", "Panorama_Camera");
        if ( null == fileName || fileName.length() == 0 ) {
        	fileName = "Panorama_Camera";
        }
        return fileName;
    }

    public boolean getForceUseEnglish() {
        return m_Settings.getBoolean("forceUseEnglish", false);
    }

    // Returns the 'geoTagging' preference field:
    public boolean getGeoTagging() {
        return m_Settings.getBoolean("geoTagging", false);
    }
    
    // Returns the 'HFOV' preference field:
    public float getHFOV() {
        // Numeric values are kept as strings. Stored text that is not a number makes parseFloat
        // throw NumberFormatException.
        String hFovText = m_Settings.getString("HFOV", "0");
        return Float.parseFloat(hFovText);
    }
    
    public boolean getHtcHack() {
    	return m_Settings.getBoolean("htcHack", false);
    }
    
    // Returns the 'limitResolution' preference field:
    public boolean getLimitResolution() {
        return m_Settings.getBoolean("limitResolution", false);
    }
    
    // Returns the 'manualMode' preference field:
    public boolean getManualMode() {
        return m_Settings.getBoolean("manualMode", false);
    }
    
    // Returns the 'maxBlendWindow' preference field:
    public float getMaxBlendWindow() {
        // Stored as a string like the other numeric fields, so malformed text throws
        // NumberFormatException.
        String maxText = m_Settings.getString("maxBlendWindow", "0.65");
        return Float.parseFloat(maxText);
    }
    
    // Returns the 'maxOverlapPercentage' preference field:
    public float getMaxOverlapPercentage() {
        String maxText = m_Settings.getString("maxOverlapPercentage", "0.15");
        return Float.parseFloat(maxText);
    }
    
    // Returns the 'minOverlapPercentage' preference field:
    public float getMinOverlapPercentage() {
        String minText = m_Settings.getString("minOverlapPercentage", "0.01");
        return Float.parseFloat(minText);
    }
    
    // Returns the 'numberOfThreads' preference field:
    public int getNumberOfThreads() {
        // Integer.parseInt throws on text such as "4.0", so setNumberOfThreads must keep writing
        // plain integers.
        String numOfThreadsText = m_Settings.getString("numberOfThreads", "4");
        return Integer.parseInt(numOfThreadsText);
    }
    
    // Returns the 'playBeep' preference field:
    public boolean getPlayBeep() {
        return m_Settings.getBoolean("playBeep", true);
    }
    
    // Returns the 'portraitMode' preference field:
    public boolean getPortraitMode()   {
        boolean portraitOK = false;
        // Below FROYO (API 8) this always returns false, whatever value is stored.
        if  ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
            portraitOK = m_Settings.getBoolean("portraitMode", false); 
        }
        return portraitOK;
    }
    
    // Returns the 'promptBeforeStitch' preference field:
    public boolean getPromptBeforeStitch() {
        return m_Settings.getBoolean("promptBeforeStitch", false);
    }
    
    // Returns the 'quality' preference field:
    public int getQuality() {
        // Kept as a string because "quality" backs a ListPreference in Preferences, which stores
        // its entry values as text.
        String qualityText = m_Settings.getString("quality", "0");
        int qualityNumber = Integer.parseInt(qualityText);
        
        // Any number outside 0..3 falls back to 0. Non-numeric text still throws from parseInt
        // above.
        if (qualityNumber < 0 || qualityNumber > 3) {
            qualityNumber = 0;
        }
        
        return qualityNumber;
    }
    
    // Returns the 'shutterSound' preference field:
    public boolean getShutterSound() {
        return m_Settings.getBoolean("shutterSound", false);
    }
    
    // Returns the 'VFOV' preference field:
    public float getVFOV() {
        String vFovText = m_Settings.getString("VFOV", "0");
        return Float.parseFloat(vFovText);
    }
    
    // Returns the version code of the program:
    public int getVersionCode() {
        return m_VersionCode;
    }

    // Returns the 'vibrateOnAlign' preference field:
    public boolean getVibrate() {
        return m_Settings.getBoolean("vibrateOnAlign", false);
    }
    
    // Returns the 'viewMode' preference field:
    public int getViewMode() {
        String viewModeText = m_Settings.getString("viewMode", "0"); 
        return Integer.parseInt(viewModeText);
    }
    
    // Return true if this is this the first time the app is running
    // after installation or update:
    public boolean isFirstRun() {
        // Has a side effect: the current version code is stored on every call. Only the first call
        // after an install or update returns true, and later calls return false.
        int lastSavedVersionCode = m_Settings.getInt("versionCode", 0);
        m_SettingsEditor.putInt("versionCode", m_VersionCode);
        saveSettings();
        boolean firstRun = (lastSavedVersionCode != m_VersionCode);
        
        // Storing the current HFOV and VFOV values again:
        if (firstRun) {
            setHFOV(getHFOV());
            setVFOV(getVFOV());
        }
        
        return firstRun;
    }
    
    // Sets the 'adjustBrightness' field of the settings:
    public void setAdjustBrightness(boolean adjustBrightness) {
        m_SettingsEditor.putBoolean("adjustBrightness", adjustBrightness);
        saveSettings();
    }

    public void setAskedRate(boolean askedRate) {
        m_SettingsEditor.putBoolean("askedRate", askedRate);
        saveSettings();
    }
    
    // Sets the 'useAutoFocus' field of the settings:
    public void setAutoFocus(boolean autoFocus) {
        m_SettingsEditor.putBoolean("useAutoFocus", autoFocus);
        saveSettings();
    }
    
    // Sets the 'backgroundStitching' preference field:
    public void setBackgroundStitching(boolean backgroundStitching) {
        m_SettingsEditor.putBoolean("backgroundStitching", backgroundStitching);
        saveSettings();
    }

    public void setCameraResHeight(int resolution, int height) {
        m_SettingsEditor.putInt("quality" + resolution + "_height", height);
        saveSettings();
    }

    public void setCameraResWidth(int resolution, int width) {
        m_SettingsEditor.putInt("quality" + resolution + "_width", width);
        saveSettings();
    }
    
    // Set the 'dateFormat' preference field:
    public void setDateFormat(String dateFormat) {
    	m_SettingsEditor.putString("dateFormat", dateFormat );
        saveSettings();
    }
    
    // Sets the 'deVignetting' field of the settings:
    public void setDeVignetting(boolean deVignetting) {
        m_SettingsEditor.putBoolean("deVignetting", deVignetting);
        saveSettings();
    }
    
    // Sets the 'defaultViewInHQ' field of the settings:
    public void setDefaultViewInHQ(boolean defaultViewInHQ) {
        m_SettingsEditor.putBoolean("defaultViewInHQ", defaultViewInHQ);
        saveSettings();
    }
    
    // Sets the 'defyHack' field of the settings:
    public void setDefyHack(boolean defyhack) {
    	m_SettingsEditor.putBoolean("defyHack", defyhack);
    	saveSettings();
    }
    
    // Sets the 'fileName' preference field:
    public void setFileName(String fileName) {
        m_SettingsEditor.putString("fileName", fileName);
        saveSettings();
    }
    
    public void setForceUseEnglish(boolean forceUseEnglish) {
        m_SettingsEditor.putBoolean("forceUseEnglish", forceUseEnglish);
        saveSettings();
    }

    // Sets the 'geoTagging' preference field:
    public void setGeoTagging(boolean geoTagging) {
        m_SettingsEditor.putBoolean("geoTagging", geoTagging);
        saveSettings();
    }
    
    // Sets the 'HFOV' preference field:
    public void setHFOV(float hFOV) {
        m_SettingsEditor.putString("HFOV", Float.toString(hFOV));
        saveSettings();
    }
    
    public void setHtcHack(boolean htcHack) {
    	m_SettingsEditor.putBoolean("htcHack", htcHack);
    	saveSettings();
    }
    
    // Sets the 'limitResolution' preference field:
    public void setLimitResolution(boolean limitResolution) {
        m_SettingsEditor.putBoolean("limitResolution", limitResolution);
        saveSettings();
    }
    
    // Sets the 'manualMode' preference field:
    public void setManualMode(boolean manualMode) {
        m_SettingsEditor.putBoolean("manualMode", manualMode);
        saveSettings();
    }
    
    // Sets the 'maxBlendWindow' preference field:
    public void setMaxBlendWindow(float maxBlendWindow) {
        m_SettingsEditor.putString("maxBlendWindow", Float.toString(maxBlendWindow));
        saveSettings();
    }
    
    // Sets the 'maxOverlapPercentage' preference field:
    public void setMaxOverlapPercentage(float maxOverlapPercentage) {
        m_SettingsEditor.putString("maxOverlapPercentage", Float.toString(maxOverlapPercentage));
        saveSettings();
    }
    
    // Sets the 'minOverlapPercentage' preference field:
    public void setMinOverlapPercentage(float minOverlapPercentage) {
        m_SettingsEditor.putString("minOverlapPercentage", Float.toString(minOverlapPercentage));
        saveSettings();
    }
    
    // Sets the 'numberOfThreads' preference field:
    public void setNumberOfThreads(int numberOfThreads) {
        m_SettingsEditor.putString("numberOfThreads", Integer.toString(numberOfThreads));
        saveSettings();
    }
    
    // Sets the 'playBeep' preference field:
    public void setPlayBeep(boolean playBeep) {
        m_SettingsEditor.putBoolean("playBeep", playBeep);
        saveSettings();
    }
    
    // Sets the 'portraitMode' preference field:
    public void setPortraitMode(boolean portraitMode) {
        m_SettingsEditor.putBoolean("portraitMode", portraitMode);
        saveSettings();
    }
    
    // Sets the 'promptBeforeStitch' preference field:
    public void setPromptBeforeStitch(boolean promptBeforeStitch) {
        m_SettingsEditor.putBoolean("promptBeforeStitch", promptBeforeStitch);
        saveSettings();
    }
    
    // Sets the 'quality' preference field:
    public void setQuality(int quality) {
        m_SettingsEditor.putString("quality", Integer.toString(quality));
        saveSettings();
    }
    
    // Sets the 'shutterSound' field of the settings:
    public void setShutterSound(boolean shutterSound) {
        m_SettingsEditor.putBoolean("shutterSound", shutterSound);
        saveSettings();
    }
    
    // Sets the 'VFOV' field for the settings:
    public void setVFOV(float vFOV) {
        m_SettingsEditor.putString("VFOV", Float.toString(vFOV));
        saveSettings();
    }
    
    // Sets the 'vibrateOnAlign' field for the settings:
    public void setVibrate(boolean vibrate) {
        m_SettingsEditor.putBoolean("vibrateOnAlign", vibrate);
        saveSettings();
    }
    
    // Sets the 'viewMode' preference field:
    public void setViewMode(int viewMode) {
        m_SettingsEditor.putString("viewMode", Integer.toString(viewMode));
        saveSettings();
    }
 
// private methods:    
    
    // Save the application settings:
    private void saveSettings() {
        // commit() is synchronous, so every setter blocks the calling thread until the preferences
        // are written.
        m_SettingsEditor.commit();   
    }
    
    private SharedPreferences m_Settings;
    private SharedPreferences.Editor m_SettingsEditor;
    private int m_VersionCode;
}
