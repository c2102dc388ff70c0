package com.lanvelix.cbframework.templatemanager;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;
import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.security.CB3Des;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.menu.CBBusinessManger;
import com.lanvelix.cbframework.menu.CBMenuManager;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.taskexecutor.CBTaskExecuteService;
import com.lanvelix.cbframework.taskexecutor.CBTaskGroup;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.dom4j.Element;

public enum CBTemplateManager implements CBMenuConst {
    INSTANCE;
    
    static {
        templateKey = CBClientKeyStore.INSTANCE.getEncryptKey("html");
    }
    
    CBTemplateManager() {
        CBTaskExecuteService.addTaskGroup("templateupdate", new CBTaskGroup(Executors.newFixedThreadPool(3)));
    }
    
    private static final byte[] templateKey;
    
    public static void initialization() {
    }
    
    public static String getTemplateByUrl(String url) throws CBException {
        if (url == null)
            throw new CBInvalidParameterException("MPTM001");
        Closeable in = null;
        try {
            String businessVersion = CBBusinessManger.getBusinessVersion(url);
            String localTemplateFileUrl = convertTemplateUrl(url);
            CBResourceFile rf = new CBResourceFile(CBConstant.PATH_RELEASE + localTemplateFileUrl);
            if (rf.isPass() && CBVersionCodeUtil.compareVersionCode(rf.getVersionCode(), businessVersion) == 0) {
                byte[] decrypted = CB3Des.decrypt(CBStreamOperator.getInputStreamBytes(rf.getData()), templateKey);
                return new String(decrypted);
            } else {
                CBBusinessManger.setUpdateParams(url, 0, "b");
                for (Iterator<?> iterator = CBMenuManager.getMenusByXPath(String.format("//%s[starts-with(@%s,'%s%s')]", "menu", "url",
                        "html", "|")).iterator(); iterator.hasNext();) {
                    Element element = (Element) iterator.next();
                    CBMenuManager.markChange(element);
                }
                CBMenuManager.notifyChange();
                return "文件损坏!";
            }
        } catch (Exception e) {
            CBLogger.t(e);
            return "页面加载失败!";
        } finally {
            CBStreamOperator.close(in);
        }
    }
    
    /**
     * 服务器URL到本地URL的转换(非http)
     */
    public static String convertTemplateUrl(String url) {
        if (url == null)
            return null;
        try {
            url = CBBusinessManger.getUniformUrl(url, "html", false);
            // 在一级或者更多级目录
            int idx = url.lastIndexOf("/");
            String folder = idx == -1 ? "" : url.substring(0, idx + 1);
            url = idx == -1 ? url : url.substring(idx + 1);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(url.getBytes());
            baos.write(CBClientKeyStore.INSTANCE.getEncryptKey("html"));
            CBStreamOperator.close(baos);
            switch (1) {
                case 1:
                    return folder + CBConverter.bytesToHex(CBHash.getHashByBytes(1, baos.toByteArray()));
                case 2:
                    return folder + CBConverter.bytesToHex(CBHash.getHashByBytes(1, baos.toByteArray()));
                default:
                    return url;
            }
        } catch (Exception e) {
            CBLogger.t(e);
        }
        return url;
    }
    
    public static void updateTemplate(final String url, String version, final TemplateUpdateListener listener) {
        CBLogger.d("更新模板,url=" + url);
        // 查询该业务是否需要更新
        final String uniformUrl = CBBusinessManger.getUniformUrl(url, "html", true);
        if (uniformUrl == null) {
            listener.onFailed(4001);
            return;
        }
        final String[] updateParams;
        if (version == null) {
            updateParams = CBBusinessManger.getUpdateParams(uniformUrl);
            if (updateParams == null) {
                listener.onFailed(4002);
                return;
            }
        } else {
            CBBusinessManger.setBusinessVersion(uniformUrl, version);
            updateParams = new String[] { "i", "r", "", "0" };
        }
        if ("r".equals(updateParams[1]) == false && "f".equals(updateParams[1]) == false) {
            listener.onFailed(4002);
            CBLogger.d("不是需要更新的菜单,updateParams=" + CBBusinessManger.makeUpdateString(updateParams));
            return;
        }
        updateParams[1] = "i";
        updateParams[3] = "0";
        CBBusinessManger.setUpdateParams(url, updateParams);
        listener.onStart();
        
        final String templateUrl = convertTemplateUrl(url);
        CBTaskExecuteService.excute("templateupdate", new CBTemplateManager$1(templateUrl, updateParams, listener, uniformUrl));
    }
    
    public interface TemplateUpdateListener {
        void onStart();
        
        void onProgress(int progress);
        
        void onFailed(int errorCode);
        
        void onSuccess();
    }
}
