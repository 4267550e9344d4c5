/*
 * Plain mutable holder for a payment option's id, title, detail and type.
 */
package com.milalia.gondesselaludihati.model;

public class PaymentType {
    public int id;
    public String detail;
    public String title;
    public int type;
}
