/*
 * Provides the same static v, d, i and e signatures as android.util.Log, so classes in this
 * package resolve Log here; each method ignores its arguments and returns -1.
 */
package com.milalia.gondesselaludihati.hlp;

// logging is disabled: every call is a no-op
public class Log {

    public static int v(String tag, String msg){
        return -1;
    }

    public static int d(String tag, String msg){
        return -1;
    }

    public static int i(String tag, String msg){
        return -1;
    }

    public static int e(String tag, String msg){
        return -1;
    }

    public static int e(String tag, String msg,Throwable throwable){
        return -1;
    }
}
