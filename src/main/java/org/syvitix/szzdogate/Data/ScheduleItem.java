/*
 * One schedule entry whose title and time strings Gson fills from JSON keys of the same names.
 */
package org.syvitix.szzdogate.Data;

import com.google.gson.annotations.SerializedName;

public class ScheduleItem {

    @SerializedName("title")
    public String title;
    @SerializedName("time")
    public String time;
}
