/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): the reward a rewarded ad gives.
 */
package com.applovin.mediation;

public class MaxReward {
}
