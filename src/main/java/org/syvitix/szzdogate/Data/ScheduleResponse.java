/*
 * Gson target for a schedule reply: the JSON "content" array becomes a list of ScheduleItem, which
 * stays null when the key is absent.
 */
package org.syvitix.szzdogate.Data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScheduleResponse {

    @SerializedName("content")
    private List<ScheduleItem> content;

    public List<ScheduleItem> getContent() {
        return content;
    }
}
