/*
 * Parses a "####"-separated text of "##"-separated records into numbered StreamItem entries. Each
 * entry holds an HLS playlist URL built from the record's first field and a title taken from its
 * second field.
 */
package org.syvitix.szzdogate.Data;

import java.util.ArrayList;

public class StreamItem {

    public Integer index;
    public String url;

    public String title;
    public static String urlPrefix = "";

    public static ArrayList<StreamItem> items;

    public StreamItem(Integer _index, String _url, String _title) {
        index = _index;
        url = _url;
        title = _title;
    }

    public static ArrayList<StreamItem> parseStreams(String text) {
        String[] lines = text.split("####");
        // Numbering starts at 1 and counts only records that contain "##", so skipped chunks leave
        // no gaps in the index.
        int index = 1;
        ArrayList<StreamItem> streams = new ArrayList<>();
        for(String s : lines) {
            if(s.contains("##")) {
                String[] fields = s.split("##");
                String url = "https://" + fields[0] + "/playlist.m3u8";
                String title = fields[1];
                StreamItem item = new StreamItem(index, url, title);
                streams.add(item);
                index++;
            }
        }
        return streams;
    }
}
