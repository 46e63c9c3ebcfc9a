package unnamed;

import android.os.Environment;

import java.io.File;

public class DownloadHelper {


    //开始下载
    public static void startDownload(String url, String fileName, DownloadListener2 downloadListener) {
        // Downloads go to the shared public Downloads directory, given with a trailing separator.
        com.liulishuo.okdownload.c.a builder = new com.liulishuo.okdownload.c.a(url,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator));
        builder.ʻ(fileName);
        builder.ʻ(false);
        builder.ʻ().ʻ(downloadListener);
    }
}
