/*
 * Shows a dialog for renaming one bookmark. newInstance packs the bookmark id, current title and
 * list position into the fragment arguments, onCreate reads them back, and onCreateDialog prefills
 * an edit field with the title. Saving writes the new title through the app's database helper.
 * Only when that update reports success does it pass the title and position to the listener from
 * setListener.
 */
package org.syvitix.szzdogate.Ui.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

public class BookmarkEditDialog extends DialogFragment {
    private final String tag = "BookmarkEditDialog";
    public interface OnEditListener {
        public void onEdited(String newTitle, int pos);
    }
    private OnEditListener listener;
    /**
     * Filled from the arguments in onCreate, where getInt gives 0 for a missing key.
     */
    private Integer bookmarkId = 0;
    private String title = "";
    /**
     * Handed back unchanged in onEdited.
     */
    private Integer position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkId = this.getArguments().getInt("id");
        title = this.getArguments().getString("title");
        position = this.getArguments().getInt("position");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_bookmark_edit, null);
        final AppCompatEditText editText = (AppCompatEditText) dialogView.findViewById(R.id.editText);
        editText.setText(title);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle(Html.fromHtml("<font color='#33BAEB'>修改书签标题</font>"))
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.dialog_result_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // This local title shadows the field, which still holds the title the
                        // dialog opened with.
                        String title = editText.getText().toString();
                        // A failed update or a missing listener ends the click with no callback.
                        // The listener lives only in a field, so a fragment the system recreates
                        // has none.
                        if(MyApp.getInstance().getHelper().updateBookmarkTitle(bookmarkId, title) && listener != null){
                            listener.onEdited(title, position);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_result_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels the dialog, so the edited text is discarded.
                        BookmarkEditDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    public void setListener(OnEditListener listener){
        this.listener = listener;
    }

    public static BookmarkEditDialog newInstance(int id, String title, int pos) {
        BookmarkEditDialog frag = new BookmarkEditDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putInt("position", pos);
        frag.setArguments(args);
        return frag;
    }
}
