/*
 * Queues an asynchronous download into the public Downloads directory under the given file name,
 * with progress and completion reported to the supplied listener; disk space is not preallocated.
 */
package unnamed;

import android.os.Environment;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.listener.DownloadListener2;

import java.io.File;

public class DownloadHelper {


    //开始下载
    public static void startDownload(String url, String fileName, DownloadListener2 downloadListener) {
        DownloadTask.Builder builder = new DownloadTask.Builder(url,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator));
        builder.setFilename(fileName);
        builder.setPreAllocateLength(false);
        builder.build().enqueue(downloadListener);
    }
}
