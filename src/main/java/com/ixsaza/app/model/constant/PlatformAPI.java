package com.ixsaza.app.model.constant;

/**
 * Values handed between the third-party platforms' callbacks and the app.
 */
public class PlatformAPI {

    /** The code of the last WeChat authorization. */
    public static String WECHAT_AUTH_CODE;

}
