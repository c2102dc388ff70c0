/*
 * Defines integer error codes, grouped by thousands: 1xxx for network and timeouts, 2xxx for login
 * state, 3xxx for file checks and 4xxx for URL and update-state problems, with 0 meaning no error.
 */
package com.lanvelix.cbframework.common;

/**
 * UNKNOWN is Integer.MAX_VALUE, above every other code; LOGOUTING shares 2001 with LOGINING, so
 * that value alone does not say which of the two is in progress.
 */
public interface CBErrorCode {
    /**
     * 无错误
     */
    public static final int NOERROR= 0;
    /**
     * 未知错误
     */
    public static final int UNKNOWN= Integer.MAX_VALUE;
    /**
     * 无网络错误
     */
    public static final int NONET= 1001;
    /**
     * 请求超时
     */
    public static final int REQUEST_TIMEOUT= 1002;
    /**
     * 响应超时
     */
    public static final int RESPONSE_TIMEOUT= 1003;

    /**
     * 正在登入中，无法进行该操作
     */
    public static final int LOGINING= 2001;
    /**
     * 正在登出中，无法进行该操作
     */
    public static final int LOGOUTING= LOGINING;

    /**
     * 文件未找到错误码
     */
    public static final int FILE_NOT_FOUND= 3001;
    /**
     * 文件过大<br/>
     */
    public static final int FILE_TOO_LARGE= 3002;
    /**
     * 文件过小<br/>
     */
    public static final int FILE_TOO_SMALL= 3003;
    /**
     * 文件签名不符合<br/>
     */
    public static final int INVALID_SIGN= 3004;
    /**
     * 文件不符合最低版本限制<br/>
     */
    public static final int INVALID_VERSION= 3005;

    /**
     * 构造的URL地址不合法（格式错误或无法实例化）<br/>
     */
    public static final int INVALID_URL= 4001;

    /**
     * 无法识别的应用更新状态<br/>
     */
    public static final int INVALID_UPDATESTATE= 4002;
}
