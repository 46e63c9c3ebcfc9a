/*
 * Wraps Html.fromHtml so callers get the same legacy parsing on every Android version.
 */
package unnamed;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtils {

    /** HTML text to a Spanned, with the legacy rules on every API level. */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // null becomes an empty Spanned instead of reaching Html.fromHtml.
        String text = html == null ? "" : html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }
}
