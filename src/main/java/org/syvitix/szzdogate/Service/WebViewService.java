/*
 * Runs a service that keeps one hidden WebView, loads a channel or radio listing page in it, and
 * scrapes the page's entries with injected script. A client binds through LocalBinder and calls
 * loadChannelPage or loadRadioPage. When the page finishes loading, the injected script calls back
 * into ChannelJsInterface or RadioJsInterface. Those callbacks parse the joined string, publish
 * the lists in the public fields and static item lists, and clear the shared static webView.
 * pageUrl carries the requested address from the load call to the callback, where it becomes the
 * item prefix.
 */
package org.syvitix.szzdogate.Service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.syvitix.szzdogate.Data.StreamItem;
import org.syvitix.szzdogate.Data.ChannelItem;
import org.syvitix.szzdogate.Ui.Dialogs.QrcodeGridDialog;

import unnamed.AppUtils;
import unnamed.PlaybackQueue;

public class WebViewService extends Service{
    /**
     * Both lists are null from the start of a load until that page's callback fills them, so null
     * means no result yet.
     */
    public ArrayList<StreamItem> channels = null;
    public ArrayList<ChannelItem> radios = null;
    /**
     * Holds the address exactly as passed to the last load call, before the decoded suffix is
     * added. The callbacks read it when they run, so a load that starts before an earlier callback
     * arrives changes the prefix that callback uses.
     */
    private String pageUrl = "";
    boolean overrideUrlLoading = false;
    boolean radioOverrideUrlLoading = false;

    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public WebViewService getService() {
            // Return this instance so clients can call public methods
            return WebViewService.this;
        }
    }

    /**
     * Static and shared by the channel and radio paths. A non-null instance is reused as-is, so it
     * keeps the client and script interface of whichever method created it; a channel or radio
     * load drops one of the other kind (the radio one carries a tag). Each JS callback sets it to
     * null so that the next load builds a fresh one.
     */
    public static WebView webView;
    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // A TYPE_PHONE overlay that takes neither focus nor touches. The WRAP_CONTENT size is then
        // forced to zero, so the WebView has a window to run in without showing anything.
        WindowManager.LayoutParams layoutParamsType = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParamsType.gravity = Gravity.TOP | Gravity.START;
        layoutParamsType.x = 0;
        layoutParamsType.y = 0;
        layoutParamsType.width = 0;
        layoutParamsType.height = 0;
        // add the webview even though it is not shown; a second start finds it already added.
        if (getWebView().getParent() == null)
            windowManager.addView(getWebView(), layoutParamsType);

        // START_STICKY asks the system to recreate the service after it is killed. If no WebView
        // is cached, getWebView above builds a channel-configured one, so a service started before
        // any load gets the channel client.
        return Service.START_STICKY;
    }

    /**
     * Walks each '.live-channels li' element with jQuery and joins its data-src and data-channel
     * with '##', ending each entry with '####'. It then hands the string to getChannelDataFromWeb
     * through the jsFunctions bridge. The script relies on the page providing $.
     * evaluateJavascript needs KitKat, so older versions run the same script as a javascript: URL.
     */
    private void extractChannels(WebView view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("javascript:(function(){var channelListStr = '';$('.live-channels li').each(    function(){        channelListStr += $(this).attr('data-src') + '##' + $(this).attr('data-channel') + '####';    });jsFunctions.getChannelDataFromWeb(channelListStr);})()", null);
        } else {
            view.loadUrl("javascript:(function(){var channelListStr = '';$('.live-channels li').each(    function(){        channelListStr += $(this).attr('data-src') + '##' + $(this).attr('data-channel') + '####';    });jsFunctions.getChannelDataFromWeb(channelListStr);})()");
        }
    }

    /**
     * Returns the cached WebView, or builds a channel-configured one, and resets
     * overrideUrlLoading to false as a side effect.
     */
    public WebView getWebView(){
        return obtainWebView(false);
    }

    /**
     * Builds the shared WebView only when none is cached, with JavaScript enabled, the channel
     * bridge named jsFunctions, and a client that scrapes after each finished load. An existing
     * instance is returned unchanged, whatever its kind. The client keeps the clearIntercept of
     * the call that built it, so later calls change only the field.
     */
    public WebView obtainWebView(final boolean clearIntercept){
        overrideUrlLoading = clearIntercept;
        if(webView==null){
            webView = new WebView(WebViewService.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new ChannelJsInterface(WebViewService.this), "jsFunctions");

            webView.setWebViewClient(
                new WebViewClient(){
                    //定义网页开始加载的操作
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon){
                        super.onPageStarted(view, url, favicon);
                    }

                    //定义网页加载完成时的操作
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs after every finished load, so a page that finishes more than once
                        // reports more than once, and each report replaces the published channel
                        // list.
                        extractChannels(view);
                    }

                    //定义网页加载失败时的操作
                    @Override
                    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onReceivedHttpError(
                            WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                    }

                    //定义网页加载证书错误时的操作
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
                        // Any certificate error cancels the request instead of proceeding.
                        handler.cancel();
                    }

                    //定义网页载入资源的拦截操作
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // 返回false 网页会自动加载
                        QrcodeGridDialog.fetchedUrl = url;
                        if(clearIntercept){
                            return super.shouldOverrideUrlLoading(view, url);
                        }else{
                            return false;
                        }
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                    }

            });
        }
        return webView;
    }
    /**
     * Starts a channel scrape: it clears the old result, stores the bare address, adds a fixed
     * decoded suffix and loads the result in a channel-configured WebView. The list arrives later
     * through getChannelDataFromWeb; nothing here waits for it.
     */
    public void loadChannelPage(String url){
        channels = null;
        pageUrl = url;
        // A radio page's WebView would report to the radio interface: build a channel one.
        if (webView != null && webView.getTag() != null)
            webView = null;
        url += AppUtils.decode("d2d7c77e2c442ee7ee491f3bcf031e486b");
        obtainWebView(true).loadUrl(url);
    }

    public class ChannelJsInterface{
        private Context context;

        public ChannelJsInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void getChannelDataFromWeb(String jsonChannels){
            // Runs on the WebView's JavaScript bridge thread, not the main thread, so readers of
            // channels and StreamItem.items can see the new list at any moment after a load.
            channels = StreamItem.parseStreams(jsonChannels);
            StreamItem.urlPrefix = pageUrl;
            StreamItem.items = channels;
            // Dropping the shared reference makes the next load build a new WebView. The old view
            // stays in its window if onStartCommand added it there.
            webView = null;
        }
    }

    /**
     * Loads into whichever WebView is cached, so that view's client decides which bridge the page
     * reports to. With none cached, a channel-configured one is built.
     */
    public void loadUrl(String url){
        getWebView().loadUrl(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Like extractChannels, but keeps only anchors under '#content_list_mid ul li a' whose trimmed
     * inner HTML equals a fixed label. Each entry is the href, a single space and a fixed station
     * name, joined with '##' and ended with '####'. The string goes to getRadioDataFromWeb through
     * jsFunctionsForRadio.
     */
    private void extractRadios(WebView view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("javascript:(function(){var radiolListStr = '';$('#content_list_mid ul li a').each(    function(){        if('收听' == $(this).html().trim()){            radiolListStr += $(this).attr('href') + '##' + ' ' + '##' + '希望之声中国广播台' + '####';        }    });jsFunctionsForRadio.getRadioDataFromWeb(radiolListStr);})()", null);
        } else {
            view.loadUrl("javascript:(function(){var radiolListStr = '';$('#content_list_mid ul li a').each(    function(){        if('收听' == $(this).html().trim()){            radiolListStr += $(this).attr('href') + '##' + ' ' + '##' + '希望之声中国广播台' + '####';        }    });jsFunctionsForRadio.getRadioDataFromWeb(radiolListStr);})()");
        }
    }

    public class RadioJsInterface{
        private Context context;

        public RadioJsInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void getRadioDataFromWeb(String jsonChannels){
            // parseChannels puts the prefix before each address, so it is set first.
            ChannelItem.urlPrefix = pageUrl;
            radios = ChannelItem.parseChannels(jsonChannels);
            // Replaces the shared item list, as parseChannels replaces PlaybackQueue.entries, so a
            // page that reports twice or is loaded again lists each station once.
            ChannelItem.items.clear();
            ChannelItem.items.addAll(radios);
            webView = null;
        }
    }

    /**
     * Radio counterpart of obtainWebView: it builds the shared WebView only when none is cached,
     * registers the radio bridge, and tags the view so the load methods can tell its kind by
     * getTag(). Every call sets radioOverrideUrlLoading to true, and the radio client reads that
     * field at each navigation.
     */
    public WebView getRadioWebView(){
        radioOverrideUrlLoading = true;
        if(webView==null){
            webView = new WebView(WebViewService.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new RadioJsInterface(WebViewService.this), "jsFunctionsForRadio");
            webView.setTag("jsFunctionsForRadio");

            webView.setWebViewClient(
                    new WebViewClient(){
                        //定义网页开始加载的操作
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon){
                            super.onPageStarted(view, url, favicon);
                        }

                        //定义网页加载完成时的操作
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            extractRadios(view);
                        }

                        //定义网页加载失败时的操作
                        @Override
                        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                        }

                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                        }

                        //定义网页加载证书错误时的操作
                        @Override
                        public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
                            handler.cancel();
                        }

                        //定义网页载入资源的拦截操作
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // 返回false 网页会自动加载
                            if(radioOverrideUrlLoading){
                                return super.shouldOverrideUrlLoading(view, url);
                            }else{
                                return false;
                            }
                        }

                        @Override
                        public void onLoadResource(WebView view, String url) {
                        }

                    });
        }
        return webView;
    }
    /**
     * Starts a radio scrape: it clears the radio list and PlaybackQueue.queue before the new
     * callback refills them, then loads the bare address plus a decoded suffix in a radio-tagged
     * WebView.
     */
    public void loadRadioPage(String url){
        radios = null;
        PlaybackQueue.queue = null;
        pageUrl = url;
        // likewise a cached channel WebView would report to the channel interface
        if (webView != null && webView.getTag() == null)
            webView = null;
        url += AppUtils.decode("cf74f0dbd1a7b4777d1ad45b7000c03808");
        getRadioWebView().loadUrl(url);
    }
}
