/*
 * Sets up the storage layout through SaveStorage before the SMS insert lines are loaded. The names
 * come from StoragePaths and are fixed in the static block. loadConfig checks them in order,
 * required first, then optional, and stops at the first failure. Only after every name succeeds
 * does it read the lines.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class StorageConfig {
    public static String basePath;
    public static List<String> loadedEntries = new ArrayList<>();
    /**
     * Both arrays copy the StoragePaths values once, when this class is initialised; later changes
     * to those fields are not seen here.
     */
    static final String[] requiredNames;
    static final String[] optionalNames;

    static {
        requiredNames = new String[]{StoragePaths.pdfFolder, StoragePaths.shareImageFolder, StoragePaths.exceptionFolder, StoragePaths.smsFolder, StoragePaths.otherSharedFolder};
        optionalNames = new String[]{StoragePaths.smsInsertFile};
    }

    /**
     * Any directory that can't be created returns false and leaves loadedEntries unchanged;
     * otherwise loadedEntries is replaced with the lines of smsInsertFile.
     */
    public static boolean loadConfig() {
        if (!StorageConfig.checkRequiredResources()) {
            return false;
        }
        loadedEntries = SaveStorage.readLines(StoragePaths.smsInsertFile, 2);
        return true;
    }

    private static boolean checkRequiredResources() {
        int i;
        for (i = 0; i < requiredNames.length; ++i) {
            if (SaveStorage.createDirectory(requiredNames[i])) continue;
            return false;
        }
        // These names also go through createDirectory, and a failure here fails the check just as
        // it does for requiredNames.
        for (i = 0; i < optionalNames.length; ++i) {
            if (SaveStorage.createDirectory(optionalNames[i])) continue;
            return false;
        }
        return true;
    }
}
