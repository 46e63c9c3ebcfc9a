/*
 * Opens szzdogate.db at version 1 and creates the ChannelSelection table; the column-name
 * constants are shared with ChannelSelection.toContentValues and ChannelSelectionDao so the same
 * names are used everywhere.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_CHANNEL_SELECTION = "ChannelSelection";

    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_RESOLUTION = "resolution";
    public static final String COLUMN_RATIO = "ratio";

    public ChannelDbHelper(Context ctx) {
        super(ctx, "szzdogate.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds "CREATE TABLE IF NOT EXISTS ChannelSelection(type INTEGER, channel VARCHAR,
        // resolution VARCHAR, ratio VARCHAR )", with no primary key, so duplicate rows are
        // allowed.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL_SELECTION
                + String.format("(%s INTEGER, %s VARCHAR, %s VARCHAR, %s VARCHAR )",
                COLUMN_TYPE,
                COLUMN_CHANNEL,
                COLUMN_RESOLUTION,
                COLUMN_RATIO
        ));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 clears every row, keeping the table; any other pair of
        // versions leaves the data as is.
        if (oldVersion == 1 && newVersion == 2) {
            sqLiteDatabase.delete(TABLE_CHANNEL_SELECTION, null, null);
        }
    }
}
