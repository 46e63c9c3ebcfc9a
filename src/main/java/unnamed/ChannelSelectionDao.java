/*
 * Reads, inserts and updates ChannelSelection rows through one writable database handle opened
 * when the DAO is built, using the column names from ChannelDbHelper and the values from
 * ChannelSelection.toContentValues.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.syvitix.szzdogate.MyApp;

public class ChannelSelectionDao {

    /**
     * Opened with the application context at construction and kept for the object's whole life.
     */
    private final SQLiteDatabase database = new ChannelDbHelper(MyApp.getAppContext()).getWritableDatabase();

    public List<ChannelSelection> getChannelSelections(int type) {
        // type is an int, so the concatenated text is just digits, for example "... WHERE type=3".
        Cursor cursor = database.rawQuery("SELECT * FROM " + ChannelDbHelper.TABLE_CHANNEL_SELECTION
                + " WHERE " + ChannelDbHelper.COLUMN_TYPE + "=" + String.valueOf(type), null);
        List<ChannelSelection> output = new ArrayList<>();

        try {
            // Starting at the last row and stepping back fills the list in reverse of the cursor's
            // order; with no rows the empty list is returned and finally still closes the cursor.
            if (!cursor.moveToLast()) {
                return output;
            }
            do {
                ChannelSelection selection = new ChannelSelection();

                selection.setType(cursor.getInt(cursor.getColumnIndex(ChannelDbHelper.COLUMN_TYPE)));
                selection.setChannel(cursor.getString(cursor.getColumnIndex(ChannelDbHelper.COLUMN_CHANNEL)));
                selection.setResolution(cursor.getString(cursor.getColumnIndex(ChannelDbHelper.COLUMN_RESOLUTION)));
                selection.setRatio(cursor.getString(cursor.getColumnIndex(ChannelDbHelper.COLUMN_RATIO)));

                output.add(selection);
            } while (cursor.moveToPrevious());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return output;
    }

    public ChannelSelection addChannelSelection(int type, String channel, String resolution, String ratio) {
        // A null or empty channel or resolution returns null without touching the database; ratio
        // may be empty.
        if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(resolution)) {
            return null;
        }

        ChannelSelection selection = new ChannelSelection();
        selection.setType(type);
        selection.setChannel(channel);
        selection.setResolution(resolution);
        selection.setRatio(ratio);

        // On success the same object passed to insert is returned; on -1 the caller gets null.
        boolean success = database.insert(ChannelDbHelper.TABLE_CHANNEL_SELECTION, null, selection.toContentValues()) != -1;
        return success ? selection : null;
    }

    public boolean updateChannelSelection(ChannelSelection selection) {
        if (selection == null) {
            return false;
        }

        // Rows are matched on type and channel; every matching row gets all four columns, and
        // false is returned when none match, with nothing inserted.
        return database.update(ChannelDbHelper.TABLE_CHANNEL_SELECTION,
                selection.toContentValues(),
                ChannelDbHelper.COLUMN_TYPE + "=? AND " + ChannelDbHelper.COLUMN_CHANNEL + "=?",
                new String[]{String.valueOf(selection.getType()), selection.getChannel()}) > 0;
    }
}
