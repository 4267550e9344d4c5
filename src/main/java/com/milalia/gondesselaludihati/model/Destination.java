/*
 * Plain holder pairing a destination's address, location and direction with distance and price
 * values.
 */
package com.milalia.gondesselaludihati.model;

import android.location.Location;

public class Destination {
    public int distance_value;
    public int distance_price;
    public String direction;
    public String address;
    public Location location;
}
