/*
 * Builds encrypted request paths for a remote endpoint, sends them through NetUtils, and turns the
 * replies into video ids, redirect targets, DNS text, news and schedule beans, and media lists.
 * Most requests go through get, which encrypts a plain query string with a fixed transformed key
 * and wraps it in a code parameter. v_transform instead derives its key from the host's hash and
 * appends a checksum. Several methods catch every exception and return "" or null. fetchZxMedia
 * catches nothing, so its decrypt and parse errors pass through buildMediaMetadata and
 * buildMediaItems.
 */
package unnamed;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.syvitix.szzdogate.Bean.BeanNewsData;
import org.syvitix.szzdogate.Bean.BeanZxMedia;
import org.syvitix.szzdogate.Data.ScheduleResponse;

public class ProtocolUtils {

    /**
     * Encrypts the whole query with StringCipher.encryptAlt and puts the ciphertext in a code
     * parameter. The "default" passed by most callers selects /v.php, while fetchSchedule's
     * "schedules" selects /n.php.
     */
    private static String get(String path, String api)
    {
        String format;
        String encrypt = StringCipher.encryptAlt(AppUtils.transform("61cd77a282dd558e61c54e5b002aa375"), path);
        if (api == "default")
            format = "/v.php?code=%s";
        else {
            format = "/n.php?code=%s";
        }
        return String.format(format, encrypt);
    }

    // Appends the last 8 hex digits of an MD5 over host, path and salt to the URL.
    public static String v_shorten(String urlStr)
    {
        try
        {
            URI uri = new URI(urlStr);
            String authority = uri.getAuthority();
            String path = uri.getPath();
            String suffix = "?";
            String query = uri.getQuery();
            if (TextUtils.isEmpty(query) == false)
            {
                path = path + "?" + query;
                suffix = "&";
            }

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String upgradeUrl = String.format("%s%s%s", authority, path, "SIGNING_SALT_PLACEHOLDER");
            md5.update(upgradeUrl.getBytes());
            // BigInteger.toString(16) drops leading zeros, so the hex string may be shorter than
            // 32 characters. Only its last 8 characters are kept.
            String token = new BigInteger(1, md5.digest()).toString(16);
            token = token.substring(token.length() - 8);

            // The scheme is always rewritten to https. Any port or user info stays in the
            // authority, and a fragment is dropped.
            urlStr = String.format("https://%s%s%s%s", authority, path, suffix, token);
        }
        catch (Exception e)
        {
            // the original URL is returned unchanged
        }
        return urlStr;
    }

    /**
     * Returns "" when urlStr cannot be parsed or has no authority, because getBytes on a null
     * authority throws inside the try.
     */
    public static String v_transform(String urlStr, String videoId)
    {
        String query = "";

        try
        {
            URI uri = new URI(urlStr);
            String authority = uri.getAuthority();

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(authority.getBytes());
            String token = new BigInteger(1, md5.digest()).toString(16);

            // key depends on the last two hex digits of the host hash
            token = AppUtils.transform("61cd77a282dd558e61c54e5b002aa375") + token.substring(token.length() - 2);

            // digest() above reset the MessageDigest, so checksum hashes only videoId, not host plus
            // videoId.
            md5.update(videoId.getBytes());
            String checksum = new BigInteger(1, md5.digest()).toString(16);
            checksum = checksum.substring(checksum.length() - 4);

            // The plaintext is videoId followed by four hex digits of MD5(videoId). It is
            // encrypted with a key that changes with the host.
            query = String.format("/v.php?c=%s", StringCipher.encryptAlt(token, videoId + checksum));
        }
        catch (Exception e)
        {
        }
        return query;
    }

    public static String getVideoId(String urlBase, String url)
    {
        return getVideoIdWithMode(urlBase, url, false);
    }

    public static String getVideoIdWithMode(String urlBase, String url, Boolean signMode)
    {
        String videoId = "";

        try
        {
            // URL-encoding keeps the target URL as a single url value inside the encrypted query,
            // even if it contains & or =.
            url = URLEncoder.encode(url ,"UTF-8");
            String query = String.format("api=getid&url=%s", url);

            String requestPath = "";

            // A null signMode throws on unboxing inside the try, so the method returns "".
            if (signMode)
            {
                requestPath = v_transform(urlBase, query);
            }
            else
            {
                requestPath = get(query, "default");
            }

            // The raw reply body is the video id. It is "" if any step fails.
            videoId = NetUtils.fetchPageText(urlBase + requestPath, true, 10000);
        }
        catch (Exception e)
        {
        }
        return videoId;
    }

    public static  String queryVideoIdByUrl(String urlBase, String url){
        String path = AppUtils.transform(url);
        // The transformed url is encrypted into id2, a fixed transformed suffix is appended, and
        // the whole string is encrypted again into code. The value is therefore encrypted twice.
        String encrypt = StringCipher.encryptAlt(AppUtils.transform("61cd77a282dd558e61c54e5b002aa375"), path);
        path = "id2=" + encrypt + AppUtils.transform("257af470f3a06fd09ee94b736c12d74f21ac49cdfb25881d0182d695");
        encrypt = StringCipher.encryptAlt(AppUtils.transform("61cd77a282dd558e61c54e5b002aa375"), path);
        // This call passes 5000, while the other requests pass 10000.
        return NetUtils.fetchFinalUrl(urlBase+String.format("/v.php?code=%s", encrypt), true, 5000, true);
    }

    public static String fetchOgColl(String urlBase)
    {
        // fetchOgColl and fetchLongActing send the same redirect query and differ only in the id
        // value. fetchFinalUrl reads the redirect target.
        String query = "api=szzd&id=ogColl.value&index=3&random=on&action=redirect&ssl=0&uri=%2F";
        String requestPath = get(query, "default");
        return NetUtils.fetchFinalUrl(urlBase + requestPath, true, 10000);
    }

    public static String fetchLongActing(String urlBase)
    {
        String query = "api=szzd&id=longacting.value&index=3&random=on&action=redirect&ssl=0&uri=%2F";
        String requestPath = get(query, "default");
        return NetUtils.fetchFinalUrl(urlBase + requestPath, true, 10000);
    }

    public static String resolveLongActingUrl(String urlBase)
    {
        // This sends the same request as fetchLongActing, then trims the result down to a host
        // part.
        String query = "api=szzd&id=longacting.value&index=3&random=on&action=redirect&ssl=0&uri=%2F";
        String requestPath = get(query, "default");
        String url = NetUtils.fetchFinalUrl(urlBase + requestPath, true, 10000);

        if (url.isEmpty() == false)
        {
            if (url.contains("/v.php?code="))
            {
                url = url.substring(0, url.indexOf("/v.php?code="));
            }

            if (AppUtils.isPlainHost(url) == false)
            {
                // splitParts must return at least two elements here, or arr[1] throws.
                String arr[] = AppUtils.splitParts(url, "2");
                url = arr[1];
            }
        }
        return url;
    }

    public static String queryDns(String urlBase, String domain)
    {
        String txtdns ="";

        try
        {
            String query;

            // The domain is encrypted on its own into url2, and get then encrypts the whole query
            // again.
            query = String.format("api=dns&url2=%s", StringCipher.encryptAlt(AppUtils.transform("61cd77a282dd558e61c54e5b002aa375"), domain));
            String requestPath = get(query, "default");

            txtdns = NetUtils.fetchPageText(urlBase + requestPath, true, 10000);
        }
        catch(Exception e)
        {

        }

        return txtdns;
    }
    public static BeanNewsData fetchNews(String urlBase)
    {
        BeanNewsData newsBean = null;

        String url = String.format("%s/news.php?json=3", urlBase);
        // The news reply is fetched without the flag the other requests set, and it is not
        // decrypted. Its "json" string field holds the payload, which extractPayload unwraps.
        String txt = NetUtils.fetchPageText(url, false, 10000);

        JsonParser p = new JsonParser();
        try
        {
            JsonObject obj = p.parse(txt).getAsJsonObject();
            String data = obj.get("json").getAsString();
            data = AppUtils.extractPayload(data);

            Gson gson = new Gson();
            newsBean = gson.fromJson(data, BeanNewsData.class);
            // A bean that parses but fails isNewsComplete is discarded, so callers get null.
            if (isNewsComplete(newsBean))
                Log.d("ProtocolUtils", "getNewsBean success");
            else {
                Log.d("ProtocolUtils", "getNewsBean fail");
                newsBean = null;
            }
        }
        catch (Exception e)
        {
            Log.d("ProtocolUtils", e.getMessage());
            newsBean = null;
        }
        return newsBean;
    }
    public static ScheduleResponse fetchSchedule(String urlBase, String channelName)
    {
        ScheduleResponse scheduleBean = null;

        String name = channelName;
        try {
            // If encoding fails, the unencoded name is sent.
            name = URLEncoder.encode(channelName, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d("ProtocolUtils",e.getMessage());
        }

        // day is left empty, so the request carries "day=" with no value.
        String url = String.format("channel_name=%s&day=%s&format=json", name , "");
        String txt = NetUtils.fetchPageText(urlBase+get(url,"schedules"), false, 10000);

        try
        {
            // The reply is decrypted with the fixed key, then passed through ResponseDecoder
            // before it is parsed as a JSON array.
            String raw = StringCipher.decryptAlt(AppUtils.transform("61cd77a282dd558e61c54e5b002aa375"), txt);
            String data = ResponseDecoder.decodeResponse(raw);

            Gson gson = new Gson();

            Type type = new TypeToken<List<ScheduleResponse>>() {}.getType();
            List<ScheduleResponse> arr = gson.fromJson(data, type);
            // Only the first schedule is returned. An empty array, a null result or any error
            // gives null.
            if (arr != null && arr.size() > 0)
            {
                scheduleBean = arr.get(0);
            }
        }
        catch (Exception e)
        {
            Log.d("ProtocolUtils",e.getMessage());
        }

        return scheduleBean;
    }

    public static boolean isNewsComplete(BeanNewsData data) {
        // All six sources and their lists must be non-null.
        if (data != null
                && data.getEpochtimes() != null
                && data.getEpochtimes().getList() != null
                && data.getMinghui() != null
                && data.getMinghui().getList() != null
                && data.getNtdtv() != null
                && data.getNtdtv().getList() != null
                && data.getSecretchina() != null
                && data.getSecretchina().getList() != null
                && data.getAboluowang() != null
                && data.getAboluowang().getList() != null
                && data.getWujieTop() != null
                && data.getWujieTop().getList() != null){
            int size = data.getEpochtimes().getList().size()
                    + data.getMinghui().getList().size()
                    + data.getNtdtv().getList().size()
                    + data.getSecretchina().getList().size()
                    + data.getAboluowang().getList().size()
                    + data.getWujieTop().getList().size();
            // True if any list has an item. Five empty lists plus one with three items gives true.
            return  size!=0;

        }
        return false;
    }
    public static BeanZxMedia fetchZxMedia(String urlBase){

        // The endpoint path is AppUtils.transform of a fixed constant, appended to urlBase.
        String url = AppUtils.transform("2499cb628cde0e3c11b40aeee990ccedac2dbabb17b4b5ded63d6b6a03ebbcc3");
        url = urlBase + url;
        // Nothing here catches exceptions, so decrypt and parse errors reach the caller. An empty
        // reply (fetchPageText gives "" on any failure) gives null, as Gson does for empty input.
        String txt = NetUtils.fetchPageText(url, true, 10000);
        if (txt.isEmpty())
            return null;
        // Unlike fetchSchedule, there is no ResponseDecoder step, so the decrypted text is the
        // JSON itself.
        String raw = StringCipher.decryptAlt(AppUtils.transform("61cd77a282dd558e61c54e5b002aa375"), txt);

        Gson gson = new Gson();
        return gson.fromJson(raw, BeanZxMedia.class);
    }

    public static ArrayList<MediaMetadataCompat> buildMediaMetadata(String urlBase){

        BeanZxMedia zxMedia = fetchZxMedia(urlBase);
        ArrayList<MediaMetadataCompat> medias = new ArrayList<>();
        if (zxMedia == null || zxMedia.getList() == null)
            return medias;

        // Each item must have non-null video, keyword and title values. An item with an empty
        // video list is skipped, and only its first video is used.
        for(BeanZxMedia.ListBean item : zxMedia.getList()){
            List<String> video = item.getVideo();
            if(video.size()>0){
                // The media id is the decimal hashCode of the first video path, so items sharing
                // that path share an id.
                String id = String.valueOf(video.get(0).hashCode());
                String source = video.get(0);
                String album = item.getKeyword().trim();
                String image = item.getImage();
                String title = item.getTitle().trim();
                image = urlBase + image;
                // The image and video paths are relative and get the urlBase prefix. Readers must
                // fetch the playable URL through the custom "__SOURCE__" key.
                source = urlBase + source;

                MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,id)
                        .putString("__SOURCE__",source)
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE,album)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,image)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE,title)
                        .build();
                medias.add(mediaMetadataCompat);
            }
        }
        return medias;
    }

    public static Collection<String[]> buildMediaItems(String urlBase) {
        BeanZxMedia zxMedia = fetchZxMedia(urlBase);
        Collection<String[]> medias = new ArrayList<>();
        if (zxMedia == null || zxMedia.getList() == null)
            return medias;
        // id is declared outside the loop, but it is reassigned for every kept item.
        String id ="";
        for(BeanZxMedia.ListBean item : zxMedia.getList()){
            List<String> sources = item.getVideo();
            if(sources.size()>0){
                id = sources.get(0);
                // Only paths containing /_ytb/ are kept. For example, "/_ytb/abc.mp4" becomes
                // "abc.mp4" and then "abc". With several dots, only the text before the first dot
                // is kept.
                if(id.contains("/_ytb/")){
                    // the id is the file name without extension
                    String[] arr  = id.split("\\/");
                    id = arr[arr.length-1];
                    arr = id.split("\\.");
                    id = arr[0];
                }
                else {
                    continue;
                }

            }
            else {
                // an item without a video has no id of its own
                continue;
            }
            // Each entry is {id, title, "1", keyword}.
            String[] info = new String[]{id, item.getTitle(),"1", item.getKeyword()};

            medias.add(info);
        }
        return medias;
    }
}
