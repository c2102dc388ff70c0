/*
 * Holds shared constants: the names of the bundled resource files, integer flags for true and
 * false, and integer task-state codes.
 */
package com.lanvelix.cbframework.common;

/**
 * Some state codes reuse flag values: STATE_NULL equals NULL (-1), STATE_DONE equals FALSE (0) and
 * STATE_FAILED equals TRUE (1), so a stored 0 or 1 reads the same under either scheme; the other
 * states use the distinct negatives -2, -100, -200 and -1000.
 */
public class CBConstant {

    /************相关资源文件路径************/

    /**
     * 应用的所有menu缓存配置文件
     */
    public static final String FILE_MENU = "menu.xml";

    /**
     * 资源清单文件(内部使用)<br/>
     * <p>注：开发者无需操作此文件</p>
     */
    public static final String FILE_MANIFEST_RESOURCE = "resource.json";
    /**
     * 交易配置清单文件(内部使用)<br/>
     * <p>注：开发者无需操作此文件</p>
     */
    public static final String FILE_MANIFEST_BUSINESS = "business.xml";

    /**
     * 布尔值：是
     */
    public static final int TRUE= 1;
    /**
     * 布尔值：否
     */
    public static final int FALSE= 0;
    /**
     * 标示状态为空
     */
    public static final int NULL= -1;
    /**
     * 标示状态为空
     */
    public static final int STATE_NULL= NULL;
    /**
     * 标示状态为进行中
     */
    public static final int STATE_DOING= -2;
    /**
     * 标示状态为完成
     */
    public static final int STATE_DONE= 0;
    /**
     * 标示状态为失败
     */
    public static final int STATE_FAILED= 1;
    /**
     * 标示状态为超时
     */
    public static final int STATE_TIMEOUT= -100;
    /**
     * 标示状态为取消
     */
    public static final int STATE_CANCEL= -200;
    /**
     * 标示状态为结束
     */
    public static final int STATE_COMPLETE= -1000;
}
