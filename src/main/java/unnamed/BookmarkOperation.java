/*
 * Pairs a Table value with a Record for BookmarkDbHelper's async add and delete; the constructor
 * accepts only BOOKMARK, and forBookmark supplies it.
 */
package unnamed;

import org.syvitix.szzdogate.Data.Record;

public class BookmarkOperation {

    public final BookmarkDbHelper.Table type;
    public final Record data;

    public BookmarkOperation(BookmarkDbHelper.Table type, Record data) {
        if (type != BookmarkDbHelper.Table.BOOKMARK) {
            throw new IllegalArgumentException("Wrong constructor for object type");
        }
        this.type = type;
        this.data = data;
    }

    public static BookmarkOperation forBookmark(Record data) {
        return new BookmarkOperation(BookmarkDbHelper.Table.BOOKMARK, data);
    }

    @Override
    public String toString() {
        // Shows only the record's pageId, so data must be non-null here.
        return "OperationData " + "type=[" + type + "],data=[" + data.pageId + "]";
    }

}
