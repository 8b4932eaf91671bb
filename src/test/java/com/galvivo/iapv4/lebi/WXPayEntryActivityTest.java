/*
 * Opens the WXPay entry activity with a payment intent and checks that it hands the very same
 * intent object to LebiOnWXPay and finishes at once. A later intent delivered to the running
 * activity is handed on in the same way.
 */
package com.galvivo.iapv4.lebi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void eachPaymentResultIsHandedToLebiOnWXPayAndTheActivityFinishes() {
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("wx://pay?errCode=0"));
        ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class, first).setup();
        // assertSame checks identity, so the intent must be passed on without being copied.
        assertSame(first, LebiOnWXPay.INSTANCE.getLastIntent());
        assertTrue(controller.get().isFinishing());

        Intent second = new Intent(Intent.ACTION_VIEW, Uri.parse("wx://pay?errCode=-2"));
        controller.newIntent(second);
        assertSame(second, LebiOnWXPay.INSTANCE.getLastIntent());
    }
}
