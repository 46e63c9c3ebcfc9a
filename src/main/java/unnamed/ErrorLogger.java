/*
 * Writes an exception to the system log and appends it with a timestamp to a text file. Two
 * readiness flags decide whether the file is written through the document tree or as a plain file.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErrorLogger {

    /**
     * Logs the exception and appends its stack trace, dated, to 异常/error.txt under the save path
     * (through the document tree when that branch is active). Never throws.
     */
    public static void logError(Exception e) {
        if (e == null) {
            return;
        }
        Log.e("ErrorLogger", String.valueOf(e.getMessage()), e);
        try {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + Log.getStackTraceString(e);
            // The path is relative to the save location; the plain-file branch puts
            // SaveStorage.getSavePath in front of it.
            String res = StoragePaths.exceptionFolder + "error.txt";
            if (AppConstants.hasRuntimePermissions && StorageVolumes.ready) {
                // true asks for append, so entries build up in the file.
                DocumentFileStore.writeTextFile(res, text, true);
            } else {
                FileUtils.writeTextOrAppend(SaveStorage.getSavePath() + File.separator + res, text, true);
            }
        } catch (Exception ignored) {
            // logging must not fail the caller
        }
    }
}
