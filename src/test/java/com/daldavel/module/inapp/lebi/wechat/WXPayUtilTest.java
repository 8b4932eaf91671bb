/*
 * Checks the WXPayUtil signing helpers through host commands: MD5 and HMAC-SHA256 digests come
 * back as uppercase hex, and generateNonceStr returns a random string.
 */
package com.daldavel.module.inapp.lebi.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXPayUtilTest {

    @Test
    public void signingFunctions() throws Exception {
        Host host = Host.launch(null);
        assertEquals("900150983CD24FB0D6963F7D28E17F72", host.call("WXPayUtil MD5 abc"));
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8",
                host.call("WXPayUtil HMACSHA256 'The quick brown fox jumps over the lazy dog' key"));
        // The nonce is random, so only its shape is checked: 32 characters drawn from digits and
        // both letter cases.
        assertTrue(((String) host.call("WXPayUtil generateNonceStr")).matches("[0-9a-zA-Z]{32}"));
    }
}
