/*
 * Mutable holder for one media list entry: a type code, a keyword, a name, an image URL and two
 * string lists, lstUrl and lstTitle. The six-argument constructor sets all of these, and setters
 * can replace them later. The lists are stored as the same references the caller passed, so later
 * changes to those lists show through the getters.
 */
package org.syvitix.szzdogate.Bean;

import java.util.List;

public class BeanMediaListItem {//封装相应的数据

    private String KeyWord;//关键字

    private String Name;//名称
    private String ImageUrl;//图片地址

    private List<String> lstUrl;
    private List<String> lstTitle;

    /**
     * Defaults to 6 and the constructor leaves it alone, so only setItemCount changes it; nothing
     * here ties it to the size of lstUrl or lstTitle.
     */
    private int itemCount=6;

    private int type;//类型

    public String getKeyWord() {
        return KeyWord;
    }

    public void setKeyWord(String keyWord) {
        KeyWord = keyWord;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<String> getLstTitle() {
        return lstTitle;
    }

    public void setLstTitle(List<String> lstTitle) {
        this.lstTitle = lstTitle;
    }

    public List<String> getLstUrl() {
        return lstUrl;
    }

    public void setLstUrl(List<String> lstUrl) {
        this.lstUrl = lstUrl;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The parameter order differs from the field order: type comes first, then the two lists, and
     * ImageUrl comes last, so callers must pass the lists before the image URL.
     */
    public BeanMediaListItem(int type, String KeyWord, String Name, List<String> lstUrl,List<String> lstTitle,String ImageUrl) {
        this.type = type;
        this.KeyWord = KeyWord;
        this.Name = Name;
        this.ImageUrl=ImageUrl;
        this.lstUrl=lstUrl;
        this.lstTitle=lstTitle;
    }
}
