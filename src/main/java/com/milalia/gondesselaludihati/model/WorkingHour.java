package com.milalia.gondesselaludihati.model;

public class WorkingHour {
    /**
     * All four times stay at -1 until one is set.
     */
    public int startTimeHour = -1, endTimeHour = -1, startTimeMinute = -1, endTimeMinute = -1;
    public boolean dayCheck = false;
    public int position = 0; //this position is the item position
}
