/*
 * Binds a list of NewsCache entries into rows of the given layout, each showing the news title and
 * the single category label passed to the constructor. A tap is forwarded to the context when it
 * implements OnNewsClickListener. When the entry has no title or a URL of at most four characters,
 * a toast saying the latest news could not be read is shown instead.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.syvitix.szzdogate.Data.NewsCache;
import org.syvitix.szzdogate.R;

public class NewsListAdapter extends ArrayAdapter<NewsCache> {

    private final String tag = "NewsAdapter";
    // 每行的布局资源id
    private int resourceId;
    // 每行内容
    public List<NewsCache> items;
    private Context context;
    private String heading;
    private LayoutInflater inflater;
    /**
     * Set only when the constructor's context implements OnNewsClickListener; otherwise it stays
     * null and taps on valid entries do nothing.
     */
    private OnNewsClickListener listener;
    private String category;

    public interface OnNewsClickListener {
        void onNewsClick(NewsCache news);
    }

    public NewsListAdapter(Context context, int textViewResourceId, List<NewsCache> objects, String heading,
                           String category) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.resourceId = textViewResourceId;
        this.items = objects;
        this.resourceId=textViewResourceId;
        this.heading = heading;
        this.category = category;
        inflater = LayoutInflater.from(context);
        if (context instanceof OnNewsClickListener) {
            listener = (OnNewsClickListener) context;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 获取新闻实例
        final NewsCache news = getItem(position);
        View view;
        // Reuses a recycled row when the ListView supplies one, and inflates a new row only
        // otherwise.
        if (convertView == null) {
            view = inflater.inflate(resourceId, parent, false);
        }
        else {
            view = convertView;
        }
        // The listener is replaced on each getView, so a reused row always acts on the entry it
        // now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When title is non-null, url must be non-null too or length() throws. A url such
                // as "http", with length 4, counts as invalid and gets the toast.
                if (news.title == null || news.url.length()<=4) {
                    DialogHelper.showToast("读取最新新闻失败，请稍候再试。");
                } else {
                    dispatchClick(news);
                }
            }
        });
        // 获取Textview实例,新闻标题
        TextView title = (TextView) view.findViewById(R.id.firstLine);
        // 新闻类别
        TextView category = (TextView) view.findViewById(R.id.category);

        title.setText(news.title);
        // Every row gets the same category text, the one given to the constructor.
        category.setText(this.category);
        return view;
    }

    private void dispatchClick(NewsCache news) {
        if (listener != null) {
            listener.onNewsClick(news);
        }
    }

}
