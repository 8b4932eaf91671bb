/*
 * Bridges a host layer's in-app purchase requests to the IAPV4 SDK and reports each outcome
 * through a completion handler. Every public operation has four overloads. The JSON-string forms
 * parse with the shared gson into a C2SModuleArgument and fall through to the argument form. That
 * form supplies a default handler, which forwards to delegate.C2SModuleResult tagged with the
 * matching C2SModuleApi value. Each operation checks its keys, starts an asynchronous SDK call and
 * returns an empty C2SModuleError at once; the real result arrives later on the UI thread of
 * HiveActivity's most recent activity. SDK failures become module codes and messages through
 * getInappV4Error, and market numbers become names through getIAPV4TypeMarketName.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.core.Logger;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Extends C2SModule and uses its gson, delegate and social fields. Every activity lifecycle hook
 * it overrides has an empty body.
 */
public class C2SModuleInappV4 extends C2SModule {

    /**
     * Pairs a module error code with its message so getInappV4Error can return both at once. Both
     * fields start null, and each branch of that method's chain sets both before returning.
     */
    private static class InappV4ErrorCodeAndMsg {
        C2SModuleError.Code inappV4ErrorCode;
        String inappV4ErrorMsg;
    }

    /**
     * Flat copy of one SDK product, filled field by field by getInappV4ProductInfo so that toJSON
     * can emit a fixed set of keys. price and originalPrice are doubles and coinsReward an int, so
     * they hold zero when never assigned.
     */
    private static class InappV4ProductInfo {
        String productType;
        String marketPid;
        String currency;
        double price;
        String displayPrice;
        String title;
        String description;
        String originalJson;
        String displayOriginalPrice;
        double originalPrice;
        String iconUrl;
        int coinsReward;
        String originalMarketJson;

        /**
         * Builds a JSON object with one key per field. org.json's put drops a key whose value is
         * null, so a product with no icon URL yields JSON without iconUrl. put also rejects NaN or
         * infinite doubles; the catch then returns null instead of a partial object, and callers
         * meet that inside their own try blocks.
         */
        public JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("productType", productType);
                jsonObject.put("marketPid", marketPid);
                jsonObject.put("currency", currency);
                jsonObject.put("price", price);
                jsonObject.put("displayPrice", displayPrice);
                jsonObject.put("title", title);
                jsonObject.put("description", description);
                jsonObject.put("originalJson", originalJson);
                jsonObject.put("displayOriginalPrice", displayOriginalPrice);
                jsonObject.put("originalPrice", originalPrice);
                jsonObject.put("iconUrl", iconUrl);
                jsonObject.put("coinsReward", coinsReward);
                jsonObject.put("originalMarketJson", originalMarketJson);
            } catch (Exception e) {
                return null;
            }

            return jsonObject;
        }
    }

    /**
     * Instance entry point, unlike the static operations. A null argument is replaced, but the
     * argument is never read afterwards. The payment app id and key are handed to the SDK before
     * the market connect starts. The connect result reaches the delegate under InappV4Initialize,
     * and the returned empty error only means the request was started.
     */
    public C2SModuleError initialize( C2SModuleArgument param){
        if(param == null){
            param = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler handlerForCompletion = new C2SModuleCompletionHandler(){
            @Override
            public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.InappV4Initialize, response, error);
            }
        };

        // Runs synchronously and reads both values from string resources of the most recent
        // activity; a missing resource is only logged and leaves the SDK setter uncalled.
        setWechatPay();

        // Shares inappV4MarketConnect with MarketConnect. Only the handler differs, and with it
        // the API tag the delegate sees.
        inappV4MarketConnect(handlerForCompletion);

        return new C2SModuleError();
    }

    /**
     * JSON-string entry without a handler. A null or empty string leaves arg null; the main
     * overload turns that into an empty argument and then rejects it for a missing type. Malformed
     * JSON is reported at once as InvalidJsonFormat with the parser's message, and no SDK call is
     * made.
     */
    public static C2SModuleError ItemInfo( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return ItemInfo(arg, null);
    }

    /**
     * Parses the same way as the single-argument string form but passes the caller's handler on,
     * so the eventual result goes to that handler instead of the delegate.
     */
    public static C2SModuleError ItemInfo( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return ItemInfo(arg, completionHandler);
    }

    /**
     * Argument form without a handler, so the result goes to the delegate tagged InappV4ItemInfo.
     */
    public static C2SModuleError ItemInfo( C2SModuleArgument param){
        return ItemInfo(param, null);
    }

    /**
     * Requires a non-empty "type". "consumable" asks the SDK for consumable products,
     * "subscription" for subscription products, and "market" is refused with NotSupported. Any
     * other type starts no request, so the handler is never called and only the empty error is
     * returned. For the two supported types the returned error says only that the request started;
     * the products come later through the handler.
     */
    public static C2SModuleError ItemInfo( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        // A caller-supplied handler takes precedence; only when none is given are results routed
        // to the delegate.
        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4ItemInfo, response, error);
                }
            };
        }

        // Created before the request so the listener callbacks, which run later, can fill it.
        // Anonymous classes capture it, so it must stay effectively final.
        C2SModuleArgument outputArg = new C2SModuleArgument();

        String type = param.getString("type");
        // TextUtils.isEmpty covers both a missing key (null) and an empty string. The check runs
        // before any SDK call, so an InvalidArg return means nothing was requested.
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("ItemInfo type is empty", C2SModuleError.Code.InvalidArg);
        }
        // Echoing the type lets a receiver tell consumable and subscription results apart when
        // both arrive through the same delegate.
        outputArg.put("type", type);

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo");

        // Request Product Info
        if (type.equals("consumable")) {
            // Copied into an effectively final local because completionHandler is reassigned above
            // and so cannot be captured by the anonymous listener.
            C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            IAPV4.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int productVersion) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getProductInfo onIAPV4ProductInfo");

                    ArrayList<Object> productList = new ArrayList<>();

                    // Zero is treated as success; every other value goes to the error branch and
                    // is translated by getInappV4Error.
                    if(resultAPI.getErrorCode() == 0) {
                        // An empty or null catalogue still counts as success. The handler gets
                        // outputArg with an empty productList and Code.Success, and only the
                        // message marks the empty case.
                        if (arrayList == null || arrayList.size() < 1) {
                            // Posting to the most recent activity's UI thread means the handler
                            // always runs there, whatever thread delivered the SDK callback.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.put("productList", productList.toArray());

                                    C2SModuleError err = new C2SModuleError("ProductInfo(consumable) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, err);
                                }
                            });
                            // Ends the callback so the conversion loop and the second success post
                            // are skipped; without it the handler would be called twice.
                            return;
                        }

                        // Each product is copied into InappV4ProductInfo, serialized and wrapped.
                        // Any exception is printed and the product skipped, while the rest are
                        // still delivered. A null entry is one such case: getInappV4ProductInfo
                        // returns null, so toJSON throws.
                        for (int index = 0; index < arrayList.size(); index++) {
                            try {
                                C2SModuleArgument newArg = new C2SModuleArgument(getInappV4ProductInfo(arrayList.get(index)).toJSON());
                                productList.add(newArg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The list is built off the UI thread and only read inside the Runnable,
                        // after the loop has finished adding to it.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The array holds only the converted products. For example, 3
                                // SDK products with one failing conversion give [first, second].
                                outputArg.put("productList", productList.toArray());

                                C2SModuleError err = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    } else {
                        // The productList put here is always empty, and the handler receives null
                        // as its response, so on failure the caller gets only the translated
                        // error.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.put("productList", productList.toArray());

                                // The "consumable" label is passed as fromWhere, which
                                // getInappV4Error does not read; the message depends only on the
                                // ResultAPI.
                                InappV4ErrorCodeAndMsg errData = getInappV4Error("consumable", resultAPI);
                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, err);
                            }
                        });
                    }
                }
            });

        } else if (type.equals("subscription")) {
            // Mirrors the consumable branch, with the subscription catalogue call and
            // "subscription" in its messages and error lookup. Keeping the two branches in step
            // keeps both result shapes identical for receivers.
            C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            IAPV4.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int productVersion) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getSubscriptionProductInfo onIAPV4ProductInfo");

                    ArrayList<Object> productList = new ArrayList<>();

                    // Same zero-means-success test as the consumable branch.
                    if(resultAPI.getErrorCode() == 0) {
                        // As with consumables, an empty or null subscription catalogue is reported
                        // as success with an empty productList.
                        if (arrayList == null || arrayList.size() < 1) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.put("productList", productList.toArray());

                                    C2SModuleError err = new C2SModuleError("ProductInfo(subscription) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, err);
                                }
                            });
                            return;
                        }

                        // Conversion failures are printed and skipped exactly as in the consumable
                        // loop.
                        for (int index = 0; index < arrayList.size(); index++) {
                            try {
                                C2SModuleArgument newArg = new C2SModuleArgument(getInappV4ProductInfo(arrayList.get(index)).toJSON());
                                productList.add(newArg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same as the consumable branch: the array holds only the
                                // converted products.
                                outputArg.put("productList", productList.toArray());

                                C2SModuleError err = new C2SModuleError("Success(subscription)", C2SModuleError.Code.Success);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    } else {
                        // Failure delivers a null response; the empty productList written to
                        // outputArg is not passed on.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.put("productList", productList.toArray());

                                InappV4ErrorCodeAndMsg errData = getInappV4Error("subscription", resultAPI);
                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, err);
                            }
                        });
                    }
                }
            });
        } else if (type.equals("market")) {
            // Returned synchronously and never followed by a handler call, so for the market type
            // the caller must read this return value.
            return new C2SModuleError("Not Supported API." , C2SModuleError.Code.NotSupported);
        }

        return new C2SModuleError();
    }

    /**
     * Same parse-then-forward pattern as the ItemInfo string overloads. SelectMarket reads no
     * keys, so any well-formed JSON object or an empty string behaves the same.
     */
    public static C2SModuleError SelectMarket( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SelectMarket(arg, null);
    }

    /**
     * Parses as the single-argument form does and forwards the caller's handler, which
     * SelectMarket also stores in the static field.
     */
    public static C2SModuleError SelectMarket( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SelectMarket(arg, completionHandler);
    }

    /**
     * Argument form without a handler; the result goes to the delegate tagged InappV4SelectMarket.
     */
    public static C2SModuleError SelectMarket( C2SModuleArgument param){
        return SelectMarket(param, null);
    }

    /**
     * Shows the SDK's market selection, then connects to the market, and reports the names of the
     * selectable markets. The SDK call is made from the UI thread of the most recent activity.
     * param is never read after the null check.
     */
    public static C2SModuleError SelectMarket( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4SelectMarket, response, error);
                }
            };
        }

        // Stores the handler in the shared static field; each SelectMarket call overwrites the
        // previous value. Within this class, only this method writes the field.
        C2SModuleInappV4.completionHandler = completionHandler;

        C2SModuleArgument outputArg = new C2SModuleArgument();

        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener receives the selection result. A selection error skips the connect
                // step and goes straight to the error branch.
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                        Logger.INSTANCE.d("[C2SModuleInappV4] InApp SelectMarket, showMarketSelection onIAPV4MarketInfo");

                        ArrayList<Object> marketList = new ArrayList<>();

                        if(resultAPI.getErrorCode() == 0) {
                            // Only null is the empty case, and the handler then gets a null
                            // response despite the Success code. An empty but non-null list falls
                            // through and is reported as a normal success with an empty
                            // marketList.
                            if (arrayList == null) {
                                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        outputArg.putData("marketList", marketList.toArray());

                                        C2SModuleError err = new C2SModuleError("MarketList is null or empty", C2SModuleError.Code.Success);
                                        handlerForCompletion.onComplete(null, err);
                                    }
                                });
                                return;
                            }

                            // Maps each SDK value to a name. A value with no case, such as 8,
                            // becomes "", which keeps the positions in marketList aligned with the
                            // SDK list.
                            for (int i = 0; i < arrayList.size(); i++) {
                                marketList.add(getIAPV4TypeMarketName(arrayList.get(i).getValue()));
                            }

                            // The connect runs only after a successful selection. The reported
                            // names come from the selection list; connectedMarketList is never
                            // read.
                            IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                                @Override
                                public void onIAPV4MarketInfo(ResultAPI connectResultAPI, ArrayList<IAPV4.IAPV4Type> connectedMarketList) {
                                    // A connect failure is reported with connectResultAPI. The caller
                                    // then sees the connect error even though the selection itself
                                    // succeeded.
                                    if(connectResultAPI.getErrorCode() == 0) {
                                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The target array is sized to arrayList, and
                                                // marketList received exactly one entry per
                                                // arrayList element, so toArray fills it exactly.
                                                outputArg.putData("marketList", marketList.toArray(new Object[arrayList.size()]));

                                                C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                                handlerForCompletion.onComplete(outputArg, err);
                                            }
                                        });
                                    } else {
                                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                outputArg.putData("marketList", marketList.toArray());

                                                // A connect failure is translated the same way as a
                                                // selection failure; only the ResultAPI passed in
                                                // differs.
                                                InappV4ErrorCodeAndMsg errData = getInappV4Error("selectMarket", connectResultAPI);
                                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                                handlerForCompletion.onComplete(null, err);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Selection failure: marketList is still empty at this point,
                                    // and the handler receives null as its response.
                                    outputArg.putData("marketList", marketList.toArray());

                                    InappV4ErrorCodeAndMsg errData = getInappV4Error("selectMarket", resultAPI);
                                    C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                    handlerForCompletion.onComplete(null, err);
                                }
                            });
                        }
                    }
                });
            }
        });

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for Restore; malformed JSON returns InvalidJsonFormat at once and restores
     * nothing.
     */
    public static C2SModuleError Restore( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Restore(arg, null);
    }

    /**
     * Parses like the single-argument form and passes the caller's handler through.
     */
    public static C2SModuleError Restore( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Restore(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4Restore.
     */
    public static C2SModuleError Restore( C2SModuleArgument param){
        return Restore(param, null);
    }

    /**
     * Requires a non-empty "type". "consumable" restores consumable receipts and "subscription"
     * subscription receipts. Any other non-empty type starts nothing and never calls the handler,
     * and the empty error is still returned. Unlike ItemInfo, the type is stored with putData
     * rather than put.
     */
    public static C2SModuleError Restore( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4Restore, response, error);
                }
            };
        }

        C2SModuleArgument outputArg = new C2SModuleArgument();

        String type = param.getString("type");
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("Purchase type is empty", C2SModuleError.Code.InvalidArg);
        }
        outputArg.putData("type", type);

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp restore");

        // Taken once before the branch, so both listeners capture the same final handler.
        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        if (type.equals("consumable")) {
            IAPV4.restore(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restore onIAPV4Restore");

                    ArrayList<Object> receiptList = new ArrayList<>();

                    if(resultAPI.getErrorCode() == 0) {
                        // Only a null list is the empty case, and the handler then gets a null
                        // response. An empty list goes on and delivers outputArg with an empty
                        // receiptList and the plain success message.
                        if (arrayList == null) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", receiptList.toArray());

                                    C2SModuleError err = new C2SModuleError("ReceiptList(consumable) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(null, err);
                                }
                            });
                            return;
                        }

                        // Each receipt serializes itself through toJSON. A receipt whose
                        // conversion throws is printed and left out, so receiptList can be shorter
                        // than arrayList.
                        for (int i = 0; i < arrayList.size(); i++) {
                            try {
                                C2SModuleArgument newArg = new C2SModuleArgument(arrayList.get(i).toJSON());
                                receiptList.add(newArg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Holds only the receipts converted in the loop above.
                                outputArg.putData("receiptList", receiptList.toArray());

                                C2SModuleError err = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure receiptList is still empty and the response is null;
                                // only the translated error reaches the caller.
                                outputArg.putData("receiptList", receiptList.toArray());

                                InappV4ErrorCodeAndMsg errData = getInappV4Error("consumable", resultAPI);
                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, err);
                            }
                        });
                    }
                }
            });

        } else if (type.equals("subscription")) {
            // Same flow as the consumable restore, using the SDK's subscription restore call.
            IAPV4.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> arrayList) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restoreSubscription onIAPV4Restore");

                    ArrayList<Object> receiptList = new ArrayList<>();

                    if(resultAPI.getErrorCode() == 0) {
                        // Null list: Success code but a null response, exactly as in the
                        // consumable branch.
                        if (arrayList == null) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", receiptList.toArray());

                                    C2SModuleError err = new C2SModuleError("ReceiptList is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(null, err);
                                }
                            });
                            return;
                        }

                        for (int i = 0; i < arrayList.size(); i++) {
                            try {
                                C2SModuleArgument newArg = new C2SModuleArgument(arrayList.get(i).toJSON());
                                receiptList.add(newArg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Holds only the receipts converted in the loop above.
                                outputArg.putData("receiptList", receiptList.toArray());

                                // The subscription success message lacks the type suffix used by
                                // the consumable branch, so only the code is identical across the
                                // two branches.
                                C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("receiptList", receiptList.toArray());

                                // "subscription" is passed as fromWhere, which is not read, so the
                                // error text matches the one a consumable failure with the same
                                // ResultAPI would produce.
                                InappV4ErrorCodeAndMsg errData = getInappV4Error("subscription", resultAPI);
                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, err);
                            }
                        });
                    }
                }
            });
        }

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for Purchase; nothing is bought when the JSON is malformed.
     */
    public static C2SModuleError Purchase( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Purchase(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler to the main overload.
     */
    public static C2SModuleError Purchase( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Purchase(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4Purchase.
     */
    public static C2SModuleError Purchase( C2SModuleArgument param){
        return Purchase(param, null);
    }

    /**
     * Starts a purchase of the market product named by "pid". Login is checked first, even before
     * the null-argument fallback, so a null social.vid returns NeedLogin whatever the input. Then
     * pid and type must be non-empty. Consumable purchases pass the pid and payload straight to
     * the SDK. Subscription purchases go through a builder that also carries the optional
     * oldMarketPid and offerToken. Any other type starts nothing.
     */
    public static C2SModuleError Purchase( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        // The login test looks only at C2SModule.social.vid; a null value there blocks every
        // purchase.
        if(C2SModule.social.vid == null) {
            return new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }
        if(param == null){
            param = new C2SModuleArgument();
        }
        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4Purchase, response, error);
                }
            };
        }

        // Filled only inside the callbacks. Each path writes type and pid again, so the echoed
        // values are the ones validated below.
        C2SModuleArgument outputArg = new C2SModuleArgument();

        // The market product id comes from the key "pid", and every response echoes it under that
        // same key.
        String marketPid = param.getString("pid");
        if(TextUtils.isEmpty(marketPid)) {
            return new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
        }

        String type = param.getString("type");
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("Purchase type is empty", C2SModuleError.Code.InvalidArg);
        }

        // falls back to "additionalInfo" when "iapPayload" is not given
        String iapPayload = param.getString("iapPayload");
        if(TextUtils.isEmpty(iapPayload)) {
            iapPayload = param.getString("additionalInfo");
            // Worked case: with iapPayload absent and additionalInfo "abc" the payload is "abc";
            // with both absent or empty it is "", so the SDK never gets null here.
            if(TextUtils.isEmpty(iapPayload)) {
                iapPayload = "";
            }
        }

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase");

        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        // The type string must match exactly; "Consumable" with a capital letter falls through
        // both branches and starts no purchase.
        if (type.equals("consumable")) {

            IAPV4.purchase(marketPid, iapPayload, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt iapReceipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, onIAPV4Purchase");

                    if(resultAPI.getErrorCode() == 0) {
                        // A success with no receipt still reports Code.Success. This consumable
                        // path passes null as the response, so the type, pid and empty receipt
                        // written to outputArg are not delivered.
                        if (iapReceipt == null) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModuleArgument receipt = new C2SModuleArgument();

                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("receipt", receipt);

                                    C2SModuleError err = new C2SModuleError("Receipt(consumable) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(null, err);
                                }
                            });
                            return;
                        }

                        // Starts as an empty argument, so a failed toJSON conversion still
                        // delivers a receipt key, just empty, together with the Success code.
                        C2SModuleArgument outputReceiptArg = new C2SModuleArgument();
                        try {
                            outputReceiptArg = new C2SModuleArgument(iapReceipt.toJSON());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A final copy for the Runnable, because outputReceiptArg is reassigned
                        // inside the try and so cannot be captured directly.
                        C2SModuleArgument finalOutputReceiptArg = outputReceiptArg;
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("receipt", finalOutputReceiptArg);

                                C2SModuleError err = new C2SModuleError("Success(consumable)", C2SModuleError.Code.Success);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    } else {
                        // On failure outputArg is filled with an empty receipt, but the handler
                        // gets a null response, so only the translated error reaches the caller.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("receipt", new C2SModuleArgument());

                                InappV4ErrorCodeAndMsg errData = getInappV4Error("consumable", resultAPI);
                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, err);
                            }
                        });
                    }
                }
            });

        } else if (type.equals("subscription")) {
            // Both keys are optional and reach the builder exactly as read, with no emptiness
            // check.
            String oldMarketPid = param.getString("oldMarketPid");
            String offerToken = param.getString("offerToken");

            // The builder gathers the product id, the old product id, the payload and the offer
            // token into the single request object that the subscription purchase call takes.
            IAPV4.IAPV4PurchaseParam iapParam = new IAPV4.IAPV4PurchaseParam.Builder()
            .setMarketPid(marketPid)
            .setOldMarketPid(oldMarketPid)
            .setIapPayload(iapPayload)
            .setOfferToken(offerToken)
            .build();

            IAPV4.purchaseSubscription(iapParam, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt iapV4Receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, purchaseSubscriptionUpdate onIAPV4Purchase");

                    if(resultAPI.getErrorCode() == 0) {
                        // A receipt-less success is still reported as Success, and unlike the
                        // consumable branch it delivers outputArg.
                        if (iapV4Receipt == null) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModuleArgument receipt = new C2SModuleArgument();

                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    // A missing or empty value is echoed as an empty
                                    // C2SModuleArgument object instead of a string. Receivers
                                    // therefore see either a string or an empty object under
                                    // oldMarketPid and offerToken.
                                    outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument() : oldMarketPid);
                                    outputArg.putData("offerToken", TextUtils.isEmpty(offerToken) ? new C2SModuleArgument() : offerToken);
                                    outputArg.putData("receipt", receipt);

                                    C2SModuleError err = new C2SModuleError("Receipt(subscription) is null or empty", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, err);
                                }
                            });
                            return;
                        }

                        C2SModuleArgument outputReceiptArg = new C2SModuleArgument();
                        try {
                            // A conversion failure is printed and leaves the receipt as the empty
                            // argument created just above.
                            outputReceiptArg = new C2SModuleArgument(iapV4Receipt.toJSON());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        C2SModuleArgument finalOutputReceiptArg = outputReceiptArg;
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument() : oldMarketPid);
                                outputArg.putData("offerToken", TextUtils.isEmpty(offerToken) ? new C2SModuleArgument() : offerToken);
                                outputArg.putData("receipt", finalOutputReceiptArg);

                                C2SModuleError err = new C2SModuleError("Success(subscription)", C2SModuleError.Code.Success);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    } else {
                        // The subscription failure path also delivers outputArg, with an empty
                        // receipt, alongside the translated error; each subscription outcome gives
                        // the caller the request echo.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument() : oldMarketPid);
                                outputArg.putData("offerToken", TextUtils.isEmpty(offerToken) ? new C2SModuleArgument() : offerToken);
                                outputArg.putData("receipt", new C2SModuleArgument());

                                InappV4ErrorCodeAndMsg errData = getInappV4Error("subscription", resultAPI);
                                C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                handlerForCompletion.onComplete(outputArg, err);
                            }
                        });
                    }
                }
            });
        }

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for TransactionFinish; malformed JSON is reported at once and nothing is
     * finished.
     */
    public static C2SModuleError TransactionFinish( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return TransactionFinish(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError TransactionFinish( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return TransactionFinish(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4TransactionFinish.
     */
    public static C2SModuleError TransactionFinish( C2SModuleArgument param){
        return TransactionFinish(param, null);
    }

    /**
     * Tells the SDK that the purchase for "pid" is finished. pid must be non-empty. Both outcomes
     * deliver outputArg, carrying the pid the SDK reports back, with a null report turned into "".
     */
    public static C2SModuleError TransactionFinish( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }
        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4TransactionFinish, response, error);
                }
            };
        }

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp transactionFinish");

        // Validated before any SDK call, so an InvalidArg return means the SDK was never asked to
        // finish anything.
        String pid = param.getString("pid");
        if(TextUtils.isEmpty(pid)) {
            return new C2SModuleError("TransactionFinish pid is empty", C2SModuleError.Code.InvalidArg);
        }

        // read but not passed on to the SDK
        Boolean isPurchaseSuccess = param.getBoolean("isPurchaseSuccess");

        C2SModuleArgument outputArg = new C2SModuleArgument();
        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        // The callback's requestPid comes from the SDK, not from the local pid, so the echo shows
        // what the SDK reports rather than what was sent.
        IAPV4.transactionFinish(pid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI resultAPI, String requestPid) {
                if(resultAPI.getErrorCode() == 0) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("pid", TextUtils.isEmpty(requestPid) ? "" : requestPid);

                            C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                            handlerForCompletion.onComplete(outputArg, err);
                        }
                    });
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("pid", TextUtils.isEmpty(requestPid) ? "" : requestPid);

                            InappV4ErrorCodeAndMsg errData = getInappV4Error("transactionFinish", resultAPI);
                            C2SModuleError errModule = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                            // Unlike most failure paths here, the response is outputArg rather
                            // than null, so the caller still learns which pid failed.
                            handlerForCompletion.onComplete(outputArg, errModule);
                        }
                    });
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for RequestBalance; since param is never read, only the JSON validity
     * matters.
     */
    public static C2SModuleError RequestBalance( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return RequestBalance(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError RequestBalance( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return RequestBalance(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4RequestBalance.
     */
    public static C2SModuleError RequestBalance( C2SModuleArgument param){
        return RequestBalance(param, null);
    }

    /**
     * Asks the SDK for the current balance; param is not read. Both outcomes deliver outputArg
     * with the balance the callback passed, so on failure the number is whatever the SDK supplied
     * alongside the error.
     */
    public static C2SModuleError RequestBalance( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4RequestBalance, response, error);
                }
            };
        }

        C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance");
        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        IAPV4.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance, getBalanceInfo onIAPV4Balance");

                // Success is the numeric error code zero, as in the other SDK callbacks of this
                // class.
                if(resultAPI.getErrorCode() == 0) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("balance", balance);

                            C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                            handlerForCompletion.onComplete(outputArg, err);
                        }
                    });
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("balance", balance);

                            InappV4ErrorCodeAndMsg errData = getInappV4Error("requestBalance", resultAPI);
                            C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                            handlerForCompletion.onComplete(outputArg, err);
                        }
                    });
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for ChargeBalance; param is never read, so only JSON validity matters.
     */
    public static C2SModuleError ChargeBalance( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return ChargeBalance(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError ChargeBalance( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return ChargeBalance(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4ChargeBalance.
     */
    public static C2SModuleError ChargeBalance( C2SModuleArgument param){
        return ChargeBalance(param, null);
    }

    /**
     * Opens the SDK charge screen from the UI thread and reports the balance it returns. Both
     * outcomes deliver outputArg with that balance.
     */
    public static C2SModuleError ChargeBalance( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4ChargeBalance, response, error);
                }
            };
        }

        C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge");

        C2SModuleCompletionHandler handlerForCompletion = completionHandler;

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(ResultAPI resultAPI, int balance) {
                        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge, onIAPV4Balance");
                        // Judged by the ResultAPI.Code enum rather than the numeric error code the
                        // other callbacks test, so any code other than Success takes the error
                        // branch.
                        if(resultAPI.getCode() == ResultAPI.Code.Success) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("balance", balance);

                                    C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                                    handlerForCompletion.onComplete(outputArg, err);
                                }
                            });
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("balance", balance);

                                    // Failure is translated from the numeric error code even
                                    // though the branch was chosen by the Code enum.
                                    InappV4ErrorCodeAndMsg errData = getInappV4Error("chargeBalance", resultAPI);
                                    C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                                    handlerForCompletion.onComplete(outputArg, err);
                                }
                            });
                        }
                    }
                });
            }
        });

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for GetSelectedMarket; param is never read.
     */
    public static C2SModuleError GetSelectedMarket( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetSelectedMarket(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError GetSelectedMarket( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetSelectedMarket(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4GetSelectedMarket.
     */
    public static C2SModuleError GetSelectedMarket( C2SModuleArgument param){
        return GetSelectedMarket(param, null);
    }

    /**
     * Reads the selected market synchronously from the SDK and reports its name, yet still posts
     * the handler call to the UI thread, so delivery matches the asynchronous operations.
     */
    public static C2SModuleError GetSelectedMarket( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4GetSelectedMarket, response, error);
                }
            };
        }

        C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp GetSelectedMarket");

        // A thrown exception is printed and leaves iapv4Type null, so it is reported the same way
        // as having no selection.
        IAPV4.IAPV4Type iapv4Type = null;
        try {
            iapv4Type = IAPV4.INSTANCE.getSelectedMarket();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(iapv4Type != null) {
            // A value with no case in the name table, such as 8, gives "" yet still reports
            // Success.
            String outputMarketName = getIAPV4TypeMarketName(iapv4Type.getValue());

            C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outputArg.putData("selectedMarket", outputMarketName);

                    C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                    handlerForCompletion.onComplete(outputArg, err);
                }
            });
        } else {
            C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outputArg.putData("selectedMarket", "");

                    // No SDK error exists here, so one is built with error code -8.
                    // getInappV4Error maps that to "response fail(...)" with FailOperation, the
                    // part in parentheses being the value of IAPV4ResponseError.
                    InappV4ErrorCodeAndMsg errData = getInappV4Error("getSelectedMarket", new ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, "invalid market"));
                    C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                    handlerForCompletion.onComplete(outputArg, err);
                }
            });
        }

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for GetAccountUuid; param is never read.
     */
    public static C2SModuleError GetAccountUuid( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetAccountUuid(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError GetAccountUuid( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetAccountUuid(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4GetAccountUuid.
     */
    public static C2SModuleError GetAccountUuid( C2SModuleArgument param){
        return GetAccountUuid(param, null);
    }

    /**
     * Reads the account id synchronously before posting, then reports it on the UI thread. A null
     * or empty id is reported as NeedLogin with "" as the value; param is not read.
     */
    public static C2SModuleError GetAccountUuid( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4GetAccountUuid, response, error);
                }
            };
        }

        C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp GetAccountUuid");

        // Read on the calling thread, so the value delivered is the one present at call time, not
        // when the Runnable runs.
        String accountUuid = IAPV4.getAccountUuid();
        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(accountUuid)) {
                    outputArg.putData("accountUuid", "");

                    C2SModuleError err = new C2SModuleError("Need Login", C2SModuleError.Code.NeedLogin);
                    handlerForCompletion.onComplete(outputArg, err);
                } else {
                    outputArg.putData("accountUuid", accountUuid);

                    C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                    handlerForCompletion.onComplete(outputArg, err);
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for MarketConnect; param is never read.
     */
    public static C2SModuleError MarketConnect( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return MarketConnect(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError MarketConnect( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return MarketConnect(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4MarketConnect.
     */
    public static C2SModuleError MarketConnect( C2SModuleArgument param){
        return MarketConnect(param, null);
    }

    /**
     * Public counterpart of the connect step that initialize runs. It skips the payment key setup
     * and reports under its own API tag.
     */
    public static C2SModuleError MarketConnect( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4MarketConnect, response, error);
                }
            };
        }

        inappV4MarketConnect(completionHandler);

        return new C2SModuleError();
    }

    /**
     * JSON-string entry for ShowInAppMessages; the only key read later is categoryId.
     */
    public static C2SModuleError ShowInAppMessages( String param){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return ShowInAppMessages(arg, null);
    }

    /**
     * Parses as above and forwards the caller's handler.
     */
    public static C2SModuleError ShowInAppMessages( String param, C2SModuleCompletionHandler completionHandler){
        C2SModuleArgument arg = null;

        if(param != null && !param.isEmpty()) {
            try {
                arg = gson.fromJson(param, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return ShowInAppMessages(arg, completionHandler);
    }

    /**
     * Argument form without a handler; results reach the delegate tagged InappV4ShowInAppMessages.
     */
    public static C2SModuleError ShowInAppMessages( C2SModuleArgument param){
        return ShowInAppMessages(param, null);
    }

    /**
     * Asks the SDK to show in-app messages for the "categoryId" value and forwards the result code
     * it reports.
     */
    public static C2SModuleError ShowInAppMessages( C2SModuleArgument param, C2SModuleCompletionHandler completionHandler){
        if(param == null){
            param = new C2SModuleArgument();
        }

        if(completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override
                public void onComplete(C2SModuleArgument response, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappV4ShowInAppMessages, response, error);
                }
            };
        }

        C2SModuleArgument outputArg = new C2SModuleArgument();

        int categoryId = param.getInteger("categoryId");

        C2SModuleCompletionHandler handlerForCompletion = completionHandler;
        // Unlike the other operations, the result is not posted to the UI thread; the handler runs
        // on whatever thread the SDK calls back on. The error is always null, so callers must read
        // resultCode to judge the outcome. The lambda returns null because the callback type
        // expects a return value.
        IAPV4.showInAppMessages(categoryId, resultCode -> {

                outputArg.putData("resultCode", resultCode);
                handlerForCompletion.onComplete(outputArg, null);

        return null;
        });

        // Logged after the request is started, whereas the other operations log before starting
        // theirs.
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp ShowInAppMessages");

        return new C2SModuleError();
    }

    /**
     * Holds the handler most recently given to SelectMarket; within this class only that method
     * assigns it.
     */
    public static C2SModuleCompletionHandler completionHandler;

    /**
     * Converts a whole SDK product list in one pass. A null or empty input gives null rather than
     * an empty list, so a caller has to check for null before iterating.
     */
    private static ArrayList<InappV4ProductInfo> getInappV4ProductInfoList(ArrayList<IAPV4.IAPV4Product> iapV4ProductInfoList) {
        if(iapV4ProductInfoList != null && iapV4ProductInfoList.size() > 0) {
            ArrayList<InappV4ProductInfo> outputArrayList = new ArrayList<>();
            for(int i = 0; i < iapV4ProductInfoList.size(); i++) {
                InappV4ProductInfo newItem = new InappV4ProductInfo();
                newItem.productType = iapV4ProductInfoList.get(i).getProductType();
                newItem.marketPid = iapV4ProductInfoList.get(i).getMarketPid();
                newItem.currency = iapV4ProductInfoList.get(i).getCurrency();
                newItem.price = iapV4ProductInfoList.get(i).getPrice();
                newItem.displayPrice = iapV4ProductInfoList.get(i).getDisplayPrice();
                newItem.title = iapV4ProductInfoList.get(i).getTitle();
                newItem.description = iapV4ProductInfoList.get(i).getDescription();
                newItem.originalJson = iapV4ProductInfoList.get(i).getOriginalJson();
                newItem.displayOriginalPrice = iapV4ProductInfoList.get(i).getDisplayOriginalPrice();
                newItem.originalPrice = iapV4ProductInfoList.get(i).getOriginalPrice();
                newItem.iconUrl = iapV4ProductInfoList.get(i).getIconURL();
                newItem.coinsReward = iapV4ProductInfoList.get(i).getCoinsReward();
                newItem.originalMarketJson = iapV4ProductInfoList.get(i).getOriginalMarketJson();

                outputArrayList.add(newItem);
            }

            return outputArrayList;
        }

        return null;
    }

    /**
     * Copies one SDK product field by field. A null product gives null, and a caller that then
     * calls toJSON gets an exception, which the ItemInfo loops catch and skip.
     */
    private static InappV4ProductInfo getInappV4ProductInfo(IAPV4.IAPV4Product iapV4ProductInfo) {
        InappV4ProductInfo newItem = null;

        if(iapV4ProductInfo != null) {
            newItem = new InappV4ProductInfo();
            newItem.productType = iapV4ProductInfo.getProductType();
            newItem.marketPid = iapV4ProductInfo.getMarketPid();
            newItem.currency = iapV4ProductInfo.getCurrency();
            newItem.price = iapV4ProductInfo.getPrice();
            newItem.displayPrice = iapV4ProductInfo.getDisplayPrice();
            newItem.title = iapV4ProductInfo.getTitle();
            newItem.description = iapV4ProductInfo.getDescription();
            newItem.originalJson = iapV4ProductInfo.getOriginalJson();
            newItem.displayOriginalPrice = iapV4ProductInfo.getDisplayOriginalPrice();
            newItem.originalPrice = iapV4ProductInfo.getOriginalPrice();
            newItem.iconUrl = iapV4ProductInfo.getIconURL();
            newItem.coinsReward = iapV4ProductInfo.getCoinsReward();
            newItem.originalMarketJson = iapV4ProductInfo.getOriginalMarketJson();
        }

        return newItem;
    }

    /**
     * Translates an SDK failure into a module error by testing the numeric error code in a fixed
     * order; the first matching branch wins. Any unlisted code becomes "fail" with FailOperation.
     * Each message ends with the ResultAPI code's value in parentheses: code -4, for example,
     * gives "network timeout(<value>)" with NetworkError. fromWhere is accepted but not read.
     */
    private static InappV4ErrorCodeAndMsg getInappV4Error(final String fromWhere, final ResultAPI resultAPI) {
        InappV4ErrorCodeAndMsg err = new InappV4ErrorCodeAndMsg();

        if(resultAPI.getErrorCode() == -1) {
            err.inappV4ErrorMsg = "invalid param" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.InvalidArg;
        } else if(resultAPI.getErrorCode() == -3) {
            err.inappV4ErrorMsg =  "in progress" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.FailOperation;
        } else if(resultAPI.getErrorCode() == -4) {
            // Both -4 and -5 map to NetworkError, so callers see only the message text to tell a
            // timeout from other network failures.
            err.inappV4ErrorMsg =  "network timeout" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.NetworkError;
        } else if(resultAPI.getErrorCode() == -5) {
            err.inappV4ErrorMsg =  "network error" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.NetworkError;
        } else if(resultAPI.getErrorCode() == -7) {
            err.inappV4ErrorMsg =  "need initialize" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.NeedInitialize;
        } else if(resultAPI.getErrorCode() == -8) {
            err.inappV4ErrorMsg =  "response fail" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.FailOperation;
        } else if(resultAPI.getErrorCode() == -9) {
            // A session failure maps to NeedLogin rather than a network or operation code,
            // grouping it with the purchase login check.
            err.inappV4ErrorMsg =  "invalid session" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.NeedLogin;
        } else if(resultAPI.getErrorCode() == 10) {
            err.inappV4ErrorMsg =  "restore not owned" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.RestoreNotOwnedItem;
        } else if(resultAPI.getErrorCode() == 11) {
            err.inappV4ErrorMsg =  "item delivery delayed" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.FailOperation;
        } else if(resultAPI.getErrorCode() == 12) {
            // 12 is the only code mapped to OperationPending, which lets callers tell a pending
            // item apart from a hard failure.
            err.inappV4ErrorMsg =  "item pending" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.OperationPending;
        } else if(resultAPI.getErrorCode() == -6) {
            // -6 maps to CancelOperation, separating a cancelled operation from a failed one.
            err.inappV4ErrorMsg =  "canceled" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.CancelOperation;
        } else if(resultAPI.getErrorCode() == -10) {
            err.inappV4ErrorMsg =  "need restore" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.NeedRestore;
        } else if(resultAPI.getErrorCode() == 10) {
            err.inappV4ErrorMsg =  "not owned" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.RestoreNotOwnedItem;
        } else if(resultAPI.getErrorCode() == -2) {
            err.inappV4ErrorMsg =  "not supported" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.NotSupported;
        } else if(resultAPI.getErrorCode() == -99) {
            err.inappV4ErrorMsg =  "unknown error" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.Unknown;
        } else {
            // Catch-all for every code not tested above, including zero if a caller passed a
            // successful result.
            err.inappV4ErrorMsg =  "fail" + "(" + resultAPI.getCode().getValue() + ")";
            err.inappV4ErrorCode =  C2SModuleError.Code.FailOperation;
        }

        return err;
    }

    /**
     * No activity event needs handling here; each lifecycle hook inherited from C2SModule is
     * overridden with an empty body.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroyInternal() {
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
    }

    @Override
    public void onPauseInternal() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestartInternal() {
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onStartInternal() {
    }

    @Override
    public void onStopInternal() {
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }

    /**
     * Registers an SDK lifecycle listener that ignores every event except onProcessUri. When the
     * URI equals the iapupdated constant, the handler gets an argument holding
     * {"api":"iapupdated"} and a null error on the UI thread. The returned empty error only
     * confirms that the registration call was made.
     */
    public static C2SModuleError setIAPV4LifecycleListener(final C2SModuleCompletionHandler completionHandler) {
        HiveLifecycle.INSTANCE.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onSetupFinished() {}

            @Override
            public void onInitializeFinished() {}

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount hiveAccount) {}

            @Override
            public void onSignOut() {}

            @Override
            public void onNetworkAvailable(boolean available) {}

            @Override
            public void onReset() {}

            @Override
            public void onProcessUri(String uri) {
                // Exact equals against the fixed constant, so any other URI, including one that
                // differs only in case or has a trailing query, is ignored.
                if(uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)) {
                    C2SModuleArgument arg = new C2SModuleArgument();
                    arg.putData("api", "iapupdated");

                    // Local alias of the final parameter, captured by the Runnable below.
                    C2SModuleCompletionHandler handlerForCompletion = completionHandler;
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handlerForCompletion.onComplete(arg, null);
                        }
                    });
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * Compared only in onProcessUri; a change here alters which lifecycle URIs trigger the update
     * callback.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * IAPV4 Market constants
     */
    private static final int IAPV4_MARKET_NUM_APPLE_APPSTORE = 1;
    /**
     * Market numbers as delivered by IAPV4Type.getValue. No constant uses 8, so that value falls
     * to the default branch of getIAPV4TypeMarketName.
     */
    private static final int IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE = 2;
    private static final int IAPV4_MARKET_NUM_HIVE_LEBI = 3;
    private static final int IAPV4_MARKET_NUM_ONESTORE = 4;
    private static final int IAPV4_MARKET_NUM_AMAZON_APPSTORE = 5;
    private static final int IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE = 6;
    private static final int IAPV4_MARKET_NUM_HUAWEI_APPGALLERY = 7;
    private static final int IAPV4_MARKET_NUM_OPPO_APPMARKET = 9;
    private static final int IAPV4_MARKET_NUM_VIVO_APPSTORE = 10;
    private static final int IAPV4_MARKET_NUM_TENCENT_APPSTORE = 11;
    private static final int IAPV4_MARKET_NUM_XIAOMI_APPSTORE = 12;
    private static final int IAPV4_MARKET_NUM_HUAWAI_APPGALLERY_CHINA = 13;
    private static final int IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME = 14;
    private static final int IAPV4_MARKET_NUM_HIVE_STORE = 15;
    private static final int IAPV4_MARKET_NUM_STEAM = 16;
    private static final int IAPV4_MARKET_NUM_NOWGG = 17;

    /**
     * Turns a market number into the lower-case name sent to callers. Unknown numbers, including
     * 0, 8 or anything above 17, return "" rather than throwing, so lists keep one entry per
     * market. IAPV4_MARKET_NUM_HIVE_STORE maps to "hive_pg", a name that does not follow its
     * constant.
     */
    private static String getIAPV4TypeMarketName(int marketNum) {
        switch (marketNum) {
            case IAPV4_MARKET_NUM_APPLE_APPSTORE:
                return "apple_appstore";
            case IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE:
                return "google_playstore";
            case IAPV4_MARKET_NUM_HIVE_LEBI:
                return "hive_lebi";
            case IAPV4_MARKET_NUM_ONESTORE:
                return "onestore";
            case IAPV4_MARKET_NUM_AMAZON_APPSTORE:
                return "amazon_appstore";
            case IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE:
                return "samsung_galaxystore";
            case IAPV4_MARKET_NUM_HUAWEI_APPGALLERY:
                return "huawei_appgallery";
            case IAPV4_MARKET_NUM_OPPO_APPMARKET:
                return "oppo_appmarket";
            case IAPV4_MARKET_NUM_VIVO_APPSTORE:
                return "vivo_appstore";
            case IAPV4_MARKET_NUM_TENCENT_APPSTORE:
                return "tencent_appstore";
            case IAPV4_MARKET_NUM_XIAOMI_APPSTORE:
                return "xiaomi_appstore";
            case IAPV4_MARKET_NUM_HUAWAI_APPGALLERY_CHINA:
                return "huawei_appgallery_china";
            case IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME:
                return "facebook_cloud_game";
            case IAPV4_MARKET_NUM_HIVE_STORE:
                return "hive_pg";
            case IAPV4_MARKET_NUM_STEAM:
                return "steam";
            case IAPV4_MARKET_NUM_NOWGG:
                return "nowgg";
            default:
                return "";
        }
    }

    /**
     * Shared by initialize and MarketConnect: connects to the market and reports the available
     * market names. A null list is reported as Success with a null response, and an empty list as
     * Success with an empty marketList. A failure delivers a null response and the translated
     * error.
     */
    private static void inappV4MarketConnect( C2SModuleCompletionHandler completionHandler){
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect");
        C2SModuleArgument outputArg = new C2SModuleArgument();
        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect, onIAPV4MarketInfo");
                ArrayList<Object> marketList = new ArrayList<>();
                if(resultAPI.getErrorCode() == 0) {
                    if (arrayList == null) {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("marketList", marketList.toArray());

                                C2SModuleError err = new C2SModuleError("MarketList is null or empty", C2SModuleError.Code.Success);
                                completionHandler.onComplete(null, err);
                            }
                        });
                        return;
                    }

                    for (int i = 0; i < arrayList.size(); i++) {
                        marketList.add(getIAPV4TypeMarketName(arrayList.get(i).getValue()));
                    }

                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For SDK markets with values 3 and 8, marketList is ["hive_lebi", ""]
                            // and the array is sized to those two entries.
                            outputArg.putData("marketList", marketList.toArray(new Object[arrayList.size()]));

                            C2SModuleError err = new C2SModuleError("Success", C2SModuleError.Code.Success);
                            completionHandler.onComplete(outputArg, err);
                        }
                    });
                } else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("marketList", marketList.toArray());

                            // The fromWhere label names initialization even when MarketConnect is
                            // the caller, but getInappV4Error does not read it.
                            InappV4ErrorCodeAndMsg errData = getInappV4Error("initialize iapv4", resultAPI);
                            C2SModuleError err = new C2SModuleError(errData.inappV4ErrorMsg, errData.inappV4ErrorCode);
                            completionHandler.onComplete(null, err);
                        }
                    });
                }
            }
        });
    }

    /**
     * wechat pay
     */

    private void setWechatPay() {
        // Both values come from the most recent activity's resources. A null activity yields null,
        // and the setters then only log.
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");
        setWechatAppId(getWechatAppId(HiveActivity.INSTANCE.getRecentActivity()));
        setWechatPaymentKey(getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity()));
    }

    /**
     * Passes the id to the SDK only when it is non-empty, so a missing resource leaves the SDK
     * setter uncalled.
     */
    private void setWechatAppId(String wechatAppId) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");
        if (!TextUtils.isEmpty(wechatAppId)) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : " + wechatAppId);
            IAPV4.INSTANCE.setWechatAppId(wechatAppId);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
        }
    }

    private void setWechatPaymentKey(String wechatPaymentKey) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");
        if (!TextUtils.isEmpty(wechatPaymentKey)) {
            // Unlike the app id, the key's value is never written to the log; only whether it was
            // set is logged.
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is set");
            IAPV4.INSTANCE.setWechatPaymentKey(wechatPaymentKey);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
        }
    }

    /**
     * Looks up the string resource named wechat_appid in the app's package. getIdentifier returns
     * 0 when no such resource exists, and getString(0) then throws, so a missing resource lands in
     * the catch and yields null.
     */
    private String getWechatAppId(Activity activity) {
        if (activity != null) {
            try {
                Context context = activity.getApplicationContext();
                String identifier = "wechat_appid";
                return activity.getApplicationContext().getString(context.getResources().getIdentifier(identifier, "string", context.getPackageName()));
            } catch (Exception e) {
                Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatAppId exception");
            }
        }

        return null;
    }

    /**
     * Same lookup as getWechatAppId, for the resource named wechat_key; a missing resource also
     * yields null.
     */
    private String getWechatPaymentKey(Activity activity) {
        if (activity != null) {
            try {
                Context context = activity.getApplicationContext();
                String identifier = "wechat_key";
                return activity.getApplicationContext().getString(context.getResources().getIdentifier(identifier, "string", context.getPackageName()));
            } catch (Exception e) {
                Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatPaymentKey exception");
            }
        }

        return null;
    }
}
