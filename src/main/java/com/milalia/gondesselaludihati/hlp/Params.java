/*
 * Holds three base server address constants, each ending with a slash.
 */
package com.milalia.gondesselaludihati.hlp;

public class Params {
    public static final String URL_SERVER = "https://www.builder.example/";
    public static final String URL_SERVER_APP = "https://app.builder.example/";
    public static final String URL_SERVER_RTD = "https://rtd.builder.example/";
}
