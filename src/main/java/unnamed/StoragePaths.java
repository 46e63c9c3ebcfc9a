/*
 * Relative paths for folders and one file, placed under a folder named after the app_name string
 * resource. Each folder path ends with a separator, so a file name can be appended directly. The
 * values are built when the class first loads through MyApp.getAppContext(), so that context must
 * already be available at that point.
 */
package unnamed;

import java.io.File;

import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

public class StoragePaths {
    public static final String appFolder = MyApp.getAppContext().getString(R.string.app_name) +
            File.separator;
    public static final String pdfFolder = appFolder + "PDF文件" + File.separator;
    public static final String shareImageFolder = appFolder + "图片分享" + File.separator;
    public static final String smsFolder = appFolder + "短信" + File.separator;
    /**
     * Sits inside the shareImageFolder path.
     */
    public static final String qrCodeFolder = appFolder + "图片分享" + File.separator + "书签二维码" + File.separator;
    public static final String storageNodeFolder = appFolder + "储存节点" + File.separator;
    public static final String normalNodeFolder = appFolder + "常效节点" + File.separator;
    public static final String bookmarkFolder = appFolder + "书签目录" + File.separator;
    public static final String videoFolder = appFolder + "视频目录" + File.separator;
    /**
     * Uses a literal "/" instead of File.separator, which gives the same result on Android.
     */
    public static final String exceptionFolder = appFolder + "异常/";
    public static final String otherSharedFolder = appFolder + "其它分享资源/";
    /**
     * A file path rather than a folder, so it has no trailing separator.
     */
    public static final String smsInsertFile = appFolder + "短信插入内容.txt";//sms
    /**
     * Holds the same string as appFolder.
     */
    public static final String rootFolder = appFolder;
}
