/*
 * Holds the mod id string that Main passes to its @Mod annotation.
 */
package com.github.mitenex;

public class ModConstants {
    public static final String MOD_ID = "lightspeed";
}
