/*
 * Adds no members, so it behaves exactly like its superclass RBAppCenterActivity.
 */
package com.melviria;

public class RBFlurryActivity extends RBAppCenterActivity {
}
