/*
 * Plain stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer).
 * UnitySendMessage hands a text to a method of a Unity GameObject. Here there is no engine: each
 * message is printed as one line and kept, so that the example host and the tests can read it.
 * The plugins also find this method by reflection, so its name and signature are exact.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** One message: the GameObject, its method and the text handed to it. */
    public static final class Message {
        public final String object;
        public final String method;
        public final String text;

        Message(String object, String method, String text) {
            this.object = object;
            this.method = method;
            this.text = text;
        }

        @Override
        public String toString() {
            return "UnitySendMessage(" + object + ", " + method + ", " + text + ")";
        }
    }

    /** Every message sent so far, oldest first. */
    public static final List<Message> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String text) {
        Message message = new Message(object, method, text);
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println(message);
    }
}
