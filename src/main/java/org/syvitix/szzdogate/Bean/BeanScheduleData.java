/*
 * Holds one schedule source as a CommonBean that pairs a channel name with its list of
 * ScheduleItem entries.
 */
package org.syvitix.szzdogate.Bean;

import java.util.List;

import org.syvitix.szzdogate.Data.ScheduleItem;

public class BeanScheduleData {

    private CommonBean epochtimes;

    /**
     * Non-static inner class, so an instance can only exist inside an enclosing BeanScheduleData.
     */
    public class CommonBean {
        private String channel;
        private List<ScheduleItem> content;

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public List<ScheduleItem> getContent() {
            return content;
        }

        public void setContent(List<ScheduleItem> content) {
            this.content = content;
        }
    }
}
