package org.syvitix.szzdogate.Data;

import java.util.Date;

public class Record {

    public Integer id;
    public String pageId;
    public String title;
    public Integer category;
    public String description;
    public Date createdAt;

    public Record(Integer id, String pageId, String title, Integer category, String description, Date createdAt) {
        this.id = id;
        this.pageId = pageId;
        this.title = title;
        this.category = category;
        this.description = description;
        this.createdAt = createdAt;
    }

    /**
     * New record with no id yet and createdAt set to the time of construction.
     */
    public Record(String pageId, String title, Integer category) {
        this(null, pageId, title, category, "", new Date());
    }

    public Record(Integer id) {
        this(id, "", "", 0, "", null);
    }


    /**
     * Two records are equal when their ids are equal; all other fields are ignored. A record
     * without an id (not stored yet) equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(obj == this) return true;
        if(!(obj instanceof Record)) return false;
        Record other = (Record) obj;
        return this.id != null && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
