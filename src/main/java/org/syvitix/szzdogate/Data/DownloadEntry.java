/*
 * Public-field record of one download, holding a name, a URL, a file name, a sha512 string and a
 * download id, all set by the single constructor.
 */
package org.syvitix.szzdogate.Data;

public class DownloadEntry {

    public String url;

    public String fileName;

    public long downloadId;
    public String name;
    public String sha512;

    public DownloadEntry(String name, String url, String filename, String hash, long downloadId) {
        this.name = name;
        this.url = url;
        this.fileName = filename;
        this.sha512 = hash;
        this.downloadId = downloadId;
    }
}
