/*
 * Parses a delimited text into ChannelItem objects with a title, URL and image URL. As a side
 * effect it replaces PlaybackQueue.entries with the raw field arrays. Records are separated by
 * "####", and fields inside a record by "##" in the order URL, image, title. The static urlPrefix
 * is prepended to every URL during parsing, so it must be set before parseChannels runs.
 */
package org.syvitix.szzdogate.Data;

import java.util.ArrayList;

import unnamed.PlaybackQueue;

public class ChannelItem {

    public String title;
    public String url;
    public String imageUrl;

    public static String urlPrefix = "";

    public static ArrayList<ChannelItem> items = new ArrayList<>();

    public ChannelItem(String _title, String _url, String _imageUrl) {
        title = _title;
        url = _url;
        imageUrl = _imageUrl;
    }

    public static ArrayList<ChannelItem> parseChannels(String text) {
        // Splitting on "####" first keeps the record separators from being read as field
        // separators. Chunks without "##", such as an empty trailing piece, are skipped.
        String[] lines = text.split("####");
        ArrayList<ChannelItem> channels = new ArrayList<>();
        ArrayList list = new ArrayList<>();
        for(String s : lines) {
            if(s.contains("##")) {
                // A record needs three fields. For example, "p##i##" splits to only two, because
                // String.split drops trailing empty strings, and fields[2] then throws
                // ArrayIndexOutOfBoundsException. "p##i##T" gives the URL urlPrefix+"p", the image
                // "i" and the title "T".
                String[] fields = s.split("##");
                fields[0] = urlPrefix + fields[0];
                // Only the image field is trimmed. The array kept for PlaybackQueue holds the
                // untrimmed value unless it was blank.
                String imageUrl = fields[1].trim();
                if(imageUrl.isEmpty()) {
                    // fall back to the bundled placeholder image
                    imageUrl = "android.resource://org.syvitix.szzdogate/2131231439";
                    fields[1] = "android.resource://org.syvitix.szzdogate/2131231439";
                }
                String title = fields[2];
                ChannelItem channel = new ChannelItem(title, fields[0], imageUrl);
                channels.add(channel);
                list.add(fields);
            }
        }
        // Overwrites the queue's entries on every call. Its arrays carry the prefixed URL and the
        // filled-in image, in the same order as the returned channels.
        PlaybackQueue.entries = list;
        return channels;
    }
}
