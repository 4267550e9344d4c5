/*
 * Plain holder for origin, destination and customer coordinates, addresses and services; it has no
 * logic.
 */
package com.milalia.gondesselaludihati.model;

public class Courrier {

    public String originLat;
    public String originLng;
    public String originAddress;
    public String destinationLat;
    public String destinationLng;
    public String destinationAddress;
    public String customerLat;
    public String customerLng;
    public String services;
}
