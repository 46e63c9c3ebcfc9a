/*
 * Plain static lists shared without locking; entries starts empty, and queue starts null until
 * something assigns it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio channels last scraped by WebViewService: entries holds one {url, image, title} array
 * per channel (ChannelItem.parseChannels), queue the channels queued for playing (null when none).
 */
public class PlaybackQueue {
    public static List<String[]> queue;
    public static List<String[]> entries = new ArrayList<>();
}
