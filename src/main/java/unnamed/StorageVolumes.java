/*
 * Finds the primary shared storage and the first removable volume, then records the removable
 * volume's root and mount state in static fields that other code reads later. These fields mean
 * nothing until init has run, and each call of init overwrites all four.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The storage the app sees, set by init at the start. internalPath is the primary shared storage
 * (the fallback save root); removablePath the root of a removable card; removableState 0 none,
 * 1 present but not mounted, 2 usable; ready whether the removable card, reached through a picked
 * document tree, is the save branch.
 */
public class StorageVolumes {
    public static boolean ready;
    public static String removablePath = "";
    public static String internalPath = "";
    public static int removableState;

    public static void init(Context context) {
        internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        removablePath = "";
        removableState = 0;
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 of getExternalFilesDirs is the primary storage's app folder, so the scan starts
        // at 1. An entry can be null when its volume is unavailable, so the null check is needed.
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || !Environment.isExternalStorageRemovable(dir)) continue;
            // ".../<volume>/Android/data/<package>/files" -> ".../<volume>"
            String path = dir.getAbsolutePath();
            // Example: "/storage/X/Android/data/p/files" is cut to "/storage/X". When the marker
            // is missing, cut is -1 and the whole path is kept.
            int cut = path.indexOf(File.separator + "Android" + File.separator);
            removablePath = cut > 0 ? path.substring(0, cut) : path;
            removableState = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)) ? 2 : 1;
            // Only the first removable volume found is used.
            break;
        }
        // Because ready is recomputed on every init, a card that is no longer mounted clears it.
        ready = removableState == 2;
    }
}
