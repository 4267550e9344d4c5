/*
 * Holds a numeric type and a display name, with a selection flag that starts false on
 * construction.
 */
package com.milalia.gondesselaludihati.model;

public class DriverType {

    public int type = 0;
    public String name = null;
    public boolean selected = false;

    public DriverType(int type, String name) {
        this.type = type;
        this.name = name;
        this.selected = false;
    }
}
