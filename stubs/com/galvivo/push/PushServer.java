/*
 * Plain stand-in for the game-services push server, which the SDK tells the push token of each
 * device so that it can send pushes to it (the real requests, PushNetwork.tokens, stay out of the
 * build with the protocol classes they need). It keeps the last token it received for each market,
 * prints one line for each, and answers success without a signed-in player.
 */
package com.galvivo.push;

import java.util.HashMap;
import java.util.Map;

public final class PushServer {

    /** The token received last, by market ("amazon", ...). */
    public static final Map<String, String> tokens = new HashMap<>();

    private PushServer() {
    }

    public static boolean registerToken(String market, String token) {
        synchronized (tokens) {
            tokens.put(market, token);
        }
        System.out.println("PushServer: " + market + " token " + token);
        return true;
    }
}
