/*
 * Names the elements and attributes of menu.xml and defines the packed format of a menu's update
 * attribute, along with separators and prefixes for menu URLs. The update attribute is one string
 * of four fields joined by "|"; readers split it with the escaped pattern and pick out fields by
 * the INDEX_UPDATE_* positions.
 */
package com.lanvelix.cbframework.common.menu;

public interface CBMenuConst {

    /*****===================menu.xml相关标签===================*****/
    public static final String TAG_MENUROOT= "menus";
    public static final String TAG_MENU= "menu";
    public static final String ATTR_ID= "id";
    public static final String ATTR_REF= "ref";
    /**
     * 更新状态(可选属性)<br/>
     * 
     * <p>包含以下字段：<br/>
     * 更新类型、更新状态、状态信息、更新进度<br/>
     * 字段之间以 {@link #SEPARATOR_UPDATE} 分隔<br/>
     * 
     * <br/>更新类型包含以下值：
     * {@link #FLAG_UPDATETYPE_INSTALL}、
     * {@link #FLAG_UPDATETYPE_BROKEN}、
     * {@link #FLAG_UPDATETYPE_UPDATE}<br/>
     * 
     * <br/>更新状态包含以下值：
     * {@link #FLAG_UPDATESTATE_REQUIRED}、
     * {@link #FLAG_UPDATESTATE_DOING}、
     * {@link #FLAG_UPDATESTATE_DONE}、
     * {@link #FLAG_UPDATESTATE_FAILED}<br/>
     * 
     * <br/>对应索引常量{@link #INDEX_UPDATE_TYPE}、
     * {@link #INDEX_UPDATE_STATE}、
     * {@link #INDEX_UPDATE_MESSAGE}、
     * {@link #INDEX_UPDATE_PROGRESS}</p>
     */
    public static final String ATTR_UPDATE= "update";
    /**
     * [可选属性]模块更新地址<br/>
     */
    public static final String ATTR_URL= "url";
    /**
     * [必要属性]模块当前版本号<br/>
     */
    public static final String ATTR_VERSION= "version";
    /**
     * [可选属性]模块最低安装版本号，当前版本小于此属性则需要更新<br/>
     */
    public static final String ATTR_MINVER= "minver";
    /**
     * [可选属性]是否是原生模块<br/>
     */
    public static final String ATTR_PUBLIC= "public";
    /**
     * [必要属性]模块更新计数
     */
    public static final String ATTR_UPDATECOUNT= "updateCount";
    /**
     * [可选属性]模块是否禁用
     */
    public static final String ATTR_DISABLE= "disable";
    /**
     * [可选属性]模块禁用理由
     */
    public static final String ATTR_DISABLEMSG= "disableMsg";
    /**
     * [必要属性]模块最后一次访问时间，取值可以是任意的Long型值
     */
    public static final String ATTR_VISIT= "visit";

    /**
     * [可选属性]模块上次更新时间，取值可以是任意的Long型值
     */
    public static final String ATTR_LASTUPDATE= "lastUpdate";

    public static final String ATTR_ICON= "icon";
    public static final String ATTR_TITLE= "title";
    public static final String ATTR_TIP= "tip";

    /**
     * Type and state flags both use "i" (install versus doing), so a flag only has meaning
     * together with the field index it was read from.
     */
    public static final String FLAG_UPDATETYPE_UPDATE= "u";// 通过下载更新文件进行更新
    public static final String FLAG_UPDATETYPE_INSTALL= "i";// 直接解压应用包进行更新
    public static final String FLAG_UPDATETYPE_BROKEN= "b";// 当前应用包存在问题，请重新安装应用
    
    public static final String FLAG_UPDATESTATE_REQUIRED= "r";
    public static final String FLAG_UPDATESTATE_DOING= "i";
    public static final String FLAG_UPDATESTATE_DONE= "d";
    public static final String FLAG_UPDATESTATE_FAILED= "f";

    /**
     * Example: "u|r|msg|0" split on SEPARATOR_UPDATE_PATTERN gives ["u","r","msg","0"], so index 0
     * is the update type, index 1 the state, index 2 the message and index 3 the progress.
     */
    public static final int INDEX_UPDATE_TYPE= 0;// 更新类型包含以下值：FLAG_UPDATETYPE_INSTALL、FLAG_UPDATETYPE_BROKEN、FLAG_UPDATETYPE_UPDATE
    public static final int INDEX_UPDATE_STATE= 1;// 更新状态包含以下值：FLAG_UPDATESTATE_REQUIRED、FLAG_UPDATESTATE_DOING、FLAG_UPDATESTATE_DONE、FLAG_UPDATESTATE_FAILED
    public static final int INDEX_UPDATE_MESSAGE= 2;
    public static final int INDEX_UPDATE_PROGRESS= 3;
    // 必须是上述最大索引值+1
    public static final int INDEXCOUNT_UPDATE= 4;
    public static final String SEPARATOR_UPDATE= "|";
    /**
     * String.split takes a regular expression, in which a bare "|" is an alternation of empty
     * patterns and would split between every character; the backslash makes it match the literal
     * bar.
     */
    public static final String SEPARATOR_UPDATE_PATTERN= "\\|";

    public static final String URL_PREFIX_SEPARATOR = "|";
    /**
     * Same escaping as SEPARATOR_UPDATE_PATTERN, for splitting URL strings; URL_PREFIX_SEPARATOR
     * is the unescaped form of the same character.
     */
    public static final String URL_PREFIX_SEPARATOR_PATTERN= "\\|";
    public static final String URL_PREFIX_HTML= "html";
    public static final String URL_PREFIX_WEB= "web";
    public static final String URL_PREFIX_APP= "app";
    public static final String URL_PREFIX_NATIVE= "native";
}
