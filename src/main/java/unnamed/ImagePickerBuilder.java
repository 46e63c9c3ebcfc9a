/*
 * Gathers picker options on one ExFilePicker and launches it. At start it turns either the mode or
 * the two visibility flags into one choice type. Most setters pass straight to the picker, so they
 * can be called in any order before start; mode and the flags are read only in start.
 */
package unnamed;

import android.app.Activity;

import ru.bartwell.exfilepicker.ExFilePicker;

/**
 * Builds and starts ExFilePicker 2.1's picker. WebActivity and ExportActivity call it under two
 * sets of names; both map to the same ExFilePicker settings. The picker hands its choice back as
 * an ExFilePickerResult to onActivityResult under the given request code.
 */
public class ImagePickerBuilder {
    public enum PickerMode { FILES, DIRECTORIES }

    private final ExFilePicker picker = new ExFilePicker();
    private PickerMode mode;
    private boolean showFiles = true;
    private boolean showFolders = true;

    /**
     * Inverted: allowing several items means not limiting the choice to one.
     */
    public void setAllowMultiple(boolean allow) { picker.setCanChooseOnlyOneItem(!allow); }

    public void setMultiSelect(boolean allow) { setAllowMultiple(allow); }

    public void setExtensions(String... extensions) { picker.setShowOnlyExtensions(extensions); }

    /** ExFilePicker always lists hidden entries, which is what the callers ask for. */
    public void setShowHidden(boolean show) { }

    /** ExFilePicker has no system-file filter: it lists the folder as it is. */
    public void setShowSystemFiles(boolean show) { }

    /** Without folders only files can be chosen (folders still open for browsing). */
    public void setShowFolders(boolean show) { showFolders = show; }

    /** Without files only folders can be chosen. */
    public void setShowFiles(boolean show) { showFiles = show; }

    public void setRootPath(String path) { picker.setStartDirectory(path); }

    public void setStartPath(String path) { setRootPath(path); }

    public void setCreateDirEnabled(boolean enabled) { picker.setNewFolderButtonDisabled(!enabled); }

    public void setAllowCreateFolder(boolean enabled) { setCreateDirEnabled(enabled); }

    public void setMode(PickerMode mode) { this.mode = mode; }

    public void setPickerMode(PickerMode mode) { setMode(mode); }

    public void start(Activity activity, int requestCode) {
        ExFilePicker.ChoiceType type = ExFilePicker.ChoiceType.ALL;
        // An explicit mode wins over the flags. With no mode, hidden folders give files only, and
        // otherwise hidden files give folders only. When both are hidden, files win because that
        // test comes first. In every other case anything can be chosen.
        if (mode == PickerMode.FILES || (mode == null && !showFolders))
            type = ExFilePicker.ChoiceType.FILES;
        else if (mode == PickerMode.DIRECTORIES || (mode == null && !showFiles))
            type = ExFilePicker.ChoiceType.DIRECTORIES;
        picker.setChoiceType(type);
        picker.start(activity, requestCode);
    }

    public void launch(Activity activity, int requestCode) { start(activity, requestCode); }
}
