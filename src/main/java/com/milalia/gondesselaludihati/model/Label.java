/*
 * Pairs a name with an integer status, both set by the constructor.
 */
package com.milalia.gondesselaludihati.model;

public class Label {
    public String name;
    public int status;

    public Label(String name, int status) {
        this.name = name;
        this.status = status;
    }
}
