/*
 * Asks the user to confirm deleting a set of bookmarks, whose ids travel through the fragment
 * arguments from newInstance to onCreate. Confirming deletes them all in one call to the app's
 * database helper. If that call reports success and a listener is set, the listener gets the same
 * id array. Cancelling only closes the dialog.
 */
package org.syvitix.szzdogate.Ui.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

public class BookmarksDeleteDialog extends DialogFragment {
    public interface OnDeleteListener {
        public void onDelete(int[] ids);
    }

    private OnDeleteListener listener;

    // 将要删除的bookmark id
    int[] bookmarkIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This key must match the one newInstance writes.
        bookmarkIds = this.getArguments().getIntArray("bookmarkIDs");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确定删除选择的所有书签？")
                .setPositiveButton(R.string.dialog_result_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The whole array goes to a single helper call, so the listener hears of
                        // success for the batch as a whole, not for each bookmark.
                        if(MyApp.getInstance().getHelper().deleteBookmarks(bookmarkIds) && listener != null){
                            listener.onDelete(bookmarkIds);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_result_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        return builder.create();
    }

    public void setListener(OnDeleteListener listener){
        this.listener = listener;
    }

    public static BookmarksDeleteDialog newInstance(int[] bookmarkIds) {
        BookmarksDeleteDialog frag = new BookmarksDeleteDialog();
        Bundle args = new Bundle();
        args.putIntArray("bookmarkIDs", bookmarkIds);
        frag.setArguments(args);
        return frag;
    }
}
