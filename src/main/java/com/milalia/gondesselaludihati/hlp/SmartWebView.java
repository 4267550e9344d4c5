/*
 * Public static boolean switches that any code can read or reassign at run time; six start true,
 * and ZOOM, SFORM and OFFLINE start false.
 */
package com.milalia.gondesselaludihati.hlp;

public class SmartWebView {

    public static boolean ASWP_JSCRIPT = true;
    public static boolean ASWP_MULFILE = true;
    public static boolean ASWP_LOCATION = true;
    public static boolean ASWP_RATINGS = true;
    public static boolean ASWP_PBAR = true;
    public static boolean ASWP_ZOOM = false;
    public static boolean ASWP_SFORM = false;
    public static boolean ASWP_OFFLINE = false;
    public static boolean ASWP_EXTURL = true;
}
