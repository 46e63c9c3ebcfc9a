/*
 * Keeps bookmark records in a SQLite table named bookmark inside utilities.db at schema version 1,
 * which onCreate builds the first time the database is opened. addAsync and deleteAsync each start
 * a new thread and dispatch on the operation's Table value to insertBookmark or deleteBookmark;
 * every other method runs on the caller's thread. getAllBookmarks rebuilds Record objects from the
 * rows, highest _id first. getTableName turns the Table constant into the SQL table name used by
 * insert, update and query.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.syvitix.szzdogate.Data.Record;

public class BookmarkDbHelper extends SQLiteOpenHelper {

    private final String tag = "DbHandler";
    /**
     * date_created holds milliseconds since the epoch: insertBookmark writes Date.getTime() and
     * getAllBookmarks wraps the long in a new Date.
     */
    private String createTableSql = "CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT,page_id TEXT,title TEXT,category INTEGER,description TEXT,date_created INTEGER);";
    private Context context = null;

    /**
     * Only the file name and version are fixed here; the file itself is created on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public BookmarkDbHelper(Context context) {
        super(context, "utilities.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement harmless if the table is already there.
        db.execSQL(this.createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * BOOKMARK is the only constant; the async dispatch and getTableName both switch on it.
     */
    public enum Table {
        BOOKMARK
    }

    public void addAsync(BookmarkOperation operation) {

        // The row id returned by insertBookmark is not passed back, so the caller learns nothing
        // of success; the default branch throws on the worker thread, not in the caller.
        new Thread(() -> {
            switch (operation.type) {
                case BOOKMARK:
                    insertBookmark(operation.type, operation.data);
                    break;

                default:
                    throw new IllegalStateException("Unidentified operation!");
            }
        }).start();
    }

    public void deleteAsync(BookmarkOperation operation) {

        // Only the record's id is used; the other Record fields play no part in the delete.
        new Thread(() -> {
            switch (operation.type) {
                case BOOKMARK:
                    deleteBookmark(operation.data.id);
                    break;

                default:
                    throw new IllegalStateException("Unidentified operation!");
            }
        }).start();
    }

    // region 公开方法

    /**
     * 添加书签
     *
     * @param table  {@code Table} 对象
     * @param record {@code Record} 对象
     * @return 插入行位置，失败返回 -1
     */
    public long insertBookmark(Table table, Record record) {
        // In addAsync this call runs on the worker thread, so opening or creating the database
        // happens there too.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        // The record's own id is written to _id, so a duplicate id makes insert return -1. The
        // columns page_id, title and category take pageId, title and category, matching the constructor
        // order in getAllBookmarks.
        contentValues.put("_id", record.id);
        contentValues.put("page_id", record.pageId);
        contentValues.put("title", record.title);
        contentValues.put("category", record.category);
        contentValues.put("description", record.description);
        contentValues.put("date_created", record.createdAt.getTime());

        // The table argument picks the table through getTableName; insert returns the new row id,
        // or -1 on failure.
        return db.insert(this.getTableName(table), null, contentValues);
    }

    /**
     * 删除书签
     *
     * @param id 书签 ID
     * @return 删除的行数
     */
    public int deleteBookmark(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is passed as a bound argument; the result is 0 when no row has that _id.
        return db.delete("bookmark", "_id = ?", new String[]{id.toString()});
    }

    /**
     * 删除书签。
     *
     * @param ids 所有需要删除的 ID。
     * @return {@code true} 表示删除成功；{@code false} 表示删除失败。
     */
    public boolean deleteBookmarks(int[] ids) {
        boolean ret = true;

        SQLiteDatabase db = this.getWritableDatabase();
        // For ids {3, 7}, Arrays.toString gives "[3, 7]", the brackets become parentheses, and the
        // statement is "delete from bookmark where _id in (3, 7)".
        String sql = String.format("delete from %s where %s in %s", "bookmark", "_id", Arrays.toString(ids).replace("[", "(").replace("]", ")"));
        try {
            // execSQL reports no row count, so true means only that the statement ran without an
            // exception, not that any row was removed.
            db.execSQL(sql);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * 更新书签标题
     *
     * @param id    书签 ID
     * @param title 新标题
     * @return 是否更新成功
     */
    public boolean updateBookmarkTitle(Integer id, String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues c = new ContentValues();

        c.put("title", title);

        // True only when at least one row with that _id was changed.
        return db.update(
                this.getTableName(BookmarkDbHelper.Table.BOOKMARK),
                c,
                "_id=?",
                new String[]{id.toString()}
        ) > 0;
    }

    /**
     * 取得所有书签
     *
     * @return 包含所有书签的 {@code ArrayList} 对象
     */
    public ArrayList<Record> getAllBookmarks() {
        // No selection, so every row is read; "_id desc" puts the highest id first.
        Cursor cursor = this.getReadableDatabase().query(
                this.getTableName(BookmarkDbHelper.Table.BOOKMARK),
                null,
                null,
                null,
                null,
                null,
                "_id desc"
        );

        boolean hasData = cursor.moveToFirst();
        ArrayList<Record> bookmarks = new ArrayList<>();
        while (hasData) {
            // Columns are looked up by name and passed in the order id, page_id, title, category,
            // description, date.
            bookmarks.add(new Record(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("page_id")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getInt(cursor.getColumnIndex("category")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    new Date(cursor.getLong(cursor.getColumnIndex("date_created")))
            ));
            hasData = cursor.moveToNext();
        }
        cursor.close();

        return bookmarks;
    }

    // endregion 公开方法

    // region 私有方法

    /**
     * 取得数据表名称
     *
     * @param table {@code Table} 对象
     * @return 数据表名称字符串
     */
    private String getTableName(Table table) {
        // With BOOKMARK as the only constant, the null branch is never reached.
        switch (table) {
            case BOOKMARK:
                return "bookmark";

            default:
                return null;
        }
    }

    // endregion 私有方法

}
