/*
 * Drives the in-app purchase plugin the way Unity calls it, through host commands, and reads the
 * JSON the plugin posts back to a Unity object. Each command ends with a Unity object and method
 * name, so the answer lands in UnityPlayer.messages. call() clears that list before each command
 * and then expects exactly one OnIap message. A fresh host is launched before every test. The
 * paid-purchase test sets the static IAPV4.paid field so a purchase succeeds, while the purchase
 * tests that leave it alone expect an unpaid answer.
 */
package com.daldavel.module.inappv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvivo.IAPV4;
import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InAppV4UnityPluginTest {

    /**
     * Appended to command lines as the Unity object and the callback method the plugin answers;
     * the leading space separates them from the last argument.
     */
    private static final String TO_UNITY = " IAPV4Manager OnIap";
    private Host host;

    @Before
    public void launch() {
        host = Host.launch(null);
    }

    /** Calls the plugin as Unity does and answers the one JSON message it sent back. */
    private JSONObject call(String line) throws Exception {
        // Cleared first so the size check below counts only what this one command sent.
        UnityPlayer.messages.clear();
        host.call("InAppV4UnityPlugin " + line + TO_UNITY);
        // Exactly one message, so a command that answered twice or not at all fails here rather
        // than in the JSON parsing.
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals("OnIap", UnityPlayer.messages.get(0).method);
        return new JSONObject(UnityPlayer.messages.get(0).text);
    }

    /**
     * Both codes sit in the nested iapResult object; 0 and 0 is success, while the tests below
     * expect pairs such as -4/-3001 for an unpaid purchase and 10/-3003 for an empty restore.
     */
    private static void assertResult(int result, int errorCode, JSONObject json) throws Exception {
        assertEquals(result, json.getJSONObject("iapResult").getInt("result"));
        assertEquals(errorCode, json.getJSONObject("iapResult").getInt("errorCode"));
    }

    @Test
    public void marketConnectAndSelectionAnswerThePlayStore() throws Exception {
        // Before any connect the selected market reads 0; once connect has answered, it reads 2,
        // the single entry in marketList.
        assertEquals(0, host.call("InAppV4UnityPlugin CS_IapV4GetSelectedMarket"));
        for (String method : new String[] {"CS_IapV4MarketConnectUnity", "CS_IapV4ShowMarketSelectionUnity"}) {
            JSONObject json = call(method);
            assertResult(0, 0, json);
            assertEquals(1, json.getInt("numOfMarketList"));
            assertEquals(2, json.getJSONArray("marketList").getInt(0));
        }
        assertEquals(2, host.call("InAppV4UnityPlugin CS_IapV4GetSelectedMarket"));
    }

    @Test
    public void productInfoListsTheCatalog() throws Exception {
        // The in-app query lists 2 products and the subscription query below lists 1; the
        // unfiltered market query in the next test lists 3.
        JSONObject json = call("CS_IapV4GetProductInfoUnity");
        assertResult(0, 0, json);
        assertEquals(2, json.getInt("numOfProduct"));
        JSONObject gem = json.getJSONArray("productInfo").getJSONObject(0);
        assertEquals("gem_100", gem.getString("marketPid"));
        assertEquals("inapp", gem.getString("productType"));
        assertEquals(0.99, gem.getDouble("price"), 0);
        assertEquals("$0.99", gem.getString("displayPrice"));
        // originalJson is JSON text of its own, so it is parsed again to reach the marketPid
        // inside it.
        assertEquals("gem_100", new JSONObject(gem.getString("originalJson")).getString("marketPid"));
        // 13 keys in all, so adding a field to the product record or dropping one fails this
        // count.
        assertEquals(13, gem.length());

        json = call("CS_IapV4GetSubscriptionProductInfoUnity");
        assertEquals("vip_monthly", json.getJSONArray("productInfo").getJSONObject(0).getString("marketPid"));
        assertEquals(1, json.getInt("numOfProduct"));
    }

    @Test
    public void marketProductInfoAnswersTheKnownPidsAndAllForAnEmptyList() throws Exception {
        // Unknown pids are dropped silently: of the two asked for, only gem_550 comes back.
        JSONObject json = call("CS_IapV4GetMarketProductInfoUnity gem_550,no_such_pid");
        assertEquals(1, json.getInt("numOfProduct"));
        assertEquals("gem_550", json.getJSONArray("productInfo").getJSONObject(0).getString("marketPid"));
        // An empty quoted argument means no filter, so all 3 products come back.
        assertEquals(3, call("CS_IapV4GetMarketProductInfoUnity ''").getInt("numOfProduct"));
    }

    @Test
    public void purchasesEndUnpaidWithAnEmptyReceipt() throws Exception {
        // All three purchase entry points share the unpaid outcome, including the one that takes a
        // single JSON parameter.
        for (String line : new String[] {"CS_IapV4PurchaseUnity gem_100 payload",
                "CS_IapV4PurchaseSubscriptionUnity null vip_monthly payload",
                "CS_IapV4PurchaseSubscriptionWithParamUnity '{\"marketPid\":\"vip_monthly\"}'"}) {
            JSONObject json = call(line);
            // receiptInfo is still present in the unpaid answer, as an empty object.
            assertResult(-4, -3001, json);
            assertEquals(0, json.getJSONObject("receiptInfo").length());
        }
    }

    @Test
    public void restoreFindsNoReceiptsAndFinishReportsThePid() throws Exception {
        for (String method : new String[] {"CS_IapV4RestoreUnity", "CS_IapV4RestoreSubscriptionUnity"}) {
            JSONObject json = call(method);
            // 10 with -3003 is the nothing-to-restore answer, and numOfReceipt agrees with the
            // empty receiptInfo array.
            assertResult(10, -3003, json);
            assertEquals(0, json.getJSONArray("receiptInfo").length());
            assertEquals(0, json.getInt("numOfReceipt"));
        }
        // Finishing a pid that was never bought still echoes the pid, but fails with -8 and -3004.
        JSONObject finish = call("CS_IapV4TransactionFinishUnity gem_100");
        assertEquals("gem_100", finish.getString("marketPid"));
        assertResult(-8, -3004, finish);
    }

    @Test
    public void aPaidPurchaseSendsItsReceiptWithTheMarketNumber() throws Exception {
        // paid is a static flag on IAPV4; setting it through reflection makes the purchase below
        // succeed and gives the later restore a receipt to find.
        ReflectionHelpers.setStaticField(IAPV4.class, "paid", true);
        // level7 is the payload, which must come back unchanged in the receipt.
        JSONObject receipt = call("CS_IapV4PurchaseUnity gem_550 level7").getJSONObject("receiptInfo");
        // type 2 matches the market number that connect reports.
        assertEquals(2, receipt.getInt("type"));
        assertEquals("level7", receipt.getString("iapPayload"));
        assertEquals(1, receipt.getInt("quantity"));
        assertEquals("gem_550", receipt.getString("marketPid"));
        assertEquals(4.99, receipt.getDouble("price"), 0);
        // hiveiapReceipt is nested JSON text, parsed again in the same way as originalJson.
        assertEquals("gem_550", new JSONObject(receipt.getString("hiveiapReceipt")).getString("marketPid"));

        // After the paid purchase, restore answers success with exactly one receipt that carries
        // the same payload.
        JSONObject restored = call("CS_IapV4RestoreUnity");
        assertResult(0, 0, restored);
        JSONArray receipts = restored.getJSONArray("receiptInfo");
        assertEquals(1, restored.getInt("numOfReceipt"));
        assertEquals(2, receipts.getJSONObject(0).getInt("type"));
        assertEquals("level7", receipts.getJSONObject(0).getString("iapPayload"));

        // Finishing the bought pid succeeds, unlike the -8 answer for a pid that was never bought.
        assertResult(0, 0, call("CS_IapV4TransactionFinishUnity gem_550"));
    }

    @Test
    public void balanceChargePromotionAndInAppMessages() throws Exception {
        // Balance and charge both answer success with a balance of 0.
        for (String method : new String[] {"CS_IapV4GetBalanceInfoUnity", "CS_IapV4ShowChargeUnity"}) {
            JSONObject json = call(method);
            assertResult(0, 0, json);
            assertEquals(0, json.getInt("balance"));
        }
        JSONObject promote = call("CS_IapV4CheckPromotePurchaseUnity");
        assertResult(0, 0, promote);
        // No promoted purchase is pending, so the answer has no marketPid key at all.
        assertFalse(promote.has("marketPid"));
        // The in-app messages answer is compared as whole JSON text, so any extra key beside
        // responseCode fails.
        assertEquals("{\"responseCode\":0}", call("CS_IapV4ShowInAppMessagesUnity 1").toString());
    }

    @Test
    public void accountUuidFollowsTheUid() throws Exception {
        // With no uid yet there is no account uuid; once a uid is set, the getter returns a value.
        assertNull(host.call("InAppV4UnityPlugin CS_IapV4GetAccountUuid"));
        host.call("InAppV4UnityPlugin CS_IapV4SetUid u1");
        assertNotNull(host.call("InAppV4UnityPlugin CS_IapV4GetAccountUuid"));
    }

    @Test
    public void theStoreUpdateLinkReachesUnityAndOtherLinksDoNot() throws Exception {
        host.call("InAppV4UnityPlugin CS_IapV4SetLifecycleCBUnity" + TO_UNITY);
        // Cleared after registering so that only messages caused by the links are counted.
        UnityPlayer.messages.clear();
        // The match is exact: an uppercase path and a path with a query string both send nothing.
        host.call("link interwork://hive/IAPUPDATED");
        host.call("link interwork://hive/iapupdated?x=1");
        assertTrue(UnityPlayer.messages.isEmpty());
        host.call("link interwork://hive/iapupdated");
        assertEquals(1, UnityPlayer.messages.size());
        // type 4 marks the link event, and data holds the full link with each slash escaped as \/
        // in the JSON text.
        assertEquals("{\"type\":4,\"data\":\"interwork:\\/\\/hive\\/iapupdated\"}", UnityPlayer.messages.get(0).text);
    }

    @Test
    public void noCallbackNameSendsNothing() throws Exception {
        UnityPlayer.messages.clear();
        // A null object name, a null method name, or both make the plugin send nothing.
        host.call("InAppV4UnityPlugin CS_IapV4MarketConnectUnity null OnIap");
        host.call("InAppV4UnityPlugin CS_IapV4PurchaseUnity gem_100 p IAPV4Manager null");
        host.call("InAppV4UnityPlugin CS_IapV4RestoreUnity null null");
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
