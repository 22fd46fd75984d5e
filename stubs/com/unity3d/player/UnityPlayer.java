/*
 * Stand-in for the Unity engine's host class (Unity is not served by any registry). The game sets
 * currentActivity; UnitySendMessage records each message so a run can read what the plug-in sent,
 * and prints it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "object.method: message", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        synchronized (messages) {
            messages.add(line);
            messages.notifyAll();
        }
        System.out.println("UnitySendMessage " + line);
    }
}
