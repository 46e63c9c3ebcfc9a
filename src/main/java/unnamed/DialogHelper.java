/*
 * Static helpers for alert dialogs, toasts and progress dialogs. Each widget is kept in a static
 * field so that a later call, or a shared listener, can reach and close it. The showDialog
 * overloads pass their arguments down to the int[] label variant, which remembers the shown dialog
 * and its activity for dismissDialogs and finishActivityListener. showProgress creates
 * loadingDialog. setProgressMessage rewrites or appends to its text, and dismissProgress closes
 * it. A single Toast is reused, so a new message replaces the one on screen instead of queuing
 * behind it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Timer;

import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

/**
 * Title:DialogHelper
 * Description:AlertDialog封装辅助类
 *
 */
public final class DialogHelper {

    /**
     * The activity from the last showDialog call with a label array; finishActivityListener
     * finishes it, so it must hold an Activity.
     */
    public static Context appContext;
    /**
     * Only the most recent dialog from showDialog is tracked; showing another overwrites it, so
     * dismissDialogs closes only the latest one.
     */
    private static AlertDialog alertDialog; //对话框
    private static String pendingTitle = "";
    private static String pendingMessage = "";
    /**
     * Default label resources by position: [0] positive, [1] neutral, [2] negative.
     */
    private static final int[] buttonLabelIds = {R.string.dialog_result_ok, R.string.dialog_result_cancel, android.R.string.cancel}; // 标准
    
    private static Timer dismissTimer;
    private static int pendingResult;
    
    private static ProgressDialog progressDialog;
    private static Timer progressTimer;
    /**
     * Text currently shown in the progress dialog; setProgressMessage appends to it when a new
     * line is requested.
     */
    private static String progressMessage = "";
	/**
	 * Reused across showToast calls.
	 */
	private static Toast toast;
	private static Snackbar snackbar;
	/**
	 * Created by showProgress; the reference stays after dismissal, so callers check isShowing.
	 */
	private static ProgressDialog loadingDialog;
	private static int pendingCount;

    /**
     * 弹出框显示
     * @param activity
     * @param title
     * @param msg
     * @param callback
     */
    public static void showDialog(Activity activity, String title, String msg, DialogInterface.OnClickListener callback){
        // Null neutral and negative listeners mean only the positive button is added.
        showDialog(activity,title, msg, callback, null, null);
    }

    /**
     * 弹出框显示
     * @param msg
     */
    public static void showDialog(Activity activity, String title, String msg){
        // The positive button closes any progress dialog; the alert itself closes on the button
        // click.
        showDialog(activity, title, msg, dismissListener, null, null);
    }

    /**
     * 弹出框显示
     * @param activity context
     * @param title 标题
     * @param msg 内容
     * @param okListener positive
     * @param cancelListener negative
     */
    public static void showDialog(Activity activity, String title, String msg,
                                  DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener){
        // No neutral button; the negative one appears only if cancelListener is non-null.
        showDialog(activity, title, msg, okListener, null, cancelListener);
    }

    /**
     * 弹出框显示
     * @param title 标题
     * @param msg 内容
     * @param okListener positive
     * @param telListener 中间
     * @param cancelListener negative
     */
    public static void showDialog(Activity activity, String title, String msg,
                                  DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener telListener,
                                  DialogInterface.OnClickListener cancelListener){
        // Labels come from buttonLabelIds.
        showDialog(activity, title, msg, buttonLabelIds, okListener, telListener, cancelListener);
    }

    /**
     * 弹出框显示
     * @param title 标题
     * @param msg 内容
     * @param buttons 按钮文字 [0]positive[1]tel[2]negative
     * @param okListener positive
     * @param telListener tel
     * @param cancelListener negative
     */
    public static void showDialog(Activity activity, String title, String msg, int[] buttons,
                                  DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener telListener,
                                  DialogInterface.OnClickListener cancelListener){

        // Fewer than three labels returns silently with nothing shown.
        if(buttons == null || buttons.length < 3){
            return;
        }

        // 应用上下文
        appContext = activity;

        // Any exception while building or showing is swallowed, and alertDialog and its previous
        // value stay as they were.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(msg);
            // The positive button is always added, even with a null listener; neutral and negative
            // depend on their listeners.
            builder.setPositiveButton(buttons[0], okListener);
            if (telListener != null) {
                builder.setNeutralButton(buttons[1], telListener);
            }
            if (cancelListener != null) {
                builder.setNegativeButton(buttons[2], cancelListener);
            }

            // setCancelable(false) stops the back key from closing the dialog, so only a button
            // can close it.
            alertDialog = builder.setCancelable(false).show();

        } catch (Exception ex) {
            // 忽略显示失败
        }
    }

    /**
     * 弹出框显示
     * @param title 标题
     * @param msg 内容
     * @param buttons 按钮文字 [0]positive[1]tel[2]negative
     * @param okListener positive
     * @param telListener tel
     * @param cancelListener negative
     */
    public static void showDialog(Activity activity, String title, String msg, String[] buttons,
                                  DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener telListener,
                                  DialogInterface.OnClickListener cancelListener){

        // Same flow as the int[] variant, but the labels are literal strings.
        if(buttons == null || buttons.length < 3){
            return;
        }

        // 应用上下文
        appContext = activity;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(buttons[0], okListener);
            if (telListener != null) {
                builder.setNeutralButton(buttons[1], telListener);
            }
            if (cancelListener != null) {
                builder.setNegativeButton(buttons[2], cancelListener);
            }

            alertDialog = builder.setCancelable(false).show();

        } catch (Exception ex) {
        	// 忽略显示失败
        }
    }

    /**
     * 隐藏弹出框
     */
    public static void dismissDialogs(){

        // The timer is cancelled before the dialog closes; clearing both fields makes repeated
        // calls do nothing.
        if(dismissTimer != null){
            dismissTimer.cancel();
            dismissTimer = null;
        }

        //对话框窗口
        if(alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    //立即结束按钮监听
    public static DialogInterface.OnClickListener finishActivityListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Does nothing if no showDialog call has stored an activity yet.
            if(appContext != null){
                dismissDialogs();
                ((Activity) appContext).finish();
            }
        }
    };

    //隐藏弹框监听
    public static DialogInterface.OnClickListener dismissAllListener = new DialogInterface.OnClickListener() {

        // Closes progress dialogs as well as the tracked alert dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	dismissProgress();
            dismissDialogs();
        }
    };

    //隐藏弹框监听
    public static DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        // Closes only progress dialogs.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	dismissProgress();
        }
    };

    /**
     * 显示提醒
     */
    public static void showToast(final int resId) {
        // With no application context the call is silently skipped.
        if(MyApp.getAppContext() == null){
            return;
        }
        
        showToast(MyApp.getAppContext().getString(resId));
    }
    
    /**
     * 显示提醒
     */
    public static void showToast(final String message) {
    	// Null or whitespace-only text shows nothing.
    	if(StringUtils.isBlank(message)){
    		return;
    	}

    	if(MyApp.getAppContext() == null){
    		return;
    	}

        // Defaults to the long duration.
        showToast(message, Toast.LENGTH_LONG);
    }
    
    /**
     * 显示提醒
     */
    public static void showToast(final String message, final boolean isShortTime) {
    	if(StringUtils.isBlank(message)){
    		return;
    	}

    	if(MyApp.getAppContext() == null){
    		return;
    	}

        showToast(message, (isShortTime) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }

    /**
     * 显示提醒
     */
    public static void showToast(final String message, final int duration) {
    	if(StringUtils.isBlank(message)){
    		return;
    	}

    	if(MyApp.getAppContext() == null){
    		return;
    	}

        // A new Toast is made only when none exists or it has no view; otherwise the existing one
        // gets the new text and duration.
        if (toast == null || toast.getView() == null) {
            toast = Toast.makeText(MyApp.getAppContext(), message, duration);
        } else {
            // A reused toast whose window is not visible has its view forced visible before it is
            // shown again.
            if(toast.getView().getWindowVisibility() != View.VISIBLE){
            	toast.getView().setVisibility(View.VISIBLE);
            }
            toast.setText(message);
            toast.setDuration(duration);
        }
        toast.show();
    }
    
    /**
     * 隐藏等待框
     */
    public static void dismissProgress() {
    	// Both dialogs are dismissed and the timer cleared; any exception is ignored so this can
    	// be called freely.
    	try {
	    	if(progressDialog != null){
				progressDialog.dismiss();
			}

			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			if(progressTimer != null){
				progressTimer.cancel();
				progressTimer = null;
			}
    	} catch (Exception ignored) {
    	}
    }

    /**
     * 显示等待框, 当activity销毁时要关闭
     */
    public static void showProgress(Context context, String title, String message) {
        // Resets the stored text so later appends start from this message; the dialog is
        // indeterminate.
        progressMessage = message;
        loadingDialog = ProgressDialog.show(context, title, message, true);
    }
    /**
     * 显示或更新等待框
     */
    public static void showOrUpdateProgress(Context context, String title, String message) {
        // Opens a new dialog when none exists or the last one was dismissed; otherwise only the
        // text changes and the title is ignored.
        if(loadingDialog == null || !loadingDialog.isShowing()){
            showProgress(context,title,message);
        }else {
            setProgressMessage(message);
        }
    }
    
    /**
     * 更新进度监听文字
     */
    public static void setProgressMessage(String message) {
    	setProgressMessage(message, false);
    }
    
    /**
     * 更新进度监听文字
     */
    public static void setProgressMessage(String message, boolean isNewLine) {
    	// progressDialog takes precedence over loadingDialog. If neither exists, the message is
    	// neither stored nor shown. Example: with "A" stored, ("B", true) shows "A\nB".
    	if(progressDialog != null){
    		if(isNewLine){
        		progressMessage += "\n" + message;
        	} else {
        		progressMessage = message;
        	}
    		progressDialog.setMessage(progressMessage);
		} else if(loadingDialog != null) {
    		if(isNewLine){
        		progressMessage += "\n" + message;
        	} else {
        		progressMessage = message;
        	}
    		loadingDialog.setMessage(progressMessage);
    	}
    }
    
    /**
     * The callback gets the tapped item index, or -1 on cancel; callback must be non-null.
     */
    public static void showChoiceDialog(Context context, String title, String[] items, int selected, final IntCallback callback) {
		
    	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A tap dismisses the dialog at once, even in single-choice mode.
				dialog.dismiss();
				callback.onResult(which);
			}
		};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context)
    		.setTitle(title)
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				callback.onResult(-1);
    			}
    		});
    	
    	
    	// selected == -1 gives a plain list; any other value shows radio items with that index
    	// checked.
    	if(selected == -1){
    		builder.setItems(items, onClickListener);
    	} else {
    		builder.setSingleChoiceItems(items, selected, onClickListener);
    	}
    	
    	showDialogFromBuilder(builder);
	}

    @SuppressLint("NewApi")
	public static void disableOverScroll(View view) {
    	// Over-scroll mode is set only above API level 8.
    	if(view != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    	}
	}
    
    /**
     * Dialogs shown here are not stored in alertDialog, so dismissDialogs does not close them.
     */
    public static AlertDialog showDialogFromBuilder(AlertDialog.Builder builder){
     	
    	AlertDialog dlg = builder.show();
    	
    	ListView view = dlg.getListView();
    	
    	// Only dialogs with a list can be closed by touching outside them.
    	dlg.setCanceledOnTouchOutside(view != null);
    	
    	disableOverScroll(view);
    	
    	return dlg;
    }
}
