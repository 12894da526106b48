/*
 * Stand-in for AdColony 4.x (not served): called members only.
 */
package com.adcolony.sdk;

public class AdColonyZone {
}
