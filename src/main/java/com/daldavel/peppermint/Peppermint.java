/*
 * Wraps SocialHive account, dialog and request calls behind an int-returning API whose results
 * reach the caller as a JSONObject through PeppermintCallback.run. App id, game index, options and
 * two flags are static, so every instance shares them. Each listener logs the result through
 * PeppermintUtilManager, hands it to the caller, and on success runs follow-ups such as engagement
 * setup or a PGS player id update. showDialog, asyncRequest and showDialogForChatbot fill in type,
 * error_code and error_msg so callers get a uniform error shape. pgsLoginProc sends a
 * "device/use_gps" request through asyncRequest and records the reply for getIsPGS.
 */
package com.daldavel.peppermint;

import android.app.Activity;

import com.daldavel.peppermint.util.PeppermintUtilManager;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.social.SocialHiveImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Peppermint {

    private static final String LOG_TAG = "Peppermint";

	/**
	 * Static, so each Activity-taking constructor replaces it for all instances; the no-argument
	 * constructor leaves it as it was.
	 */
	private static Activity activity;
	private static String appId;
	private static String gameIndex;

    /**
     * Once-per-process latch for socialRequest's engagement setup; uninitialize does not reset it.
     */
    private static boolean callEngagementReady = false;

    /** use_pgs of the last device/use_gps reply, read by getIsPGS. */
    private static boolean usePGS = false;
    /**
     * Static and shared; setting the same name again replaces the earlier value, and uninitialize
     * does not clear it.
     */
    private static final Map<String, String> options = new HashMap<>();

	public Peppermint(Activity context) {
        
		activity = context;
    }

    public Peppermint() {
        super();
	}


    public static void setLogged(boolean isLogged) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setLogged");
    }

     /**
      * The game index is fixed to "0000" and 0 is passed as the third initialization argument
      * whatever regionCode is; the method returns 0 in every case.
      */
     public synchronized int initializeEx(String appId, int regionCode) {
         LoggerImpl.INSTANCE.i(LOG_TAG, "initializeEx");

         Peppermint.appId = appId;
        gameIndex = "0000";

         SocialHiveImpl.INSTANCE.peppermintInitialize(appId, gameIndex, 0);
         return 0;
     }

     /** As initializeEx; nothing here takes the API key or the live flag. */
     public synchronized int initialize(String appId, String apiKey, boolean bLive) {
         return initializeEx(appId, 0);
     }

     /**
      * Clears only appId and gameIndex; options, usePGS and callEngagementReady keep their values.
      */
     public synchronized int uninitialize() {
         LoggerImpl.INSTANCE.i(LOG_TAG, "uninitialize");
         appId = null;
         gameIndex = null;
         return 0;
     }

     public synchronized int setOption(String name, String value) {
         LoggerImpl.INSTANCE.i(LOG_TAG, "setOption " + name);
         options.put(name, value);
         return 0;
     }

     /**
      * Not synchronized; returns 1 when the last use_gps reply set usePGS, otherwise 0.
      */
     public static int getIsPGS() {
         return usePGS ? 1 : 0;
     }

     /**
      * Returns authHub's own result code; the caller's callback runs first, then on success the
      * engagement setup and PGS player id update run in that order.
      */
     public synchronized int auth(final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "auth");
 
        return SocialHiveImpl.INSTANCE.authHub(null, new SocialHive.ShowPeppermintDialogListener() {
             @Override
             public void onPeppermintDialog(ResultAPI resultApi, JSONObject resultObj) {
                 PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "auth", resultObj);
                 peppermintCallback.run(resultObj);
 
                 if (resultApi.getCode() == ResultAPI.Code.Success) {
                     PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                     PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();      // pgs auto login proc
                 }
             }
         });
     }

    /**
     * A non-null param gets showGuestLogin defaulted to false, and that key is written into the
     * caller's own object; a param that already has the key, or a null param, is passed on
     * unchanged.
     */
    public synchronized int authWithParam(final JSONObject param, final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "authWithParam");

        if (param != null) {
            try {
                if (!param.has("showGuestLogin")) {
                    param.put("showGuestLogin", false);
                }
            } catch (Exception e) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "authWithParam json exception : " + e.toString());
            };
        }

        return SocialHiveImpl.INSTANCE.authHub(param, new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultApi, JSONObject resultObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "auth", resultObj);
                peppermintCallback.run(resultObj);

                if (resultApi.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();      // pgs auto login proc
                }
            }
        });
    }

    /**
     * Unlike auth, logout runs no follow-up step on success.
     */
    public synchronized int logout(final PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "logout");

        return SocialHiveImpl.INSTANCE.logoutHub(new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultApi, JSONObject resultObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "logout", resultObj);
                peppermintCallback.run(resultObj);
            }
        });
    }

    public synchronized int guestAcquireUid(final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "guestAcquireUid");

        return SocialHiveImpl.INSTANCE.guestAcquireUid(new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultApi, JSONObject resultObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "guestAcquireUid", resultObj);
                peppermintCallback.run(resultObj);
            }
        });
    }

    /**
     * On success only the PGS player id is updated; engagement setup is not called here.
     */
    public synchronized int guestBind(String guestUid, String guestUidPassword, final PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "guestBind");

        return SocialHiveImpl.INSTANCE.guestBind(guestUid, guestUidPassword, new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultApi, JSONObject resultObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "guestBind", resultObj);
                peppermintCallback.run(resultObj);

                if (resultApi.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });
    }

    /**
     * The callback always gets a non-null object: the result data itself when present (mutated in
     * place), otherwise an empty object. Error codes other than those handled below pass the data
     * through unchanged.
     */
    public synchronized int showDialog(String dialogName, final PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog");

        return SocialHiveImpl.INSTANCE.showHiveDialog(dialogName, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI resultApi, JSONObject resultDataObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "showDialog", resultDataObj);

                JSONObject staticObj = new JSONObject();
                if (resultDataObj != null) {
                    staticObj = resultDataObj;
                }

                // Error -16 is mapped to error_code 1801 "Hive User Exit", e.g. {} becomes
                // {"type":"dialog","error_code":1801,"error_msg":"Hive User Exit"}; any existing
                // type, error_code or error_msg keys are overwritten.
                if(resultApi.getErrorCode() == -16) {

                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, hive user exit");

                        staticObj.put("type", "dialog");
                        staticObj.put("error_code", 1801);
                        staticObj.put("error_msg", "Hive User Exit");
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "showDialog exception(hiveUserExitData) : " + e.toString());
                    };

                } else if (resultApi.getErrorCode() == -6 || resultApi.getErrorCode() == -99) {
                    // dialog closed
                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, dialog closed");

                        staticObj.put("type", "dialog");
                        staticObj.put("error_code", 2001);
                        staticObj.put("error_msg", resultApi.toString());
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "showDialog exception(dialogCloseData) : " + e.toString());
                    }
                }

                peppermintCallback.run(staticObj);

            }
        });
    }

    /**
     * Uses SocialHive.INSTANCE rather than SocialHiveImpl.INSTANCE. The listener makes sure the
     * reply carries type, error_code and error_msg: missing keys are filled with the request
     * method, 2101 and the ResultAPI error message, while keys the server sent are kept.
     */
    public synchronized int asyncRequest(final String method, final JSONObject param, final PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest");

        return SocialHive.INSTANCE.asyncRequest(method, param, new SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI resultApi, JSONObject resultObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "asyncRequest", resultObj);

                if (resultObj != null) {
                    if (!resultObj.has("type")) {
                        try {
                            resultObj.put("type", method);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set type exception : " + e.toString());
                        }
                    }

                    // A reply without error_code is reported as 2101 even when resultApi is a
                    // success.
                    if (!resultObj.has("error_code")) {
                        try {
                            resultObj.put("error_code", 2101);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set error_code exception : " + e.toString());
                        }
                    }

                    if (!resultObj.has("error_msg")) {
                        try {
                            resultObj.put("error_msg", resultApi.getErrorMessage());
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set error_msg exception : " + e.toString());
                        }
                    }
                } else {
                    // A null reply is replaced with {"type": method, "error_code": 2101,
                    // "error_msg": "Response data is null."}, so the callback normally never
                    // receives null.
                    JSONObject errorObj = new JSONObject();

                    try {
                        errorObj.put("type", method);
                        errorObj.put("error_code", 2101);
                        errorObj.put("error_msg", "Response data is null.");

                        resultObj = errorObj;

                    } catch (JSONException je) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set error data exception : " + je.toString());
                    }
                }

                // The callback runs before the guest/auth follow-up below, so the caller sees the
                // reply before engagement setup starts.
                peppermintCallback.run(resultObj);

                if (resultApi.getCode() == ResultAPI.Code.Success) {

                    if (resultObj != null) {
                        // Engagement setup runs only when resultApi is Success, error_code is 0
                        // and type is "guest/auth"; e.g. method "guest/auth" with reply
                        // {"error_code":0} gets its type filled in and qualifies. A non-numeric
                        // error_code makes getInt throw, and the exception is ignored.
                        if (resultObj.has("error_code") && resultObj.has("type")) {

                            try {
                                int errorCode = resultObj.getInt("error_code");
                                String type = resultObj.getString("type");
                                if (errorCode == 0) {
                                    if (type.equals("guest/auth")) { // 게스트 로그인이 성공했을 시, 매트릭스 코드 호출
                                        PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

        });
    }

    public synchronized int socialRequest(String method, String type, JSONObject param, final PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "socialRequest");

        // The callback always runs; on the first successful reply in the process the engagement
        // setup also runs, and callEngagementReady prevents it on later successes.
        return SocialHive.INSTANCE.socialRequest(method, type, param, new SocialHive.SocialRequestListener() {
            @Override
            public void onComplete(ResultAPI resultApi, JSONObject resultObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "socialRequest", resultObj);
                peppermintCallback.run(resultObj);

                if (resultApi.getCode() == ResultAPI.Code.Success) {
                    if (!callEngagementReady) {
                        PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                        callEngagementReady = true;
                    }
                }
            }
        });
    }

    /**
     * Always returns 0 and ignores the result of showHiveDialog. A closed chatbot dialog is
     * reported the same way as in showDialog, as type "dialog" with error_code 2001.
     */
    public synchronized int showDialogForChatbot(String chatbotId, final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot");

        SocialHiveImpl.INSTANCE.showHiveDialog(SocialHive.HiveDialogType.CHATBOT, "", chatbotId, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI resultApi, JSONObject resultDataObj) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultApi, "showDialogForChatbot", resultDataObj);
                JSONObject staticObj = new JSONObject();
                if (resultDataObj != null)
                    staticObj = resultDataObj;

                // Dialog closed Callback
                if (resultApi.getCode() == ResultAPI.Code.SocialHIVESocialDialogClosed) {
                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot onShowDialog, dialog closed");
                        staticObj.put("type", "dialog");
                        staticObj.put("error_code", 2001);
                        staticObj.put("error_msg", resultApi.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                peppermintCallback.run(staticObj);
            }
        });
        return 0;
    }

    /**
     * Always returns 0, whatever asyncRequest returns. The caller's callback gets the response
     * unchanged after usePGS is updated.
     */
    public synchronized int pgsLoginProc(PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "pgsLoginProc");
        asyncRequest("device/use_gps", null, new PeppermintCallback() {
            @Override
            public void run(JSONObject response) {
                if(response != null) {
                    // Defaults make any failure count as "no PGS": a missing or unreadable
                    // error_code leaves resultCode at -1, so use_pgs is not read.
                    int resultCode = -1;
                    boolean useGooglePlayGames = false;
                    int maxRetryNumber = 0;
                    // get error basic info
                    try {
                        if (response.has("error_code")) {
                            resultCode = response.getInt("error_code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // get real result information
                    if (resultCode == 0) {
                        try {
                            if (response.has("use_pgs")) {
                                useGooglePlayGames = response.getBoolean("use_pgs");
                            }
                            if (response.has("maxretrypgs")) {
                                maxRetryNumber = response.getInt("maxretrypgs");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            useGooglePlayGames = false;
                        }
                    }

                    // Overwritten on every non-null response, e.g. {"error_code":0,"use_pgs":true}
                    // sets it to true (getIsPGS returns 1), while {"error_code":5} resets it to
                    // false.
                    usePGS = useGooglePlayGames;
                }
                peppermintCallback.run(response);
            }
        });
        return 0;
    }

    /**
     * Not synchronized, unlike most other entry points here.
     */
    public int setAuthDialogClear() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setAuthDialogClear");
        SocialHiveImpl.INSTANCE.setAuthDialogClear();
        return 0;
    }

    /**
     * Enables PGS auto login and prepares it with no callback; setPGSAutoLoginWithCB does the same
     * but reports back.
     */
    public int setPGSAutoLogin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLogin on");
        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(null);
        return 0;
    }

    public synchronized int setPGSAutoLoginWithCB(PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLoginWithCB on");

        // A null callback is rejected with -9 before auto login is enabled, so nothing changes on
        // that path.
        if (peppermintCallback == null){
            return -9;
        }

        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(peppermintCallback);

        return 0;
    }

    /**
     * Goes through asyncRequest, so the reply gets the same field filling, with type defaulting to
     * "aca_user_quit_request".
     */
    public synchronized int userDelete(PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "userDelete");
        return asyncRequest("aca_user_quit_request", null, peppermintCallback);
    }

}
