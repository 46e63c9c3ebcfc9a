/*
 * Gson target for the media list whose getters never return null: missing strings read as "" and
 * missing lists as new empty lists.
 */
package org.syvitix.szzdogate.Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The media list (Gson): {"list":[{"keyword","title","image","video":[...],"subtitle":[...]}]}.
 * Missing lists read as empty.
 */
public class BeanZxMedia {
    private List<ListBean> list;

    public List<ListBean> getList() {
        // Returns a fresh empty list when the field is missing, so items added to that list are
        // not kept in the bean.
        return list == null ? new ArrayList<>() : list;
    }

    public static class ListBean {
        private String keyword;
        private String title;
        private String image;
        private List<String> video;
        private List<String> subtitle;

        public String getKeyword() {
            return keyword == null ? "" : keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public String getImage() {
            return image == null ? "" : image;
        }

        public List<String> getVideo() {
            return video == null ? new ArrayList<>() : video;
        }

        public List<String> getSubtitle() {
            return subtitle == null ? new ArrayList<>() : subtitle;
        }
    }
}
