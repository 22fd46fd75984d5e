/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): what initialization hands back.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
