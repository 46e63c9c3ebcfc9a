/*
 * Shows a list of Record bookmarks in a RecyclerView, drawing each row with its title, category
 * label, creation date and description, and supports a multi-select mode. A long press enters
 * selection mode and selects the pressed row. Later taps toggle rows through toggleSelection,
 * which restyles the row and reports the count to the host; outside selection mode a tap hands the
 * record to the host instead. The selection state lives in the public selectionMode flag and
 * selectedItems list, which deleteSelected and clearSelection reset before rebinding every row.
 * Each row's menu button opens a popup that either renames the record through a dialog, whose
 * result returns via onEdited, or deletes it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import bookmarkhost.SelectionModeHost;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;
import org.syvitix.szzdogate.Ui.Dialogs.BookmarkEditDialog;

/**
 * The host is found by checking whether the constructing Context implements SelectionModeHost. The
 * same Context is cast to Activity when the edit dialog opens, so renaming needs an Activity
 * context.
 */
public class BookmarkAdapter extends RecyclerView.Adapter implements BookmarkEditDialog.OnEditListener{
    public final String tag = "BookmarkAdapter";

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, so deleteSelected, the popup delete and onEdited
     * change the caller's list in place.
     */
    public List<Record> bookmarks;
    private SelectionModeHost hostListener;
    /**
     * Static, so one formatter is shared by every adapter; it renders createdAt as a four-digit
     * year, month and day joined by hyphens.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public boolean selectionMode = false;
    /**
     * Holds records rather than positions, and membership is tested with contains and remove, so
     * selection relies on Record equality.
     */
    public ArrayList<Record> selectedItems = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private OnSelectionModeListener selectionModeListener;

    public BookmarkAdapter(Context context, List<Record> bookmarks) {
        this.inflater = LayoutInflater.from(context);
        this.bookmarks = bookmarks;
        this.context = context;
        // Only a Context implementing SelectionModeHost receives row taps and selection-count
        // callbacks; otherwise hostListener stays null and those calls are skipped.
        if(context instanceof SelectionModeHost){
            this.hostListener = (SelectionModeHost) context;
        }
    }

    public BookmarkViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to parent (false) because RecyclerView adds the
        // row itself.
        View view = inflater.inflate(R.layout.item_bookmark, parent, false);
        return new BookmarkViewHolder(view);
    }

    /**
     * Every bind draws the row in the unselected style, then a selected record in the selected
     * style that toggleSelection applies.
     */
    public void bindBookmark(final BookmarkViewHolder holder, final int position) {
        final Record bookmark = bookmarks.get(position);
        holder.titleView.setText(bookmark.title);
        holder.categoryView.setText(getCategoryName(bookmark.category));
        // The formatted date and the description are joined by a full-width space.
        holder.descriptionView.setText(dateFormat.format(bookmark.createdAt) + "　" + bookmark.description);
        // The theme colour is resolved again on each call to getBackgroundColor, so each bind
        // resolves it twice.
        holder.itemView.setBackgroundColor(getBackgroundColor());
        holder.menuButton.setBackgroundColor(getBackgroundColor());
        holder.iconView.setBackgroundResource(R.color.icon_background_pink);
        holder.checkIcon.setVisibility(View.INVISIBLE);
        // The row is first reset to the unselected style because holders are recycled: a view last
        // used for a selected row would otherwise keep its check icon and grey colours.
        if (selectionMode && selectedItems.contains(bookmark)) {
            holder.itemView.setBackgroundResource(R.color.item_background_light);
            holder.menuButton.setBackgroundResource(R.color.item_background_light_gray);
            holder.iconView.setBackgroundResource(R.color.item_background_gray);
            holder.checkIcon.setVisibility(View.VISIBLE);
        }
        if (holder.menuButton != null) {
            setupPopupMenu(holder.menuButton, bookmark, position);
        }

        // Both listeners capture the holder and position of this bind; the notifyDataSetChanged
        // calls in this class rebind every row, which refreshes them.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectionMode) {
                    if (hostListener != null)
                        hostListener.onBookmarkSelected(bookmark);
                }
                else {  // in selection mode
                    toggleSelection(holder, position);
                }
                // this replaced the holder's own listener: hand the tap on to the registered one
                holder.onClick(v);
            }
        });

        // A long press always starts a fresh selection: the previous selection is dropped and only
        // the pressed row is selected. For example, with two rows selected, a long press on a
        // third reports a count of one.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectionMode = true;
                selectedItems.clear();
                toggleSelection(holder, position);
                if(selectionModeListener != null)
                    selectionModeListener.onSelectionModeChanged(selectionMode);
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same touch.
                return true;
            }
        });
    }

    /**
     * Adds or removes the record at position in selectedItems and restyles only this holder,
     * without notifying the adapter, then reports the mode and the new count to the host. For
     * example, with two rows selected, tapping one of them removes it and reports (true, 1).
     */
    public void toggleSelection(BookmarkViewHolder holder, int position) {
        Record bookmark = bookmarks.get(position);
        if(selectedItems.contains(bookmark))
        {
            selectedItems.remove(bookmark);
            holder.itemView.setBackgroundColor(getBackgroundColor());
            holder.menuButton.setBackgroundColor(getBackgroundColor());
            holder.iconView.setBackgroundResource(R.color.icon_background_pink);
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        else {
            selectedItems.add(bookmark);
            holder.itemView.setBackgroundResource(R.color.item_background_light);
            holder.menuButton.setBackgroundResource(R.color.item_background_light_gray);
            holder.iconView.setBackgroundResource(R.color.item_background_gray);
            holder.checkIcon.setVisibility(View.VISIBLE);
        }

        if(hostListener != null) {
            hostListener.onEditStateChanged(selectionMode, selectedItems.size());
        }
    }

    /**
     * Removes every selected record from bookmarks (removeAll matches by equals), leaves selection
     * mode, reports (false, 0) to the host, then rebinds all rows. Unlike the popup delete,
     * nothing is passed to deleteAsync here; only the list changes.
     */
    public void deleteSelected(){
        bookmarks.removeAll(selectedItems);
        selectionMode = false;
        selectedItems.clear();
        if(hostListener != null) {
            hostListener.onEditStateChanged(selectionMode, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves selection mode, empties the selection and rebinds every row so all of them are drawn
     * unselected; neither hostListener nor selectionModeListener is called here.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @ColorInt
    private int getBackgroundColor() {
        // Reads the theme's android:colorBackground, and falls back to 0xfffafafa when the theme
        // does not define it.
        int[] attrs = new int[] { android.R.attr.colorBackground };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        int colorBackground = ta.getColor(0, 0xfffafafa);
        // recycle hands the TypedArray back to the framework, so it must not be read after this
        // line.
        ta.recycle();
        return colorBackground;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a BookmarkViewHolder.
        bindBookmark((BookmarkViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public void onEdited(String text, int pos) {
        // Called back by BookmarkEditDialog with the new title and the position given to
        // newInstance; only the in-memory title changes before every row is rebound.
        bookmarks.get(pos).title = text;
        notifyDataSetChanged();
    }

    /**
     * Receives every row tap, in either mode, through BookmarkViewHolder.onClick, together with
     * the holder's adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Called only when a long press enters selection mode, and so always with true.
     */
    public interface OnSelectionModeListener {
        void onSelectionModeChanged(boolean selectionMode);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnSelectionModeListener(BookmarkAdapter.OnSelectionModeListener listener) {
        this.selectionModeListener = listener;
    }

    /**
     * An inner class, so onClick can reach the adapter's itemClickListener. The constructor
     * registers the holder as its own click listener, but bindBookmark replaces that listener and
     * forwards taps to it explicitly.
     */
    public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public final TextView categoryView;
        public final TextView descriptionView;
        /**
         * Hides RecyclerView.ViewHolder.itemView; the constructor sets both to the same container
         * view.
         */
        public final View itemView;
        public final ImageButton menuButton;
        public final ImageView iconView;
        public final ImageView checkIcon;

        BookmarkViewHolder(View icontainer) {
            super(icontainer);
            this.itemView = icontainer;
            titleView = (TextView) icontainer.findViewById(R.id.firstLine);
            categoryView = (TextView) icontainer
                    .findViewById(R.id.category);
            descriptionView = (TextView) icontainer
                    .findViewById(R.id.description);
            iconView = (ImageView) icontainer
                    .findViewById(R.id.icon);
            checkIcon = (ImageView) icontainer
                    .findViewById(R.id.check_icon);
            menuButton = (ImageButton) icontainer
                    .findViewById(R.id.properties);
            icontainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition is read at tap time, unlike the bind-time position the other
                // listeners capture, and it is RecyclerView.NO_POSITION (-1) when the holder no
                // longer maps to an item.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Each tap on the button builds a new PopupMenu anchored to it. The item listener is set after
     * show, which still works because the listener is consulted only when an item is picked.
     */
    private void setupPopupMenu(View view, final Record bookmark, final int position) {
        view.setOnClickListener(view1 -> {
            final PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.getMenuInflater().inflate(R.menu.popup_bookmark, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.modify :
                            showEditDialog(bookmark, position);
                            break;
                        case R.id.delete :
                            // The delete is handed to the app helper asynchronously while the
                            // record leaves the list at once, so the row disappears without
                            // waiting for the result.
                            BookmarkOperation deleteOperation = BookmarkOperation.forBookmark(bookmark);
                            MyApp.getInstance().getHelper().deleteAsync(deleteOperation);
                            // Removes by object rather than by the captured position, so the
                            // matching record is removed even if indices have shifted.
                            bookmarks.remove(bookmark);
                            notifyDataSetChanged();
                            break;
                    }
                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                }
            });
        });
    }

    /**
     * The position passed to the dialog comes back in onEdited, which uses it to find the record
     * to rename.
     */
    public void showEditDialog(Record item, int pos){
        BookmarkEditDialog dialog = BookmarkEditDialog.newInstance(item.id, item.title, pos);
        dialog.setListener(this);
        dialog.show(((Activity)context).getFragmentManager(), "BookmarkEditDialog"); // context is enclosed activity
    }

    /**
     * Maps category codes to fixed display labels. Codes that are not listed, such as 12, fall
     * through the empty default to a fallback label. A null category throws NullPointerException
     * when the switch unboxes it.
     */
    public String getCategoryName(Integer category) {
        switch (category) {
            case 1:
                return "动态网";
            case 2:
                return "大纪元";
            case 3:
                return "新唐人";
            case 4:
                return "看中国";
            case 5:
                return "新纪元周刊";
            case 6:
                return "希望之声";
            case 7:
                return "明慧网";
            case 8:
                return "正见网";
            case 11:
                return "无界";
            case 9:
                return "法轮大法网";
            case 10:
                return "大纪元退党网站";
            case 14:
                return "神州正道";
            case 15:
                return "神韵艺术团";
            case 69:
                return "明见网";
            case 81:
                return "新唐人节目表";
            default:
        }
        return "未设定";
    }
}
