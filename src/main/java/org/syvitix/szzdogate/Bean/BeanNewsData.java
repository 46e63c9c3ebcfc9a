/*
 * Holds seven news sources, each a CommonBean with a title, a URL, a text and a list of NewsCache
 * entries. getNews and getCategory map the same index 0 to 5 onto one source's list and onto a
 * Chinese category label, so getNews(i) and getCategory(i) describe the same tab. One of the seven
 * sources has accessors, but no index in getNews reaches it.
 */
package org.syvitix.szzdogate.Bean;

import java.util.List;

import org.syvitix.szzdogate.Data.NewsCache;

public class BeanNewsData {

    private CommonBean epochtimes;
    private CommonBean ntdtv;
    private CommonBean aboluowang;
    private CommonBean secretchina;
    private CommonBean wujie_minghui;
    private CommonBean wujie_top;
    private CommonBean dongtaiwang;

    public CommonBean getEpochtimes() {
        return epochtimes;
    }

    public void setEpochtimes(CommonBean epochtimes) {
        this.epochtimes = epochtimes;
    }

    public CommonBean getNtdtv() {
        return ntdtv;
    }

    public void setNtdtv(CommonBean ntdtv) {
        this.ntdtv = ntdtv;
    }

    public CommonBean getAboluowang() {
        return aboluowang;
    }

    public void setAboluowang(CommonBean aboluowang) {
        this.aboluowang = aboluowang;
    }

    public CommonBean getSecretchina() {
        return secretchina;
    }

    public void setSecretchina(CommonBean secretchina) {
        this.secretchina = secretchina;
    }

    public CommonBean getWujieTop() {
        return wujie_top;
    }

    public void setWujieTop(CommonBean wujie_top) {
        this.wujie_top = wujie_top;
    }

    /**
     * Reads the wujie_minghui field, which getNews also returns for index 1.
     */
    public CommonBean getMinghui() {
        return wujie_minghui;
    }

    public void setMinghui(CommonBean wujie_minghui) {
        this.wujie_minghui = wujie_minghui;
    }

    public CommonBean getDongtaiwang() {
        return dongtaiwang;
    }

    public void setDongtaiwang(CommonBean dongtaiwang) {
        this.dongtaiwang = dongtaiwang;
    }

    /**
     * Indexes 0 to 5 each pick one source, and any other value, negatives included, falls back to
     * the list for index 0; for example, getNews(7) returns the same list as getNews(0). The
     * chosen source must already be set, because a null source field throws NullPointerException
     * here. The returned list is null if setList was never called on that source.
     */
    public List<NewsCache> getNews(int i) {
        switch (i) {
            case 0:
                return epochtimes.getList();
            case 1:
                return wujie_minghui.getList();
            case 2:
                return ntdtv.getList();
            case 3:
                return secretchina.getList();
            case 4:
                return aboluowang.getList();
            case 5:
                return wujie_top.getList();
            default:
                return epochtimes.getList();
        }
    }

    /**
     * Labels follow the same index order as getNews, and out-of-range values get the label for
     * index 0, so a tab's label and list stay matched for any int.
     */
    public String getCategory(int i) {
        switch (i) {
            case 0:
                return "大陆新闻";
            case 1:
                return "明慧要闻";
            case 2:
                return "视频新闻";
            case 3:
                return "今日看点";
            case 4:
                return "推荐新闻";
            case 5:
                return "一月新闻排行";
        }
        return "大陆新闻";
    }

    /**
     * Non-static inner class, so each instance needs an enclosing BeanNewsData and is created with
     * outer.new CommonBean(). The accessors getTitle and getUrl read the fields site_title and
     * site_url.
     */
    public class CommonBean {
        private String site_title;
        private String site_url;
        private List<NewsCache> list;
        private String text;

        public String getTitle() {
            return this.site_title;
        }

        public void setTitle(String value) {
            this.site_title = value;
        }

        public String getUrl() {
            return this.site_url;
        }

        public void setUrl(String value) {
            this.site_url = value;
        }

        public List<NewsCache> getList() {
            return list;
        }

        public void setList(List<NewsCache> value) {
            this.list = value;
        }

		public String getText() {return text;}

		public void setText(String text) {this.text = text;}
    }
}
