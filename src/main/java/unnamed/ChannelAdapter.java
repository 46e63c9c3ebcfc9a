/*
 * Lists StreamItem channels by title in an ArrayAdapter, reusing a row view when one is passed in.
 * Tapping a row opens PlayerWebVideoActivity with the channel's title and URL plus the adapter's
 * path as extras; if the URL is missing or has four or fewer characters, it shows a toast instead.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.syvitix.szzdogate.Activity.PlayerWebVideoActivity;
import org.syvitix.szzdogate.Data.StreamItem;
import org.syvitix.szzdogate.R;

public class ChannelAdapter extends ArrayAdapter<StreamItem> {
    private final String tag = "ChannelAdapter";
    private LayoutInflater inflater;
    private Context context;
    private List<StreamItem> channels;
    private int layoutResId;
    private String path;

    public ChannelAdapter(Context context, int resource, List<StreamItem> channels, String path) {
        super(context, resource, channels);
        this.context = context;
        this.layoutResId = resource;
        this.channels = channels;
        this.layoutResId = resource;
        this.path = path;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StreamItem channel = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        // A new listener is set on every getView call, so a recycled view always acts on the
        // channel at its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamItem item = channels.get(position);
                // A URL of length 4 or less, such as an empty string, is treated as unavailable.
                if (item.url!=null && item.url.length()>4)
                    startPlayer(item.title, item.url);
                else
                    DialogHelper.showToast("读取直播频道失败，请稍候再试。");
            }
        });
        TextView textView = convertView.findViewById(R.id.channelTitle);
        textView.setText(channel.title);

        return convertView;
    }

    private void startPlayer(String title, String videoUrl) {
        // The extras are keyed VideoName, VideoUrl and path, and the receiving activity must read
        // these same keys.
        Intent intent = new Intent(context, PlayerWebVideoActivity.class);
        intent.putExtra("VideoName", title);
        intent.putExtra("VideoUrl", videoUrl);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }
}
