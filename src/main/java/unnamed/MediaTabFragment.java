/*
 * Builds one media-library tab as a bare RecyclerView laid out by a responsive grid and filled by
 * MediaListAdapter. The tab type comes from the fragment arguments, which are read when the view
 * is made. Rows can arrive through setMediaItems before or after that point, because mediaItems
 * holds them until the adapter exists. A click goes from the adapter listener to play, which
 * starts the player with the item's first URL and the tab type.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.syvitix.szzdogate.Activity.PlayerZxMediaActivity;
import org.syvitix.szzdogate.Bean.BeanMediaListItem;
import org.syvitix.szzdogate.Extend.ResponsiveGridLayoutManager;

/**
 * One tab of the media library (type 0 video, 1 audio): a list of MediaListAdapter rows, header
 * rows across the whole width. A click on an item row opens PlayerZxMediaActivity.
 */
public class MediaTabFragment extends Fragment {

    /** Implemented by the hosting activity. */
    public interface OnMediaListListener {
    }

    private int type;
    /**
     * Rows last handed over; this may still be null when onCreateView passes it to the adapter.
     */
    private List<BeanMediaListItem> mediaItems;
    /**
     * Null until onCreateView runs, which is why setMediaItems checks it before forwarding.
     */
    private MediaListAdapter adapter;

    public static MediaTabFragment newInstance(int type) {
        MediaTabFragment fragment = new MediaTabFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle, so the value is still there when the system recreates the
        // fragment.
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = getArguments() == null ? 0 : getArguments().getInt("type");
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // 一列至少300dp宽，平板上可并排多列
        final ResponsiveGridLayoutManager layoutManager = new ResponsiveGridLayoutManager(
                inflater.getContext(), RecyclerView.VERTICAL, false, TypedValue.COMPLEX_UNIT_DIP, 300);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaListAdapter(inflater.getContext(), recyclerView);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows (view type 0) fill a whole row and item rows take one column; with
                // three columns a header uses all three cells.
                return adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
        adapter.setOnItemClickListener(new MediaListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object obj) {
                // The cast relies on item rows passing a BeanMediaListItem as obj.
                play((BeanMediaListItem) obj);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setData(mediaItems);
        return recyclerView;
    }

    /** Shows the rows; rows handed over before the view exists are shown once it is made. */
    public void setMediaItems(List<BeanMediaListItem> items) {
        mediaItems = items;
        if (adapter != null) {
            adapter.setData(items);
        }
    }

    /**
     * A relative media address is played from the node as it is (MediaPlayType 0), a full http
     * address through the node's relay (MediaPlayType 1).
     */
    private void play(BeanMediaListItem item) {
        String url = item.getLstUrl().get(0);
        Intent intent = new Intent(getActivity(), PlayerZxMediaActivity.class);
        intent.putExtra("MediaPlayType", url.startsWith("http") ? 1 : 0);
        intent.putExtra("MediaType", type);
        intent.putExtra("MediaTitle", item.getName());
        intent.putExtra("MediaUrl", url);
        startActivity(intent);
    }
}
