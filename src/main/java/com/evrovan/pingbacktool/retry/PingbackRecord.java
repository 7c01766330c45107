/*
 * A row of the retry table. The url constructor stamps lastTime with the current time and leaves
 * id and count at 0.
 */
package com.evrovan.pingbacktool.retry;

/**
 * retry 表中的一条待重发记录。type 为 1 时 url 是 QueryEncryptor 加密的请求，为 0 时是明文请求。
 */
public class PingbackRecord {

    public int id;
    public String url;
    public int type;
    public int count;
    public long lastTime;

    public PingbackRecord() {
    }

    public PingbackRecord(String url, int type) {
        this.url = url;
        this.type = type;
        this.lastTime = System.currentTimeMillis();
    }
}
