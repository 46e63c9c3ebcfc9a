/*
 * Static list helpers that treat a null list as empty, join strings through Android's TextUtils,
 * and strip repeated elements in place.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;

public class ListUtils {
	public static <V> boolean isEmpty(List<V> list) {
		return list == null || list.size() == 0;
	}

	public static String join(List<String> list, String delimiter) {
		if (list == null) {
			return "";
		}
		return TextUtils.join(delimiter, list);
	}

	/**
	 * Keeps each element's first occurrence and returns how many were removed. The j-- re-checks
	 * the element that shifted into slot j, so [a,a,a] becomes [a] and the method returns 2.
	 */
	public static <V> int removeDuplicates(List<V> list) {
		if (isEmpty(list)) {
			return 0;
		}
		int preSize = list.size();
		int nowSize = list.size();
		for (int i = 0; i < nowSize; i++) {
			for (int j = i + 1; j < nowSize; j++) {
				if (list.get(i).equals(list.get(j))) {
					list.remove(j);
					nowSize = list.size();
					j--;
				}
			}
		}
		return preSize - list.size();
	}
}
