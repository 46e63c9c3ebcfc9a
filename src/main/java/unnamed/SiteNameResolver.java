/*
 * Maps a bookmark's stored category code to the site label shown for it, while blank, "*" and
 * unmatched numeric codes all fall back to one default label.
 */
package unnamed;

public class SiteNameResolver {

    /**
     * Site label for a bookmark category code ("1" 动态网 ...); a code that is no number is a
     * label already and comes back as it is; "*", blank and unknown codes give "未设定".
     */
    public static String getSiteName(String code) {
        // The code is trimmed before the comparison, so " * " also counts as unset.
        if (StringUtils.isBlank(code) || code.trim().equals("*")) {
            return "未设定";
        }
        int category;
        try {
            // Surrounding spaces are dropped before parsing, so " 7 " maps like "7"; numbers
            // without a case, such as 0, 12 or 70, reach the default branch.
            category = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return code.trim();
        }
        switch (category) {
            case 1: return "动态网";
            case 2: return "大纪元";
            case 3: return "新唐人";
            case 4: return "看中国";
            case 5: return "新纪元周刊";
            case 6: return "希望之声";
            case 7: return "明慧网";
            case 8: return "正见网";
            case 9: return "法轮大法网";
            case 10: return "大纪元退党网站";
            case 11: return "无界";
            case 14: return "神州正道";
            case 15: return "神韵艺术团";
            case 69: return "明见网";
            case 81: return "新唐人节目表";
            default: return "未设定";
        }
    }
}
