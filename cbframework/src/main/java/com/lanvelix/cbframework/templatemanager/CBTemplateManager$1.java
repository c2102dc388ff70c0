package com.lanvelix.cbframework.templatemanager;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.common.util.CBXMLUtil;
import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.communication.CBFileDownloadListener;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.menu.CBBusinessManger;
import com.lanvelix.cbframework.menu.CBMenuManager;
import com.lanvelix.cbframework.taskexecutor.CBTask;

import java.io.File;

import org.dom4j.Node;

class CBTemplateManager$1 extends CBTask {
    private final String[] updateParams;
    private final String templateUrl;
    private final CBTemplateManager.TemplateUpdateListener listener;
    private final String uniformUrl;
    
    CBTemplateManager$1(String templateUrl, String[] updateParams, CBTemplateManager.TemplateUpdateListener listener, String uniformUrl) {
        this.templateUrl = templateUrl;
        this.updateParams = updateParams;
        this.listener = listener;
        this.uniformUrl = uniformUrl;
    }
    
    @Override
    public Object doTask() {
        return downloadTemplate();
    }
    
    public Void downloadTemplate() {
        try {
            CBCommunicationHelper.fileDownload(templateUrl, new CBFileDownloadListener() {
                
                @Override
                public void onData(long fileLength, long downLoadedSize) {
                    int progress = (int) (downLoadedSize * 100 / fileLength);
                    CBBusinessManger.setUpdateParams(uniformUrl, 3, String.valueOf(progress));
                    listener.onProgress(progress);
                }
                
                @Override
                public void onFinish() {
                    // 下载完了要验证数据
                    updateParams[3] = "100";
                    int errorCode = Integer.MAX_VALUE;
                    try {
                        String businessVersion = CBBusinessManger.getBusinessVersion(uniformUrl);
                        final File tmpZipFile = new File(CBConstant.PATH_RELEASE + templateUrl);
                        if (tmpZipFile.exists() == false || tmpZipFile.isFile() == false) {
                            errorCode = 3001;
                        } else if (tmpZipFile.length() > 0x200000) {// 2M
                            errorCode = 3002;
                        } else {
                            boolean fileOK = true;
                            CBResourceFile rf = new CBResourceFile(CBConstant.PATH_RELEASE + templateUrl);
                            if (rf != null && rf.isPass()) {
                                if ("".equals(businessVersion)) {// 未曾初始化
                                    CBBusinessManger.setBusinessVersion(uniformUrl, rf.getVersion());
                                } else if (CBVersionCodeUtil.compareVersionCode(rf.getVersionCode(), businessVersion) != 0) {
                                    errorCode = 3005;
                                    fileOK = false;
                                }
                            } else {
                                fileOK = false;
                                errorCode = 3004;
                            }
                            if (fileOK) {
                                errorCode = 0;
                            }
                        }
                        if (0 == errorCode) {
                            updateParams[1] = "d";
                        } else {
                            updateParams[1] = "f";
                        }
                    } catch (Exception e) {
                        updateParams[1] = "f";
                        CBLogger.t(e);
                    }
                    CBBusinessManger.setUpdateParams(uniformUrl, updateParams);
                    
                    if (errorCode == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(errorCode);
                    }
                    
                    CBLogger.d(CBXMLUtil.formatXML((Node) CBMenuManager.getRootMenu()));
                }
            });
        } catch (CBException e) {
            updateParams[1] = "f";
            listener.onFailed(0);
            CBLogger.t(e);
        }
        CBBusinessManger.setUpdateParams(uniformUrl, updateParams);
        return null;
    }
}
