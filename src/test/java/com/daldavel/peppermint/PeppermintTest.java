/*
 * Calls Peppermint directly, without a host. PGS auto-login rejects a null callback with -9 and
 * otherwise reports -1013 through the callback, and authWithParam sets showGuestLogin to false
 * only when the caller did not set it.
 */
package com.daldavel.peppermint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeppermintTest {

    @Test
    public void pgsAutoLoginNeedsACallbackAndAnswersThatPlayGamesIsMissing() {
        Peppermint peppermint = new Peppermint();
        assertEquals(-9, peppermint.setPGSAutoLoginWithCB(null));

        List<JSONObject> replies = new ArrayList<>();
        assertEquals(0, peppermint.setPGSAutoLoginWithCB(replies::add));
        // The return value 0 only accepts the request; the failure arrives in the first reply.
        assertEquals(-1013, replies.get(0).optInt("error_code"));
    }

    @Test
    public void authWithParamHidesGuestLoginOnlyWhenTheCallerLeftItOpen() throws Exception {
        Peppermint peppermint = new Peppermint();
        JSONObject open = new JSONObject();
        // authWithParam changes the caller's own JSON objects in place, so the flag is read back
        // from them after the calls.
        JSONObject shown = new JSONObject().put("showGuestLogin", true);
        peppermint.authWithParam(open, response -> { });
        peppermint.authWithParam(shown, response -> { });
        assertFalse(open.getBoolean("showGuestLogin"));
        assertTrue(shown.getBoolean("showGuestLogin"));
    }
}
