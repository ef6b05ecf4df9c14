/*
 * Holds one installed application's label, package name, version and icon. prettyPrint logs these
 * fields separated by tabs, while toJSON exports only the label under "name".
 */
package com.teltafen.controller;

import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*****************************************************
 * 
 * Auxiliary class, contains the application info
 * 
 */
public class PInfo 
{ 
    public String appname = ""; 
    public String pname = ""; 
    public String versionName = ""; 
    public int versionCode = 0; 
    public Drawable icon;

    /**
     * Logs application info
     */
    public void prettyPrint() { 
        Log.v(Controller.TAG, appname + "\t" + pname + "\t" + versionName + "\t" + versionCode); 
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("name", appname);
        
        return res;
    }
}
