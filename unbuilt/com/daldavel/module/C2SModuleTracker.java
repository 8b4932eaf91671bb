/*
 * Turns JSON strings or parsed C2SModuleArgument objects into calls on the analytics library:
 * plain and revenue events, per-provider enable switches and the consent dialog. A constructor
 * also turns a tracker settings object into provider descriptors. Each public API has four
 * overloads. The two string forms parse with gson, map any parse exception to InvalidJsonFormat,
 * and fall through to the argument form. The callback-less argument form passes null, which
 * selects a handler that forwards to the shared delegate under that API's id. SendEvent and
 * SetEnable finish before returning, while ShowConsentMode returns at once and reports consent
 * data later through the chosen handler. The constructor writes each descriptor to configuration,
 * to a persisted property and to the tracker list, and the instance fields only hold a product id
 * and a market number.
 */
package com.daldavel.module;

import android.content.Intent;
import android.util.Log;

import com.galvivo.Analytics;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking module backed by Hive Analytics
 */
public class C2SModuleTracker extends C2SModule {
    /**
     * Used only by the constructor's android Log call; the other logs go through Logger with their
     * own bracketed prefix.
     */
    private static String TAG = "C2STracking";

    private static String TRACKING_UPDATE_CHECK = "trackingupdateeventcheck";
    public void reset() {}

    /**
     * Product id kept per instance through setItemPid and getItemPid; it starts as null, and the
     * static tracking calls cannot read it.
     */
    private String pid = null;
    /**
     * Market number kept per instance; it stays 0 until setCurrentMarket is called, and no static
     * API here reads it.
     */
    private int currentMarket = 0;

    /**
     * A null or empty string skips parsing and leaves arg null. The argument overload then swaps
     * in an empty argument, so the caller gets the missing-event-name InvalidArg error rather than
     * a JSON error.
     */
    public static C2SModuleError SendEvent(final String jsonString) {
        C2SModuleArgument arg = null;
        if (null != jsonString && !jsonString.isEmpty()) {
            try {
                arg = gson.fromJson(jsonString, C2SModuleArgument.class);
            } catch (Exception e) {
                // Every exception thrown by gson, not only syntax errors, is reported as
                // InvalidJsonFormat with the exception's own message.
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SendEvent(arg);
    }

    /**
     * Parses the same way as the single-string form, but carries the caller's handler through to
     * the argument form.
     */
    public static C2SModuleError SendEvent(final String jsonString, final C2SModuleCompletionHandler callback) {
        C2SModuleArgument arg = null;
        if (null != jsonString && !jsonString.isEmpty()) {
            try {
                arg = gson.fromJson(jsonString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SendEvent(arg, callback);
    }

    /**
     * Passing null makes the full overload pick the handler that forwards to the delegate under
     * TrackingSendEvent.
     */
    public static C2SModuleError SendEvent(final C2SModuleArgument arg) {
        return SendEvent(arg, null);
    }

    /**
     * Sends a named event, or a revenue event when a revenue object is present, and reports the
     * outcome only through the returned error. The event key must resolve to a string; the revenue
     * object must carry every required field, or nothing is sent.
     */
    public static C2SModuleError SendEvent(final C2SModuleArgument arg, final C2SModuleCompletionHandler callback) {

        //To prevent to repeat null check
        final C2SModuleArgument argument = null == arg ? new C2SModuleArgument() : arg;

        // The caller's handler is used when given; otherwise an anonymous one relays result and
        // error to the shared delegate, tagged TrackingSendEvent.
        final C2SModuleCompletionHandler completionForQueue;
        if (null == callback) {
            completionForQueue = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(final C2SModuleArgument result, final C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.TrackingSendEvent, result, error);
                }
            };
        } else {
            completionForQueue = callback;
        }

        // Handling input arguments
        final String eventName = argument.getString("event");

        // A null name fails with InvalidArg before anything reaches analytics. This covers an
        // empty argument, such as the one built from a null JSON string.
        if (null == eventName) {
            return new C2SModuleError("Tracking event name is missing", C2SModuleError.Code.InvalidArg);
        } else {
            // With no revenue key this becomes a plain named event, and success is returned
            // without waiting on the analytics layer.
            if (null == argument.getObject("revenue")) {
                AnalyticsImpl.INSTANCE.sendEvent(eventName);
                return new C2SModuleError();
            } else {
                try {
                    // The cast expects the revenue value to be a nested C2SModuleArgument. Any
                    // other type throws ClassCastException, which the catch below turns into the
                    // same revenue error.
                    JSONObject revenueJson = ((C2SModuleArgument) argument.getObject("revenue")).toJSONObject();
                    Analytics.AnalyticsRevenue revenue = new Analytics.AnalyticsRevenue();
                    // Title, description, itemCount, currency and price are required, because the
                    // JSONObject getters throw when a key is absent or cannot be coerced. For
                    // example, {"title":"Gem","price":"0.99"} with no description fails here, and
                    // nothing is sent.
                    revenue.setTitle(revenueJson.getString("title"));
                    revenue.setDescription(revenueJson.getString("description"));
                    revenue.setItemCount(revenueJson.getInt("itemCount"));
                    revenue.setCurrency(revenueJson.getString("currency"));
                    // getString coerces a numeric price such as 0.99 into the text "0.99", so
                    // either JSON form is accepted.
                    revenue.setPrice(revenueJson.getString("price"));
                    // isNull is true both for an absent key and for an explicit JSON null, so in
                    // either case no reference id is set.
                    if(!revenueJson.isNull("transactionId")) {
                        revenue.setRefId(revenueJson.getString("transactionId"));
                    }
                    
                    AnalyticsImpl.INSTANCE.sendRevenueEvent(revenue);
                    return new C2SModuleError();

                } catch(Exception e) {
                    // Every failure while building the revenue object, whatever its cause, gets
                    // this same message and the InvalidArg code.
                    return new C2SModuleError("Tracking revenue info is missing", C2SModuleError.Code.InvalidArg);
                }
            }
        }
    }

    /**
     * Parses like SendEvent; a null or empty string ends up as the empty-argument error in the
     * full overload.
     */
    public static C2SModuleError SetEnable(final String jsonString) {
        C2SModuleArgument arg = null;
        if (null != jsonString && !jsonString.isEmpty()) {
            try {
                arg = gson.fromJson(jsonString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetEnable(arg);
    }

    public static C2SModuleError SetEnable(final String jsonString, final C2SModuleCompletionHandler callback) {
        C2SModuleArgument arg = null;
        if (null != jsonString && !jsonString.isEmpty()) {
            try {
                arg = gson.fromJson(jsonString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetEnable(arg, callback);
    }

    /**
     * A null callback selects the handler that forwards to the delegate under TrackingSetEnable.
     */
    public static C2SModuleError SetEnable(final C2SModuleArgument arg) {
        return SetEnable(arg, null);
    }

    /**
     * Treats every top-level key as a provider name and its value as the enabled flag. For
     * example, {"A":true,"B":false} makes two setEnableProvider calls, enabling A and disabling B.
     */
    public static C2SModuleError SetEnable(final C2SModuleArgument arg, final C2SModuleCompletionHandler callback) {

        //To prevent to repeat null check
        final C2SModuleArgument argument = null == arg ? new C2SModuleArgument() : arg;

        final C2SModuleCompletionHandler completionForQueue;
        if (null == callback) {
            completionForQueue = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(final C2SModuleArgument result, final C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.TrackingSetEnable, result, error);
                }
            };
        } else {
            completionForQueue = callback;
        }

        // An empty object has no keys and is rejected before any provider is touched. A null or
        // empty JSON string also lands here.
        if(argument.keySet().size() == 0){
            return new C2SModuleError("Tracking module name is missing.", C2SModuleError.Code.InvalidArg);
            
        }

        // Keys are applied one after another with no rollback. If a call throws, the providers
        // already changed stay changed and the exception leaves this method.
        for(String key : argument.keySet()) {
            boolean enablity = argument.getBoolean(key);
            AnalyticsImpl.INSTANCE.setEnableProvider(key, enablity);
        }

        return new C2SModuleError();
    }

    /**
     * Same parsing rules as the other string entry points. A null or empty string reaches the full
     * overload as an empty argument, whose missing type is rejected as invalid.
     */
    public static C2SModuleError ShowConsentMode(final String jsonString) {
        C2SModuleArgument arg = null;
        if (null != jsonString && !jsonString.isEmpty()) {
            try {
                arg = gson.fromJson(jsonString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ShowConsentMode(arg);
    }

    public static C2SModuleError ShowConsentMode(final String jsonString, final C2SModuleCompletionHandler callback) {
        C2SModuleArgument arg = null;
        if (null != jsonString && !jsonString.isEmpty()) {
            try {
                arg = gson.fromJson(jsonString, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return ShowConsentMode(arg, callback);
    }

    /**
     * A null callback selects the handler that forwards to the delegate under
     * TrackingShowConsentMode.
     */
    public static C2SModuleError ShowConsentMode(final C2SModuleArgument arg) {
        return ShowConsentMode(arg, null);
    }

    /**
     * Opens the consent dialog and delivers the outcome asynchronously through the selected
     * handler. The returned error only tells whether the requested type was accepted.
     */
    public static C2SModuleError ShowConsentMode(final C2SModuleArgument arg, final C2SModuleCompletionHandler callback) {

        //To prevent to repeat null check
        final C2SModuleArgument argument = null == arg ? new C2SModuleArgument() : arg;

        final C2SModuleCompletionHandler completionForQueue;
        if (null == callback) {
            completionForQueue = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(final C2SModuleArgument result, final C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.TrackingShowConsentMode, result, error);
                }
            };
        } else {
            completionForQueue = callback;
        }

        // type picks the dialog mode, and checkCmp is handed only to the require mode.
        String cmType = argument.getString("type");
        boolean checkcmp = argument.getBoolean("checkCmp");
        // The result echoes the requested type on both the success and failure paths; only success
        // adds consentStatus.
        C2SModuleArgument returnArgument = new C2SModuleArgument();
        returnArgument.put("type", cmType);
        // In require mode, checkCmp is passed to showConsentModeIfRequire together with a null
        // second argument.
        if ("require".equals(cmType)) {

            Analytics.showConsentModeIfRequire(checkcmp, null, new Analytics.ConsentModeListener() {
                @Override
                public void onConsentModeDismissed(ResultAPI resultAPI, List<Analytics.ConsentMode.ConsentStatus> consentData) {
                    // Each ConsentStatus is flattened into a JSON object with five fields and
                    // wrapped as a C2SModuleArgument. Both dates are copied as raw long values,
                    // with no conversion.
                    if (resultAPI.isSuccess()) {
                            ArrayList<C2SModuleArgument> arrayList = new ArrayList<C2SModuleArgument>();
                            
                            for (int i = 0; i < consentData.size(); i++) {
                                Analytics.ConsentMode.ConsentStatus data = consentData.get(i);
                                String providerName = data.getProviderName();
                                String consentForDataUsage = data.getConsentForDataUsage();
                                String consentForPersonalization = data.getConsentForPersonalization();
                                long consentDate = data.getConsentDate();
                                long expiredDate = data.getExpiredDate();
                                JSONObject jsonObj = new JSONObject();
                                try {
                                    jsonObj.put("providerName", providerName);
                                    jsonObj.put("consentForDataUsage", consentForDataUsage);
                                    jsonObj.put("consentForPersonalization", consentForPersonalization);
                                    jsonObj.put("consentDate", consentDate);
                                    jsonObj.put("expiredDate", expiredDate);
                                    arrayList.add(new C2SModuleArgument(jsonObj));
                                } catch (JSONException e) {
                                }

                            }
                            // Added after the loop so the handler sees the complete list. An empty
                            // consentData still counts as success, with an empty list.
                            returnArgument.put("consentStatus", arrayList);
                            C2SModuleError error = new C2SModuleError();
                            completionForQueue.onComplete(returnArgument, error);

                    } else {
                        // On failure the type-only result is sent, with the library's error
                        // message wrapped as FailOperation.
                        completionForQueue.onComplete(returnArgument, new C2SModuleError(resultAPI.getErrorMessage(), C2SModuleError.Code.FailOperation));
                    }
                }
            });
        } else if ("always".equals(cmType)) {
            // In always mode the dialog is shown through showConsentMode with no checkCmp
            // argument. Its listener builds the same consentStatus list as the require branch, so
            // changes to the entry format must be made in both.
            Analytics.showConsentMode(null, new Analytics.ConsentModeListener() {
                @Override
                public void onConsentModeDismissed(ResultAPI resultAPI, List<Analytics.ConsentMode.ConsentStatus> consentData) {
                    if (resultAPI.isSuccess()) {
                          ArrayList<C2SModuleArgument> arrayList = new ArrayList<C2SModuleArgument>();
                          
                          for (int i = 0; i < consentData.size(); i++) {
                              Analytics.ConsentMode.ConsentStatus data = consentData.get(i);
                              String providerName = data.getProviderName();
                              String consentForDataUsage = data.getConsentForDataUsage();
                              String consentForPersonalization = data.getConsentForPersonalization();
                              long consentDate = data.getConsentDate();
                              long expiredDate = data.getExpiredDate();
                              JSONObject jsonObj = new JSONObject();
                              try {
                                  jsonObj.put("providerName", providerName);
                                  jsonObj.put("consentForDataUsage", consentForDataUsage);
                                  jsonObj.put("consentForPersonalization", consentForPersonalization);
                                  jsonObj.put("consentDate", consentDate);
                                  jsonObj.put("expiredDate", expiredDate);
                                  arrayList.add(new C2SModuleArgument(jsonObj));
                              } catch (JSONException e) {
                              }
                              
                          }
                          returnArgument.put("consentStatus", arrayList);
                          C2SModuleError error = new C2SModuleError();
                          completionForQueue.onComplete(returnArgument, error);

                    } else {
                        completionForQueue.onComplete(returnArgument, new C2SModuleError(resultAPI.getErrorMessage(), C2SModuleError.Code.FailOperation));
                    }
                }
            });
        } else {
            // Any other type, including a missing one, returns InvalidArg at once, and the handler
            // is never called.
            return new C2SModuleError("ShowConsentMode invalid type.", C2SModuleError.Code.InvalidArg);
        }
        // Success here only means the dialog was requested; the consent data arrives later through
        // the handler.
        return new C2SModuleError();
    }

    /**
     * The lifecycle overrides from C2SModule have empty bodies, so this module does nothing on
     * activity events, including permission results.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { }
    @Override
    public void onStartInternal() { }
    @Override
    public void onResumeInternal() { }
    @Override
    public void onNewIntentInternal(Intent intent) { }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
    @Override
    public void onPauseInternal() { }
    @Override
    public void onStopInternal() { }
    @Override
    public void onRestartInternal() { }
    @Override
    public void onDestroyInternal() { }
    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) { }

    /**
     * Building an instance is what publishes the tracker settings. With a null argument it only
     * logs creation and registers nothing.
     */
    public C2SModuleTracker(C2SModuleArgument trackingArg) {
        Log.d(TAG, "C2SModuleTracker create.");

        setTrackingArg(trackingArg);
    }
    private void setTrackingArg (C2SModuleArgument trackingArg) {

        JSONObject localTrackingJson = new JSONObject();
        // Collects the finished descriptors in the fixed registration order below, whatever order
        // the input keys have.
        JSONArray trackingJsonArray = new JSONArray();
        JSONObject eventJson = new JSONObject();

        if(null != trackingArg) {
            try {
                // If this conversion throws, every provider is skipped. Each provider block has
                // its own try, so a bad block affects only its own provider. But a descriptor
                // created before its block failed is still registered. For example, a provider
                // value that is a string rather than an object makes optJSONObject return null,
                // the following has call throws, and a descriptor holding only @name is stored.
                JSONObject trackingJson = trackingArg.toJSONObject();                
                JSONObject singularJson = null;
                JSONObject singularEventJson = null;
                JSONObject adjustJson = null;
                JSONObject adjustEventJson = null;
                JSONObject adjustArgJson = null;
                JSONObject partytrackJson = null;
                JSONObject partytrackEventJson = null;
                JSONObject appsflyerJson = null;
                JSONObject appsflyerEventJson = null;
                // Install flag for the last provider block only; the first block keeps its own
                // local flag.
                boolean installCheck = false;

                // Singular setting
                if(trackingJson.has("Singular")) {
                    try {
                        singularJson = new JSONObject();
                        singularJson.put("@name", "Singular");
                        
                        // Get arg json
                        JSONObject singularArgJson = trackingJson.optJSONObject("Singular");
                        // Only keys that are present are copied; optString renders non-string
                        // values as text.
                        if(singularArgJson.has("apiKey"))
                            singularJson.put("@id", singularArgJson.optString("apiKey"));
                        
                        if(singularArgJson.has("secretKey"))
                            singularJson.put("@key", singularArgJson.optString("secretKey"));
                        
                        // Matching must be a JSON object from the caller's event names to provider
                        // event values; each pair becomes one @name/@value entry, in key iteration
                        // order.
                        if(singularArgJson.has("Matching") && singularArgJson.optJSONObject("Matching") != null) {
                            singularEventJson = new JSONObject();
                            JSONArray matchingEventArray = new JSONArray();
                            JSONObject matchingEventJson = singularArgJson.optJSONObject("Matching");
                            Iterator<String> keyList = matchingEventJson.keys();
                            boolean singularInstallCheck = false;
                            while(keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject matchingJson = new JSONObject();
                                matchingJson.put("@name", key);
                                matchingJson.put("@value", matchingEventJson.optString(key));
                            
                                // The match is exact and case-sensitive, so a key spelled install
                                // does not stop the default entry from being appended.
                                if(key.equals("Install"))
                                    singularInstallCheck = true;
                            
                                matchingEventArray.put(matchingJson);
                            }
                        
                            // Add a default Install event when none is matched
                            if(singularInstallCheck == false) {
                                try {
                                    JSONObject matchingJson = new JSONObject();
                                    matchingJson.put("@name", "Install");
                                    // The default value in this block is lower-case install.
                                    matchingJson.put("@value", "install");
                                    matchingEventArray.put(matchingJson);
                                } catch (Exception e) {
                                    Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Singular setting Install event exception : " + e.toString());
                                }
                            }
                            singularEventJson.put("event", matchingEventArray);
                            singularJson.put("events", singularEventJson);
                            Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, singularEventJson : " + singularEventJson.toString());
                        }
                    } catch (Exception e) {
                        Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Singular data parse exception : " + e.toString());
                    }
                }

                // Adjust setting
                if(trackingJson.has("Adjust")) {
                    try {
                        adjustJson = new JSONObject();
                        adjustJson.put("@name", "Adjust");

                        // Get arg json
                        adjustArgJson = trackingJson.optJSONObject("Adjust");
                        // appToken becomes @key; this block never sets @id.
                        if(adjustArgJson.has("appToken"))
                            adjustJson.put("@key", adjustArgJson.optString("appToken"));

                        // The five secret fields are read with optString, so a missing subkey is
                        // stored as an empty string rather than left out.
                        if(adjustArgJson.has("AppSecretInfo") && adjustArgJson.optJSONObject("AppSecretInfo") != null) {
                            JSONObject secretInfoJson = adjustArgJson.optJSONObject("AppSecretInfo");
                            adjustJson.put("@secretId", secretInfoJson.optString("secretId"));
                            adjustJson.put("@info1", secretInfoJson.optString("info1"));
                            adjustJson.put("@info2", secretInfoJson.optString("info2"));
                            adjustJson.put("@info3", secretInfoJson.optString("info3"));
                            adjustJson.put("@info4", secretInfoJson.optString("info4"));
                        }

                        // This block and the next add no default Install entry; their arrays hold
                        // only the caller's keys.
                        if(adjustArgJson.has("Matching") && adjustArgJson.optJSONObject("Matching") != null) {
                            adjustEventJson = new JSONObject();
                            JSONArray matchingEventArray = new JSONArray();
                            JSONObject matchingEventJson = adjustArgJson.optJSONObject("Matching");
                            Iterator<String> keyList = matchingEventJson.keys();
                            while(keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject matchingJson = new JSONObject();
                                matchingJson.put("@name", key);
                                matchingJson.put("@value", matchingEventJson.optString(key));
                                matchingEventArray.put(matchingJson);
                            }
                            adjustEventJson.put("event", matchingEventArray);
                            adjustJson.put("events", adjustEventJson);
                            Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, adjustEventJson : " + adjustEventJson.toString());
                        }
                    } catch (Exception e) {
                        Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Adjust data parse exception : " + e.toString());
                    }
                }

                // Partytrack setting
                if(trackingJson.has("Partytrack")) {
                    try {
                        partytrackJson = new JSONObject();
                        partytrackJson.put("@name", "Partytrack");

                        // Get arg json
                        JSONObject partytrackArgJson = trackingJson.optJSONObject("Partytrack");
                        // appID maps to @id and appKey maps to @key, and each is copied only when
                        // present.
                        if(partytrackArgJson.has("appID"))
                            partytrackJson.put("@id", partytrackArgJson.optString("appID"));
                        
                        if(partytrackArgJson.has("appKey"))
                            partytrackJson.put("@key", partytrackArgJson.optString("appKey"));

                        if(partytrackArgJson.has("Matching") && partytrackArgJson.optJSONObject("Matching") != null) {
                            partytrackEventJson = new JSONObject();
                            JSONArray matchingEventArray = new JSONArray();
                            JSONObject matchingEventJson = partytrackArgJson.optJSONObject("Matching");
                            Iterator<String> keyList = matchingEventJson.keys();
                            while(keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject matchingJson = new JSONObject();
                                matchingJson.put("@name", key);
                                matchingJson.put("@value", matchingEventJson.optString(key));
                                matchingEventArray.put(matchingJson);
                            }
                            partytrackEventJson.put("event", matchingEventArray);
                            partytrackJson.put("events", partytrackEventJson);
                            Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, partytrackEventJson : " + partytrackEventJson.toString());
                        }
                    } catch (Exception e) {
                        Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Partytrack data parse exception : " + e.toString());
                    }
                }

                // AppsFlyer setting
                if(trackingJson.has("AppsFlyer")) {
                    try {
                        appsflyerJson = new JSONObject();
                        appsflyerJson.put("@name", "AppsFlyer");
                        // @id is set to fixed text whatever the input holds.
                        appsflyerJson.put("@id", "unused");

                        // Get arg json
                        JSONObject appsflyerArgJson = trackingJson.optJSONObject("AppsFlyer");
                        // The correctly spelled key and the misspelled key are copied
                        // independently, under matching @ names, so a descriptor can carry both.
                        if(appsflyerArgJson.has("itunesConnectAppId"))
                            {
                                appsflyerJson.put("@itunesConnectAppId", appsflyerArgJson.optString("itunesConnectAppId"));
                            }
                        // Legacy key name with a typo
                        if(appsflyerArgJson.has("itunseConnectAppId"))
                            appsflyerJson.put("@itunseConnectAppId", appsflyerArgJson.optString("itunseConnectAppId"));
                        if(appsflyerArgJson.has("key"))
                            {
                                appsflyerJson.put("@key", appsflyerArgJson.optString("key"));
                            }

                        if(appsflyerArgJson.has("Matching") && appsflyerArgJson.optJSONObject("Matching") != null) {
                            appsflyerEventJson = new JSONObject();
                            JSONArray matchingEventArray = new JSONArray();
                            JSONObject matchingEventJson = appsflyerArgJson.optJSONObject("Matching");
                            Iterator<String> keyList = matchingEventJson.keys();
                            while(keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject matchingJson = new JSONObject();
                                matchingJson.put("@name", key);
                                matchingJson.put("@value", matchingEventJson.optString(key));

                                // The same exact, case-sensitive Install check as in the first
                                // block.
                                if(key.equals("Install"))
                                    installCheck = true;

                                matchingEventArray.put(matchingJson);
                            }

                            // Add a default Install event when none is matched
                            if(installCheck == false) {
                                try {
                                    JSONObject matchingJson = new JSONObject();
                                    matchingJson.put("@name", "Install");
                                    // Unlike the first block's lower-case value, the default value
                                    // here is capitalised Install.
                                    matchingJson.put("@value", "Install");
                                    matchingEventArray.put(matchingJson);
                                } catch (Exception e) {
                                    Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, AppsFlyer setting Install event exception : " + e.toString());
                                }
                            }

                            appsflyerEventJson.put("event", matchingEventArray);
                            appsflyerJson.put("events", appsflyerEventJson);
                            Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, appsFlyerEventJson : " + appsflyerEventJson.toString());
                        }
                    } catch (Exception e) {
                        Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, AppsFlyer data parse exception : " + e.toString());
                    }
                }

                // Each present descriptor gets three steps: it is appended to the tracker array,
                // handed to configuration under its provider name, and saved as a property whose
                // key starts with trackerSDKV1, using the SaveEmptyString option.
                if(singularJson != null) {  
                    trackingJsonArray.put(singularJson);
                    ConfigurationImpl.INSTANCE.setProvidersWithTracker("Singular", singularJson.toString());
                    Property.Companion.getINSTANCE().setValue("trackerSDKV1Singular", singularJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                    Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, singularJson : " + singularJson.toString());
                }

                if(adjustJson != null) {  
                    trackingJsonArray.put(adjustJson);
                    ConfigurationImpl.INSTANCE.setProvidersWithTracker("Adjust", adjustJson.toString());
                    Property.Companion.getINSTANCE().setValue("trackerSDKV1Adjust", adjustJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                    Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, adjustJson : " + adjustJson.toString());
                }

                if(partytrackJson != null) {  
                    trackingJsonArray.put(partytrackJson);
                    // The configuration name and property suffix here use a capital T, which
                    // differs in case from the input key checked earlier.
                    ConfigurationImpl.INSTANCE.setProvidersWithTracker("PartyTrack", partytrackJson.toString());
                    Property.Companion.getINSTANCE().setValue("trackerSDKV1PartyTrack", partytrackJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                    Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, partytrackJson : " + partytrackJson.toString());
                }

                if(appsflyerJson != null) {  
                    trackingJsonArray.put(appsflyerJson);
                    ConfigurationImpl.INSTANCE.setProvidersWithTracker("AppsFlyer", appsflyerJson.toString());
                    Property.Companion.getINSTANCE().setValue("trackerSDKV1AppsFlyer", appsflyerJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                    Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, appsFlyerJson : " + appsflyerJson.toString());
                }
                // Runs even when no provider key matched, and then passes an empty array.
                ConfigurationImpl.INSTANCE.setTrackers(trackingJsonArray);
            } catch (Exception e) {
                // Reached when the conversion or a registration step throws. Registrations made
                // before the failure stay in place, and setTrackers is skipped.
                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, exception : " + e.toString());
            }
        }
    }

    /**
     * Stores the id as given, with no check; null is accepted.
     */
    public void setItemPid(String itemPid) {
        pid = itemPid;
    }

    public String getItemPid() {
        return pid;
    }
    /**
     * Stores the market number as given, with no range check.
     */
    public void setCurrentMarket(int currentMarket) {
        this.currentMarket = currentMarket;
    }

    public int getCurrentMarket() {
        return currentMarket;
    }
    
    
}
