/*
 * Runs one configuration fetch off the UI thread. onPreExecute shows the progress fragment.
 * doInBackground fetches the JSON object and hands it to apply, which copies each recognised key
 * into the shared Config. onPostExecute dismisses the fragment whatever the outcome, and it does
 * not read the Boolean result. Keys are applied one at a time in order, so a bad value stops apply
 * partway: the keys before it are already in Config and the rest keep their old values.
 */
package com.teltafen.tvepg.asynctasks;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.teltafen.fragments.ProgressInfoFragment;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.misc.CdnJSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the provider's configuration (GET providerServerURL + CONFIG_REQUEST) into Config. Keys
 * that the reply does not hold leave Config's value as it is.
 */
public class RetrieveConfigAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Path added to the provider server URL; the parser gets the base URL and this path as
     * separate arguments.
     */
    public static final String CONFIG_REQUEST = "/config/mob";

    private final Config config;
    private final ProgressInfoFragment progressFragment;
    private final Activity activity;

    public RetrieveConfigAsyncTask(Config config, ProgressInfoFragment progressFragment, String uuid,
                                   Activity activity, String ip, Application application) {
        this.config = config;
        this.progressFragment = progressFragment;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The fragment can only be shown through a FragmentActivity's support fragment manager.
        // With any other activity no progress is shown, but the fetch still runs.
        if (activity instanceof FragmentActivity) {
            progressFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "config");
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The provider URL is read here, when the task runs, not at construction, so a change to
        // Config's provider URL before execution is used.
        JSONObject json = new CdnJSONParser().getRequestConfigData(config.getProviderServerURL(), CONFIG_REQUEST);
        // A null reply means no configuration arrived: Config is left untouched and the task
        // returns false.
        if (json == null) {
            Log.d("RetrieveConfig", "No configuration from the provider");
            return false;
        }
        // Any exception from a wrongly typed value ends apply and gives false. That includes a
        // JSONException from a getter or an IllegalArgumentException from the signage enum.
        // Setters that already ran keep their effect.
        try {
            apply(json);
            return true;
        } catch (Exception e) {
            Log.e("RetrieveConfig", "Bad configuration " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // isAdded covers both a fragment that was never shown (the activity was not a
        // FragmentActivity) and one already removed. dismissAllowingStateLoss still works after
        // the activity has saved its state.
        if (progressFragment.isAdded()) {
            progressFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * A key is applied only when present, so a partial reply changes only those settings. A
     * present value must convert to the getter's type or the rest is skipped: restartHours as 6 or
     * "6" works, "six" throws.
     */
    private void apply(JSONObject json) throws Exception {
        // A fresh list is built from the array on every reply and handed to the setter; an empty
        // array gives an empty list.
        if (json.has("restartChannels")) config.setRestartChannelList(strings(json.getJSONArray("restartChannels")));
        if (json.has("mpdChannels")) config.setMpdChannelList(strings(json.getJSONArray("mpdChannels")));
        if (json.has("restartHours")) config.setRestartHours(json.getInt("restartHours"));
        if (json.has("epgDuration")) config.setEpgDuration(json.getInt("epgDuration"));
        // Every key of the alias object becomes one map entry, with its value read as a string.
        // The new map is passed to Config, and an empty object gives an empty map.
        if (json.has("aliasedChannels")) {
            HashMap<String, String> aliases = new HashMap<String, String>();
            JSONObject map = json.getJSONObject("aliasedChannels");
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String alias = keys.next();
                aliases.put(alias, map.getString(alias));
            }
            config.setAliasedChannelList(aliases);
        }
        if (json.has("hasVOD")) config.setHasVOD(json.getBoolean("hasVOD"));
        if (json.has("fanArt")) config.setFanArt(json.getInt("fanArt"));
        if (json.has("programImageURL")) config.setProgramImageURL(json.getString("programImageURL"));
        if (json.has("logServerIP")) config.setLogServerIP(json.getString("logServerIP"));
        if (json.has("logServerPort")) config.setLogServerPort(json.getInt("logServerPort"));
        if (json.has("easAddress")) config.setEAS_address(json.getString("easAddress"));
        if (json.has("easPort")) config.setEAS_port(json.getInt("easPort"));
        if (json.has("easTitle")) config.setEAS_title(json.getString("easTitle"));
        if (json.has("easFips")) config.setEAS_fips(json.getInt("easFips"));
        if (json.has("easPlayVideo")) config.setEAS_playvideo(json.getBoolean("easPlayVideo"));
        if (json.has("stbID")) config.setStbID(json.getString("stbID"));
        if (json.has("stbProxyIP")) config.setStbProxyIP(json.getString("stbProxyIP"));
        if (json.has("stbProxyPort")) config.setStbProxyPort(json.getInt("stbProxyPort"));
        if (json.has("ffwSeconds")) config.setFfwSeconds(json.getInt("ffwSeconds"));
        if (json.has("rwdSeconds")) config.setRwdSeconds(json.getInt("rwdSeconds"));
        if (json.has("maxInitialBitrate")) config.setMaxInitialBitrate(json.getInt("maxInitialBitrate"));
        if (json.has("useFullURL")) config.setUseFullURL(json.getBoolean("useFullURL"));
        if (json.has("widevineLicenseUrl")) config.setWidevineLicenseUrl(json.getString("widevineLicenseUrl"));
        if (json.has("androidIdleTimeout")) config.setAndroidIdleTimeout(json.getInt("androidIdleTimeout"));
        if (json.has("androidIdleCountdownSecs")) config.setAndroidIdleCountdownSecs(json.getInt("androidIdleCountdownSecs"));
        if (json.has("androidIdleTitle")) config.setAndroidIdleTitle(json.getString("androidIdleTitle"));
        if (json.has("androidIdleMessage")) config.setAndroidIdleMessage(json.getString("androidIdleMessage"));
        if (json.has("androidSignageOnMessage")) config.setAndroidSignageOnMessage(json.getString("androidSignageOnMessage"));
        if (json.has("androidSignageOffMessage")) config.setAndroidSignageOffMessage(json.getString("androidSignageOffMessage"));
        // The text must equal a SignageMode constant name exactly, case included. Anything else
        // throws here, so none of the keys after it are applied.
        if (json.has("appSignageMode")) config.setAppSignageMode(Config.SignageMode.valueOf(json.getString("appSignageMode")));
        if (json.has("generic")) config.setGeneric(json.getBoolean("generic"));
        if (json.has("loginOut")) config.setLoginOut(json.getBoolean("loginOut"));
        if (json.has("hostVerificationDomain")) config.setHostVerificationDomain(json.getString("hostVerificationDomain"));
    }

    /**
     * Copies the array into a new list in index order; an empty array yields an empty list.
     */
    private static ArrayList<String> strings(JSONArray array) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
