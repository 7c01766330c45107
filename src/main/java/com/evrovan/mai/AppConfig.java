package com.evrovan.mai;

/**
 * 应用相关配置
 */
public final class AppConfig {
    /** debug开关 */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
