/*
 * Instances are single news entries whose title and url Gson maps from JSON keys. The static
 * fields hold one shared BeanNewsData and its fetch time, which isExpired compares with the clock
 * to decide whether refresh fetches again.
 */
package org.syvitix.szzdogate.Data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.syvitix.szzdogate.Bean.BeanNewsData;

import unnamed.ProtocolUtils;

public class NewsCache {

    public static BeanNewsData cachedNews;
    public static Date cachedTime;

    @SerializedName("title")
    public String title;
    @SerializedName("url")
    public String url;

    /**
     * Fetches only when the cache has expired. Otherwise urlBase is ignored and the cached data
     * stays.
     */
    public static void refresh(String urlBase) {
        if(isExpired()) {
            // If fetchNews returns null, the cache stays expired because isExpired also checks
            // cachedNews, so the next refresh tries again.
            cachedNews = ProtocolUtils.fetchNews(urlBase);
            cachedTime = new Date();
        }
    }

    public static boolean isExpired() {
        if(cachedNews == null || cachedTime == null) {
            return true;
        }
        Date now = new Date();
        // 10分钟刷新一次
        return now.getTime() - cachedTime.getTime() > 10 * 60 * 1000;
    }
}
