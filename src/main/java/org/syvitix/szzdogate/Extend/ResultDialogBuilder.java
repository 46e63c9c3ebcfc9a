/*
 * Extends the support AlertDialog.Builder with one field for a ResultListener, set through
 * setResultListener, whose onResult takes a string result.
 */
package org.syvitix.szzdogate.Extend;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class ResultDialogBuilder extends AlertDialog.Builder {
    private ResultListener resultListener;

    public ResultDialogBuilder(Context context) {
        super(context);
    }

    public interface ResultListener {
        void onResult(String content);
    }

    public void setResultListener(ResultListener result) {
        this.resultListener = result;
    }
}
