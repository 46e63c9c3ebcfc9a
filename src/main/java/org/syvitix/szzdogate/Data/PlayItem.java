/*
 * Describes one playable entry by category, type, index, state code and URL string. Helpers build
 * it from a text state, test the URL and format the entry for display or logs. The state code is
 * read raw or through isStateOne and isStateTwo.
 */
package org.syvitix.szzdogate.Data;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.StringUtils;

public class PlayItem {

    private String url;         //地址
    private int category;       //类别（种类）
    private int index;          //序号
    private int type;           //类型
    private boolean flag;       //标记
    private int state;          //状态

    public PlayItem() {
        category=0;
        type = 0;
        url="";
        index=0;
        flag=false;
        state=0;
    }

    /**
     * The URL is stored as given; a null url makes isInvalid throw NullPointerException later.
     */
    public PlayItem(int category,int type,String url,int index,int state) {
        this.category = category;
        this.type = type;
        this.url=url;
        this.index=index;
        this.state=state;
    }

    public PlayItem(int category,int type,String url,int index) {
        this(category,type,url,index,0);
    }

    /**
     * Invalid when the URL string is empty or when the result of AppUtils.decode(url) is empty.
     * The empty check runs first, so decode is skipped for an empty url.
     */
    public boolean isInvalid() {
        return url.isEmpty()||AppUtils.decode(url).isEmpty();
    }

    /**
     * A state that is not an integer, such as null, "" or "1a", makes parseInt throw, and the
     * catch builds the item with state 0; a state of "2" gives state 2.
     */
    public static PlayItem parse(int category,int type,String url,int index,String state) {
        try {
            return new PlayItem(category,type,url,index,Integer.parseInt(state));
        } catch (Exception e) {
            return new PlayItem(category,type,url,index);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Zero-pads to at least five digits, so index 42 gives "00042" and 123456 stays six digits.
     * The default locale decides which digit characters are used.
     */
    public String formatIndex () {
        return String.format(Locale.getDefault(),"%05d", index);
    }

    public boolean isFlag() {
        return flag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isStateOne() {
        return state == 1;
    }

    public boolean isStateTwo() {
        return state == 2;
    }

    public String describe() {
        // Shows the URL only as "√" when it is not blank or "×" when it is blank. For example,
        // category 1, type 2 and index 7 with a URL give "[1 2 00007 √]".
        return String.format(Locale.getDefault(),"[%d %d %05d %s]",category,type,index,(StringUtils.isBlank(url)?"×":"√"));
    }

    @Override
    public String toString() {
        // Unlike describe, prints the full URL and the unpadded index, and leaves out state.
        return String.format(Locale.getDefault(),"category=%d, type=%d, index=%d, url=%s",category,type,index,url);
    }
}
