/*
 * Process-wide static settings shared by the pingback classes. host is the base URL on which
 * PingbackTask builds every request.
 */
package com.evrovan.pingbacktool;

import java.util.Map;

/**
 * Pingback 的全局配置，由 Pingback.init / setCommonParams 写入。
 */
public class PingbackConfig {

    public static String host;
    public static String productType;
    public static boolean debug;
    public static Map commonParams;
    public static String imei;
    public static String deviceId;
    public static boolean launchFlag = true;
}
