package org.syvitix.szzdogate.Bean;

import java.util.List;

/**
 * The media list as the server sends it (after decryption), read with Gson:
 * {"list":[{"keyword":"…","title":"…","image":"…","video":["…"],"subtitle":["…"]}]}.
 */
public class BeanZxMedia {

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private String keyword;//分类关键字，“音频”为音频
        private String title;
        private String image;//图片地址，非http开头为相对地址
        private List<String> video;//媒体地址
        private List<String> subtitle;//各媒体的副标题

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public List<String> getVideo() {
            return video;
        }

        public List<String> getSubtitle() {
            return subtitle;
        }
    }
}
