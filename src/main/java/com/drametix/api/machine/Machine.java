package com.drametix.api.machine;

import android.os.Build;

/**
 * Model flags read from Build.MODEL, ignoring case, '_' and spaces ("EA500_Plus" is EA500Plus).
 * Not final, so they can be set.
 */
public class Machine {
    private static final String MODEL= Build.MODEL.toUpperCase().replace("_", "").replace(" ", "");

    public static boolean WD200= MODEL.contains("WD200");
    public static boolean HT730= MODEL.contains("HT730");
    public static boolean EA300= MODEL.contains("EA300");
    public static boolean EA320= MODEL.contains("EA320");
    public static boolean EA500Plus= MODEL.contains("EA500PLUS");
    public static boolean EA500= MODEL.contains("EA500") && !EA500Plus;
    public static boolean EA510= MODEL.contains("EA510");
    public static boolean EA602= MODEL.contains("EA602");
    public static boolean HT510= MODEL.contains("HT510");
    public static boolean HT380= MODEL.contains("HT380");
}
