/*
 * Mutable holder for one download, with a URL, target file name, download id and sha512 string.
 * Values come in through the two-argument constructor and the setters and go out through the
 * getters, and nothing here checks or computes them.
 */
package org.syvitix.szzdogate.Bean;

public class BeanDownloadTask {
    /**
     * Stays 0 until setDownloadId is called, because neither constructor sets it.
     */
    private long downloadId;//下载id
    private String fileName;//文件名
    private String url;//下载路径
    private String sha512;

    public String getSha512() {
        return sha512;
    }

    public void setSha512(String sha512) {
        this.sha512 = sha512;
    }

    public BeanDownloadTask(){}

    public BeanDownloadTask(String url,String fileName){
        this.url = url;
        this.fileName = fileName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDownloadId() {
        return downloadId;
    }
}
