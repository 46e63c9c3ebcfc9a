/*
 * Callback contract from the bookmark list to its screen: it reports a tapped bookmark, and the
 * selection mode together with how many bookmarks are selected.
 */
package bookmarkhost;

import org.syvitix.szzdogate.Data.Record;

/** The screen that hosts a BookmarkAdapter: told about taps and about selection changes. */
public interface SelectionModeHost {
    void onBookmarkSelected(Record bookmark);

    void onEditStateChanged(boolean mode, int count);
}
