/*
 * Holds one row of the ChannelSelection table in memory, with one field per column of
 * ChannelDbHelper.
 */
package unnamed;

import android.content.ContentValues;

public class ChannelSelection {

    // 类型
    private int type;

    // 通道
    private String channel;

    // 分辨率
    private String resolution;

    // 分辨率比例
    private String ratio;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    /**
     * Every field is written, so an update through ChannelSelectionDao overwrites all four
     * columns; a null string field is stored as SQL NULL.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ChannelDbHelper.COLUMN_TYPE, type);
        values.put(ChannelDbHelper.COLUMN_CHANNEL, channel);
        values.put(ChannelDbHelper.COLUMN_RESOLUTION, resolution);
        values.put(ChannelDbHelper.COLUMN_RATIO, ratio);
        return values;
    }
}
