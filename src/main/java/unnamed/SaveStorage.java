/*
 * Maps relative resource names onto the current save directory and sends each file operation to
 * one of two backends. getSavePath picks the directory from the user setting, removable storage or
 * internal storage, and resolvePath joins it with a relative name. The write helpers use
 * DocumentFileStore with the relative name when runtime permissions and a ready removable volume
 * are both present, and use FileUtils with the full path otherwise. The read and existence helpers
 * always use FileUtils. saveScreenshot and exportToDownloads chain these steps and report the
 * first step that fails as a numbered CommandResult code.
 */
package unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.syvitix.szzdogate.Bean.CommandResult;
import org.syvitix.szzdogate.MyApp;

/**
 * 外部存储文件操作。具备条件时通过 {@code DocumentFileStore} 操作文件，否则通过 {@code FileUtils} 操作保存目录下的文件。
 */
public class SaveStorage {

    /**
     * 取得保存文件目录。
     *
     * @return 保存文件目录。
     */
    public static String getSavePath() {
        // A non-blank user-chosen save path wins only on API 23 and later. Below that the setting
        // is ignored even when it is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StringUtils.isEmpty(AppSettings.savePath)) {
            // The setting is returned exactly as stored; when it is set on API 23 or later,
            // StorageVolumes is not consulted at all.
            return AppSettings.savePath;
        }

        // With no usable setting, removable storage is used when StorageVolumes reports it ready,
        // otherwise internal storage.
        if (StorageVolumes.ready) {
            // StorageVolumes.ready is the same flag that switches the write helpers to
            // DocumentFileStore.
            return StorageVolumes.removablePath;
        } else {
            // Whatever StorageVolumes.internalPath holds is returned, blank included; hasSaveFile
            // guards against a blank result.
            return StorageVolumes.internalPath;
        }
    }

    /**
     * 可移动存储目录下是否有该文件。
     *
     * @return {@code true} 表示有该文件；{@code false} 表示没有该文件。
     */
    public static boolean hasRemovableSaveFile() {
        // Only removableState 2 counts. Any other state answers false without touching the file
        // system.
        if (StorageVolumes.removableState != 2) {
            return false;
        }
        // The same decoded file name is checked by hasSaveFile and read by listSavedFiles, so the
        // three places must stay in step.
        return FileUtils.isFile(StorageVolumes.removablePath + File.separator + AppUtils.decode("4fa6703fc1f582496c388ed2d512f709810c770369aeb69b48b92dee0272b386"));
    }

    /**
     * 保存目录下是否有该文件。
     *
     * @return {@code true} 表示有该文件；{@code false} 表示没有该文件。
     */
    public static boolean hasSaveFile() {
        // getSavePath is computed again on each call, so a change of setting or volume shows up on
        // the next check.
        String savePath = getSavePath();
        // A blank save path answers false instead of probing a path that starts with the bare
        // separator.
        if (StringUtils.isBlank(savePath)) {
            return false;
        }
        return FileUtils.isFile(savePath + File.separator + AppUtils.decode("4fa6703fc1f582496c388ed2d512f709810c770369aeb69b48b92dee0272b386"));
    }

    /**
     * 是否有任何保存文件。
     *
     * @return {@code true} 表示有任何保存文件；{@code false} 表示没有任何保存文件。
     */
    public static boolean hasAnySaveFile() {
        // Removable storage is checked first. When getSavePath itself returns the removable path,
        // the same file is checked twice.
        return hasRemovableSaveFile() || hasSaveFile();
    }

    /**
     * 读取保存目录下该文件的列表。
     *
     * @return 列表；没有该文件时返回 {@code null}。
     */
    public static List<String> listSavedFiles() {
        // Returns null, not an empty list, when the file is absent, so callers must check for
        // null.
        if (hasSaveFile()) {
            // The save path is computed again here, and 2 is passed unchanged to
            // FileUtils.readLinesByPattern as the list type.
            return FileUtils.readLinesByPattern(getSavePath() + File.separator + AppUtils.decode("4fa6703fc1f582496c388ed2d512f709810c770369aeb69b48b92dee0272b386"), 2);
        }

        return null;
    }

    /**
     * 取得资源文件完整路径。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return 资源文件完整路径。
     */
    private static String resolvePath(String res) {
        // res must be relative. A leading '/' would put a doubled separator in the result.
        return getSavePath() + File.separator + res;
    }

    /**
     * 简化为相对路径。
     *
     * @param fullRes 资源文件完整路径
     * @return 相对路径
     */
    public static String getRelativePath(String fullRes) {
        String saveDir = getSavePath();
        // Example: saveDir "/sdcard/x" and fullRes "/sdcard/x/a/b.txt" give "a/b.txt", because the
        // +1 skips the separator. A fullRes exactly equal to saveDir makes substring throw
        // StringIndexOutOfBoundsException.
        if (fullRes.startsWith(saveDir)) {
            return fullRes.substring(saveDir.length() + 1);
        } else {
            // A path outside the save directory, or one that is already relative, comes back
            // unchanged.
            return fullRes;
        }
    }

    /**
     * 测试文件是否存在。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示存在。
     */
    public static boolean fileExists(String res) {
        if (AppConstants.hasRuntimePermissions) {
        }

        // Existence is checked through FileUtils on the full path, whichever backend wrote the
        // file.
        return FileUtils.isFile(resolvePath(res));
    }

    /**
     * 测试目录是否存在。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示存在。
     */
    public static boolean isDirectory(String res) {
        if (AppConstants.hasRuntimePermissions) {

        }

        // Same rule as fileExists: always FileUtils on the full path.
        return FileUtils.isDirectory(resolvePath(res));
    }

    /**
     * 准备资源路径。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示成功。
     */
    public static boolean ensurePath(String res) {
        // Routes exactly like createDirectory, so both names reach the same backend call.
        return AppConstants.hasRuntimePermissions && StorageVolumes.ready ? DocumentFileStore.ensurePath(res) : FileUtils.ensureFileExists(SaveStorage.resolvePath(res));
    }

    /**
     * 创建目录。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示成功。
     */
    public static boolean createDirectory(String res) {
        // Every write helper uses DocumentFileStore only when hasRuntimePermissions and
        // StorageVolumes.ready both hold. That branch takes res as given, while the FileUtils
        // branch takes the full path from resolvePath.
        if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
            // Here ensurePath under DocumentFileStore and ensureFileExists under FileUtils both
            // serve as directory creation.
            return DocumentFileStore.ensurePath(res);
        } else {
            return FileUtils.ensureFileExists(resolvePath(res));
        }
    }

    /**
     * 创建文件。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示成功。
     */
    public static boolean createFile(String res) {
        if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
            // Under DocumentFileStore the answer comes from canWriteFile on the relative name.
            return DocumentFileStore.canWriteFile(res);
        } else {
            return FileUtils.createFile(resolvePath(res));
        }
    }

    /**
     * 删除文件。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示成功。
     */
    public static boolean deleteFile(String res) {
        if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
            // Deletion is routed by the same test, so while the test holds, a file is deleted
            // through the backend that wrote it.
            return DocumentFileStore.deleteFileAt(res);
        } else {
            return FileUtils.deleteFile(SaveStorage.resolvePath(res));
        }
    }

    /**
     * 清空目录。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return {@code true} 表示成功。
     */
    public static boolean clearDirectory(String res) {
        if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
            // Clearing follows the same routing; the FileUtils branch gets the full directory
            // path.
            return DocumentFileStore.clearDirectory(res);
        } else {
            return FileUtils.clearDirectory(resolvePath(res));
        }
    }

    /**
     * 读取文件。
     *
     * @param res 资源路径，不以 '/' 开头。
     * @return 文件文本内容。
     */
    public static String readText(String res) {
        if (AppConstants.hasRuntimePermissions) {

        }

        // Reads always go through FileUtils on the full path; readLines and listFileNames below
        // follow the same rule and pass type through unchanged.
        return FileUtils.readText(resolvePath(res));
    }

    /**
     * 列出目录文件。
     *
     * @param res  资源路径，不以 '/' 开头。
     * @param type 列表类型。
     * @return 目录文件列表。
     */
    public static List<String> readLines(String res, int type) {
        if (AppConstants.hasRuntimePermissions) {

        }

        return FileUtils.readLinesByPattern(resolvePath(res), type);
    }

    /**
     * 列出文件名。
     *
     * @param res  目录资源路径，不以 '/' 开头。
     * @param type 列表类型。
     * @return 目录下文件名列表。
     */
    public static List<String> listFileNames(String res, int type) {
        if (AppConstants.hasRuntimePermissions) {

        }

        return FileUtils.listFileNames(resolvePath(res), type);
    }

    /**
     * 保存文件。
     *
     * @param res  资源路径，不以 '/' 开头。
     * @param text 写入的内容。
     * @return {@code true} 表示成功。
     */
    public static boolean writeText(String res, String text) {
        if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
            // An existing file is overwritten.
            return DocumentFileStore.overwriteTextFile(res, text);
        } else {
            return FileUtils.writeText(resolvePath(res), text);
        }
    }

    /**
     * 移动文件。
     *
     * @param src  源文件路径，不以 '/' 开头。
     * @param dest 目标文件路径，不以 '/' 开头。
     * @return {@code true} 表示成功。
     */
    public static boolean moveFile(String src, String dest) {
        boolean ret;

        if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
            // Both names go to DocumentFileStore as relative names, while the FileUtils branch
            // below resolves each one to a full path.
            ret = DocumentFileStore.renameFile(src, dest);
        } else {
            ret = FileUtils.moveFile(SaveStorage.resolvePath(src), SaveStorage.resolvePath(dest));
        }

        // After a reported success, a source still lying beside the destination is deleted so only
        // one copy remains. The delete's own result does not change ret.
        if (ret) {
            // Both existence checks use FileUtils full paths, while the delete goes through the
            // same backend test as the move.
            if (fileExists(src) && fileExists(dest)) {
                deleteFile(src);
            }
        }

        return ret;
    }

    /**
     * 保存截图文件。
     *
     * @param baseName 初始保存名称
     * @param fileNameIdx 副序号
     * @param bitmap Bitmap 对象
     * @return 执行结果：code为0表示成功，为非0表示失败。
     */
    public static CommandResult saveScreenshot(String baseName, String fileNameIdx, final Bitmap bitmap) {
        // bitmap 是否为空
        if (bitmap == null) {
            // Result codes: 0 success, 1 null bitmap, 2 folder step, 3 file creation, 4 file
            // lookup, 5 stream opening, 6 I/O error.
            return new CommandResult(1, "", "bitmap=null");
        }

        // 根据 baseName 建立文件夹
        String dirSaved = StoragePaths.shareImageFolder + baseName + File.separator;
        // dirSaved is StoragePaths.shareImageFolder followed directly by baseName and a separator;
        // ensurePath prepares it under the active backend.
        if (!SaveStorage.ensurePath(dirSaved)) {
            return new CommandResult(2, "", "创建文件夹：" + dirSaved + "失败。");
        }

        // 保存文件名，如 fileNameIdx = 1，则保存文件名为 1.jpg
        String fileName = dirSaved + fileNameIdx + ".jpg";
        Log.d("DFile", "index -> " + fileNameIdx);
        Log.d("DFile", "fileSaved -> " + fileName);

        // 首先尝试新建文件，如果失败，则返回
        if (!SaveStorage.createFile(fileName)) {
            // The file is created before writing because the DocumentFileStore branch below only
            // looks it up, and it fails with 4 when the file is absent.
            return new CommandResult(3, "", "创建文件：" + fileName + "失败。");
        }

        // 保存文件
        try {
            // dos stays null until a backend branch sets it; every early return in between leaves
            // no stream open.
            DataOutputStream dos = null;
            // Same backend test as createFile, so the stream is opened through the backend that
            // created the file.
            if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
                // DocumentFileStore.resolvePath, not this class's resolvePath, looks up the
                // relative name.
                DocumentFile df = DocumentFileStore.resolvePath(fileName);

                // The resolved entry must exist and be a regular file. A directory at that name
                // also gives code 4.
                if (df == null || !df.exists() || !df.isFile()) {
                    return new CommandResult(4, "", "查找文件：" + fileName + "失败。");
                }

                Uri uri = df.getUri();
                ContentResolver cr = MyApp.getAppContext().getContentResolver();
                OutputStream os = cr.openOutputStream(uri, "w");

                if (os == null) {
                    return new CommandResult(5, "", "获取文件流：" + fileName + "失败。");
                }

                // This branch has no buffering layer; the FileUtils branch adds a
                // BufferedOutputStream.
                dos = new DataOutputStream(os);
            } else {
                // fileName is relative, so the full path is the save path plus fileName, the same
                // path resolvePath would build.
                FileOutputStream fos = new FileOutputStream(SaveStorage.getSavePath() + File.separator + fileName);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);
            }

            // Quality 100 is the top of the 0 to 100 JPEG scale; closing dos flushes the bytes and
            // closes the underlying stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, dos);
            dos.close();
        } catch (IOException e) {
            // The file created above is left in place when writing fails.
            return new CommandResult(6, "", "文件IO错误：" + e.getMessage() + "。");
        }

        // The message joins getSavePath and the relative fileName for either backend.
        return new CommandResult(0, "成功保存截图到：" + getSavePath() + File.separator + fileName + "！", "");
    }

    /**
     * 导出到下载目录。
     *
     * @param fileName 导出文件名。
     * @return 执行结果：code为0表示成功，为非0表示失败。
     */
    public static CommandResult exportToDownloads(String fileName) {
        // A blank name is rejected before any file is touched.
        if (StringUtils.isBlank(fileName)) {
            return new CommandResult(1, "", "文件名为空。");
        }

        // 源文件名
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The source is read from the public Downloads directory. The copy goes to
        // otherSharedFolder under the save path.
        String srcFn = downloadDir.getAbsolutePath() + File.separator + fileName;

        // 目标文件名
        String destFn = StoragePaths.otherSharedFolder + fileName;

        // 新建目标文件
        if (!SaveStorage.ensurePath(destFn)) {
            // ensurePath is given the target file's own path here, not only its folder.
            return new CommandResult(2, "", "创建文件：" + destFn + "失败。");
        }

        // 保存文件
        FileInputStream fis = null;
        DataOutputStream dos = null;
        // A missing or unreadable source makes the FileInputStream constructor throw
        // FileNotFoundException, an IOException, so that case ends as code 5.
        try {
            // fis is opened before the backend is chosen. The early returns 3 and 4 still pass
            // through finally, which closes it.
            fis = new FileInputStream(srcFn);

            if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
                // Looks up the entry that ensurePath prepared above.
                DocumentFile df = DocumentFileStore.resolvePath(destFn);

                // Codes are numbered per method: here 3 is the lookup and 4 the stream, where
                // saveScreenshot uses 4 and 5.
                if (df == null || !df.exists() || !df.isFile()) {
                    return new CommandResult(3, "", "查找文件：" + destFn + "失败。");
                }

                Uri uri = df.getUri();
                ContentResolver cr = MyApp.getAppContext().getContentResolver();
                OutputStream os = cr.openOutputStream(uri, "w");

                if (os == null) {
                    return new CommandResult(4, "", "获取文件流：" + destFn + "失败。");
                }

                dos = new DataOutputStream(os);
            } else {
                // The destination is relative to the save path, so this full path is the one
                // resolvePath(destFn) would build.
                FileOutputStream fos = new FileOutputStream(SaveStorage.getSavePath() + File.separator + destFn);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);
            }

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] tmp = new byte[1024];
            int count;
            while ((count = fis.read(tmp)) != -1) {
                dos.write(tmp, 0, count);
            }

            fis.close();
            // Nulling fis after closing it keeps finally from closing it a second time.
            fis = null;

            // dos is not set to null, so finally calls close on it again; any IOException from
            // that is swallowed.
            dos.close();
        } catch (IOException ex) {
            // Both read and write failures land here with the exception message.
            return new CommandResult(5, "", "文件IO错误：" + ex.getMessage() + "。");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException ex) {
                // ignore it
            }
        }

        // The message names the target folder, not the copied file.
        return new CommandResult(0, "保存路径：" + getSavePath() + File.separator + StoragePaths.otherSharedFolder + "。", "");
    }

}
