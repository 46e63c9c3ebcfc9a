/*
 * Detects whether the system download provider package is disabled and guides the user toward
 * enabling it again. The flow is a check, then a dialog that cannot be dismissed, whose confirm
 * button opens that package's settings page. The settings launcher needs the context to be an
 * AppCompatActivity. It falls back to the general application list when the details screen cannot
 * be opened.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.syvitix.szzdogate.R;

/**
 * @Name DownloadManagerResolver
 * @Description 下载管理器问题解决器
 */

public class DownloadManagerResolver {

    public static boolean isDownloadManagerEnabled(Context context) {

        // Reads the enabled setting of the download provider package; the default state and the
        // explicitly enabled state both count as enabled.
        int status = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // On API levels above JELLY_BEAN_MR2 the disabled-until-used state also counts as
            // disabled; older levels test only the other two disabled states.
            boolean result = status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                    status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;

            return !result;

        } else {

            boolean result = status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;

            return !result;
        }
    }



    public static void showEnableDialog(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_show_info,null);
        TextView infoView = view.findViewById(R.id.tvMessage);
        TextView tvInfo = view.findViewById(R.id.tvInfo);
        ImageView imageView = view.findViewById(R.id.ivImage);
        infoView.setText(R.string.tips_enable_download_manager);
        // The shared info layout is reused with only the message text left visible.
        tvInfo.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setView(view);
        builder.setPositiveButton("确认", (dialog, which) -> openDownloadManagerSettings(context));
        // The dialog cannot be dismissed by the back key or by touching outside it, so confirming
        // is the only way out.
        builder.setCancelable(false);
        builder.create();
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    public static void openDownloadManagerSettings(Context context) {

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            AppCompatActivity activity = (AppCompatActivity)context;
            // The cast throws ClassCastException for a context that is not an activity; request
            // code 10 identifies the result in the activity's onActivityResult.
            activity.startActivityForResult(intent,10);

        } catch (ActivityNotFoundException ex) {

            TaggedLogger.print("DownloadManagerResolver: enableDownloadManager() , Error -> " + ex.getMessage());

            // Fallback for when the per-app details screen cannot be opened: the error is logged
            // and the general application list is opened with the same request code.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            AppCompatActivity activity = (AppCompatActivity)context;
            activity.startActivityForResult(intent,10);
        }
    }
}
