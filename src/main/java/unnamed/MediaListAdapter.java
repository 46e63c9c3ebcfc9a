/*
 * Feeds a RecyclerView with one flat list that mixes category header rows and item rows. setData
 * fills two parallel lists, the items and their view types, and getItemCount, getItemViewType and
 * onBindViewHolder all read those lists by the same row index. onCreateViewHolder inflates a
 * layout by type, and item rows load their picture with Glide. A click is reported through
 * OnItemClickListener with a position that leaves out the headers, and sizes grow while
 * MainActivity.isLargeListOn is set.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.syvitix.szzdogate.Activity.MainActivity;
import org.syvitix.szzdogate.Activity.ZxyyActivity;
import org.syvitix.szzdogate.Bean.BeanMediaListItem;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private RecyclerView recyclerView;
	/**
	 * Holds one entry per row, 0 for a category header and 1 for an item, index-aligned with
	 * items; getItemCount returns its size.
	 */
	private List<Integer> viewTypes = new ArrayList<>();
	private List<BeanMediaListItem> items = new ArrayList<>();//数据
	private Context context;
	public static interface OnItemClickListener{
		/**
		 * position is the index among item rows only, as computed by toDataPosition, and obj is
		 * the row's BeanMediaListItem.
		 */
		public void onItemClick(int position, Object obj);
	}
	
	/**
	 * Null until setOnItemClickListener is called; row clicks are ignored while it is null.
	 */
	private OnItemClickListener listener;
	
	public MediaListAdapter(Context context, RecyclerView recyclerView) {
		super();
		this.context = context;
		this.recyclerView = recyclerView;
	}
	
	/**
	 * Both lists are cleared before the null and empty checks, so they always stay the same
	 * length. The list is refreshed on every way out, so rows shown before are dropped.
	 */
	public void setData(final List<BeanMediaListItem> lst) {
		items.clear();
		viewTypes.clear();
		if (lst == null) {
			refresh();
			return;
		}
		if (lst.size() == 0) {
			refresh();
			return;
		}
		addItems(lst);

		refresh();
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof CategoryViewHolder) {
			CategoryViewHolder vh = (CategoryViewHolder) holder;
			BeanMediaListItem item = items.get(position);
			// Concatenating the Spanned from Html.fromHtml with a String keeps only its text, so
			// HTML styling is lost and only the entities and tags are resolved.
			vh.category.setText("\u25a0 " + Html.fromHtml(item.getKeyWord()));

			if (MainActivity.isLargeListOn) {
				vh.category.setTextSize(27.5f);
			}
		} else if (holder instanceof ItemViewHolder) {
			ItemViewHolder vh = (ItemViewHolder) holder;
			BeanMediaListItem item = items.get(position);
			
			vh.title.setText(Html.fromHtml(item.getName()));
			// Uses the first entry of getLstTitle, so each item row needs a non-empty title list
			// or binding throws IndexOutOfBoundsException.
			vh.subTitle.setText(Html.fromHtml(item.getLstTitle().get(0)));
			
			// An empty image URL hides the picture, and the URL must be non-null for isEmpty to
			// run.
			if (item.getImageUrl().isEmpty()) {
				vh.picture.setVisibility(View.GONE);
			} else {
				vh.picture.setVisibility(View.VISIBLE);
				String imageUrl;
				// A decoded value beginning with "http" (which also covers https) is treated as a
				// full URL. Any other value is treated as relative and is prefixed with a decoded
				// base and the decoded URL of ZxyyActivity.channel, which must already be set.
				if (AppUtils.decode(item.getImageUrl()).startsWith("http")) {
					imageUrl = AppUtils.decode(item.getImageUrl());
				} else {
					imageUrl = AppUtils.decode("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") + AppUtils.decode(ZxyyActivity.channel.getUrl()) + AppUtils.decode(item.getImageUrl());
				}
				// Glide is given the application context, so the load is not tied to an activity's
				// lifecycle. The placeholder shows until the image arrives, and the image then
				// cross-fades in with a center crop.
				Glide.with(MyApp.getAppContext()).load(imageUrl).apply(new RequestOptions().centerCrop().placeholder(R.drawable.loctuses)).transition(DrawableTransitionOptions.withCrossFade()).into(vh.picture);
			}

			// These sizes are set only while the flag is on. Height comes from largePictureHeightPx and
			// width from largePictureWidthPx.
			if (MainActivity.isLargeListOn) {
				vh.title.setTextSize(21.5f);
				vh.subTitle.setTextSize(17.5f);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.picture.getLayoutParams();
				lp.height = MainActivity.largePictureHeightPx;
				lp.width = MainActivity.largePictureWidthPx;
				vh.picture.setLayoutParams(lp);
			}
			
			// The click handler is set again on each bind, so it captures the position of the
			// current bind and reads the item at that raw row index.
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onItemClick(toDataPosition(position), items.get(position));
					}
				}
			});
			
			vh.picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaggedLogger.print("点击图片[" + position + "]了: " + items.get(position).getLstUrl());
				}
			});
		}
	}

	
	
	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
	}
	
	@Override
	public int getItemCount() {
		return viewTypes.size();
	}
	
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	
	
	
	/**
	 * Type 0 maps to the category view type, and any other type value, not just 1, becomes an item
	 * row.
	 */
	private void addItems(List<BeanMediaListItem> lst) {
		for (int i = 0, nsize = lst.size(); i < nsize; i++) {
			BeanMediaListItem item = lst.get(i);
			if (item.getType() == 0) {
				viewTypes.add(0);
			} else {
				viewTypes.add(1);
			}
			items.add(item);
		}
	}
	
	private void refresh() {
		// Rebinds every row without item animations.
		notifyDataSetChanged();
	}
	
	
	class CategoryViewHolder extends RecyclerView.ViewHolder {
		private TextView category;
		
		public CategoryViewHolder(View itemView) {
			super(itemView);
			category = itemView.findViewById(R.id.tvCategory);
		}

	}
	
	class ItemViewHolder extends RecyclerView.ViewHolder {
		private TextView title;
		private TextView subTitle;
		private ImageView picture;
		
		public ItemViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.tvTitle);
			subTitle = itemView.findViewById(R.id.tvSubTitle);
			picture = itemView.findViewById(R.id.ivPicture);
		}

	}
	
	
	public int getItemViewType(int position) {
		return viewTypes.get(position);
	}
	
	/**
	 * 0: 种类
	 * 1: 项目
	 **/
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Any view type other than 0 or 1 returns null, but addItems only ever records 0 or 1.
		if (viewType == 0) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_relative_layout_category, parent, false);
			return new CategoryViewHolder(view);
		} else if (viewType == 1) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_relative_layout_common, parent, false);
			return new ItemViewHolder(view);
		}
		return null;
	}
	
	/**
	 * Counts the header rows before the given row and subtracts them. For example, with types
	 * [0,1,1,0,1], row 4 has two headers before it, so it maps to data position 2. Each call walks
	 * every earlier row.
	 */
	public int toDataPosition(int position) {
		int sum = 0;
		for(int i = 0; i < position; i ++) {
			if (viewTypes.get(i) == 0) {
				sum ++;
			}
		}
		return position - sum;
	}
}
