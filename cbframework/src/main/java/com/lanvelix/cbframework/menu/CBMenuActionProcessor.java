/*
 * Decides what selecting a menu item does. doAction records the visit and builds one int from
 * action-type bits and requirement bits. The action type comes from child elements, the url prefix
 * and, for html pages, the update state; the requirements are a minimum client version and login.
 * It masks that int with the caller's mask, then does nothing, starts a template update through
 * CBMenuManager, or hands the unmasked type and the item to CBMessageCenter.
 */
package com.lanvelix.cbframework.menu;

import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.util.CBAppUtil;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.security.CBSessionManager;

import org.dom4j.Element;

public enum CBMenuActionProcessor implements CBMenuConst {
    INSTANCE;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CLIENTUPDATEREQUIRE   = 1;
    public static final int TYPE_HANDSHAKEREQUIRE      = 2;
    public static final int TYPE_BUSINESSUPDATEREQUIRE = 4;
    public static final int TYPE_BUSINESSUPDATING      = 8;
    public static final int TYPE_LOGINREQUIRE          = 16;
    public static final int TYPE_SUBMENU   = 256;
    public static final int TYPE_OPENAPP   = 512;
    public static final int TYPE_OPENURL   = 1024;
    public static final int TYPE_WEBVIEW   = 2048;
    public static final int TYPE_NATIVE    = 4096;
    /**
     * Shifting 1 by 31 sets only the sign bit, so this equals Integer.MIN_VALUE and combines with
     * every other flag.
     */
    public static final int TYPE_NEWACTION = 1 << (Integer.SIZE - 1);
    
    public static final int MAKS_NONE    = 0;
    /**
     * MAKS_DEFAULT is 4 | 512 = 516, while MAKS_ALL sets all 32 bits and lets the type through
     * unchanged.
     */
    public static final int MAKS_DEFAULT = TYPE_BUSINESSUPDATEREQUIRE
                                         | TYPE_OPENAPP;
    public static final int MAKS_ALL     = 0xFFFFFFFF;
    
    public static void doAction(final Element menuItem, final int menuActionMask) {
        CBMenuManager.markVisit(menuItem);
        
        int type = TYPE_NONE;
        
        // requirements are collected apart from the action type
        int requireType = TYPE_NONE;
        
        // A missing minver compares as "0"; a positive result against the app's version name adds
        // the client-update requirement.
        if (CBVersionCodeUtil
                .compareVersionCode(menuItem.attributeValue("minver", "0"),
                                    CBAppUtil.getAppVersionName())
                > 0) {
            requireType |= TYPE_CLIENTUPDATEREQUIRE;
        }
        
        // Items are public unless the attribute says otherwise, and a non-public item needs login
        // only while the session state is below STATE_LOGIN.
        if (!"true".equalsIgnoreCase(menuItem.attributeValue("public", "true"))
                && CBSessionManager.getSessionState()
                   < CBSessionManager.STATE_LOGIN) {
            requireType |= TYPE_LOGINREQUIRE;
        }
        
        // Any child element makes the item a submenu, whatever its url.
        if (menuItem.elements().size() > 0) {
            type |= TYPE_SUBMENU;
        } else {
            String uri = menuItem.attributeValue("url");
            if (uri != null) {
                String uriParts[] = uri.split("\\|");
                // Only a url with exactly one '|' is classified; otherwise the type stays
                // TYPE_NONE apart from requirement bits.
                if (uriParts.length == 2) {
                    if ("web".equals(uriParts[0])) {
                        type |= TYPE_OPENURL;
                    } else if ("app".equals(uriParts[0])) {
                        type |= TYPE_OPENAPP;
                    } else if ("html".equals(uriParts[0])) {
                        String[] updateParams
                                = CBMenuManager.getUpdateParams(menuItem);
                        
                        if (updateParams == null) {
                            type |= TYPE_WEBVIEW;
                        } else {
                            String updateState = updateParams[INDEX_UPDATE_STATE];
                            
                            // State "d" opens the page directly. States "r" and "f" ask for a
                            // template update first, and "i" marks one under way.
                            if ("d".equals(updateState)) {
                                type |= TYPE_WEBVIEW;
                            } else if ("r".equals(updateState)
                                       || "f".equals(updateState)) {
                                type |= TYPE_BUSINESSUPDATEREQUIRE;
                            } else if ("i".equals(updateState)) {
                                type |= TYPE_BUSINESSUPDATING;
                            } else {
                                type |= TYPE_NEWACTION;
                            }
                        }
                    } else if ("native".equals(uriParts[0])) {
                        type |= TYPE_NATIVE;
                    } else {
                        type |= TYPE_NEWACTION;
                    }
                }
            }
        }
        // Requirements are ORed in last, so an item that also needs login or a newer client ends
        // up with several bits set.
        type |= requireType;
    
        // Only a masked value equal to one listed constant hits a case. Example: an html item in
        // state "r" that needs login gives 4 | 16 = 20. With MAKS_ALL, 20 reaches default and
        // becomes an event; with MAKS_DEFAULT, 20 & 516 = 4, and updateTemplate runs.
        switch (type & menuActionMask) {
            case TYPE_CLIENTUPDATEREQUIRE:
            case TYPE_BUSINESSUPDATING:
            case TYPE_OPENAPP:
            case TYPE_WEBVIEW:
            case TYPE_NATIVE:
            case TYPE_NEWACTION:
                break;
            case TYPE_BUSINESSUPDATEREQUIRE:
                CBMenuManager.updateTemplate(menuItem.attributeValue("id"));
                break;
            // Catches zero, TYPE_SUBMENU and combinations. The event carries the unmasked type, so
            // handlers also see bits the mask removed.
            default:
                // any other masked type is passed on as framework event 5003
                CBMessageCenter.riseFrameworkEvent(
                        CBMessageCenter.EVENT_MENUACTION,
                        type,
                        menuItem);
                break;
        }
    }
}
