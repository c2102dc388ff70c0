/*
 * Serves HTML templates stored as signed, 3DES-encrypted files and downloads new ones in the
 * background. getTemplateByUrl maps a URL to its hashed local file name, checks the file's
 * signature and its version against the business version, and returns the decrypted text. For a
 * bad file it flags the business for update and returns a message string instead. updateTemplate
 * checks the business's update parameters, marks them in progress and queues a
 * TemplateDownloadTask in the three-thread templateupdate group. That task's download callbacks
 * verify the file, record done or failed, and report to the listener.
 */
package com.lanvelix.cbframework.templatemanager;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.CBErrorCode;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;
import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.security.CB3Des;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.common.util.CBXMLUtil;
import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.communication.CBFileDownloadListener;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.menu.CBBusinessManger;
import com.lanvelix.cbframework.menu.CBMenuManager;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.security.CBDataPackage;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskExecuteService;
import com.lanvelix.cbframework.taskexecutor.CBTaskGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.dom4j.Element;

public enum CBTemplateManager implements CBMenuConst {
    INSTANCE;
    
    static {
        // Runs after INSTANCE is constructed, because enum constants are initialized first, so the
        // constructor must not read templateKey.
        templateKey = CBClientKeyStore.INSTANCE.getEncryptKey("html");
    }
    
    CBTemplateManager() {
        // Registers the pool that updateTemplate uses, once, when the enum class is first
        // initialized.
        CBTaskExecuteService.addTaskGroup("templateupdate", new CBTaskGroup(Executors.newFixedThreadPool(3)));
    }
    
    private static final byte[] templateKey;
    
    /**
     * Calling it forces class initialization, which registers the task group and loads the key.
     */
    public static void initialization() {
    }
    
    public static String getTemplateByUrl(String url) throws CBException {
        // A null url throws before the try block; every later error is returned as message text
        // instead of thrown.
        if (url == null)
            throw new CBInvalidParameterException("MPTM001");
        try {
            String businessVersion = CBBusinessManger.getBusinessVersion(url);
            String localTemplateFileUrl = convertTemplateUrl(url);
            CBResourceFile rf = new CBResourceFile(CBConstant.PATH_RELEASE + localTemplateFileUrl);
            // Needs both a passing signature and an exact version match with the recorded business
            // version; the payload stream has no trailer, so it goes straight to 3DES.
            if (rf.isPass() && CBVersionCodeUtil.compareVersionCode(rf.getVersionCode(), businessVersion) == 0) {
                byte[] decrypted = CB3Des.decrypt(CBStreamOperator.getInputStreamBytes(rf.getData()), templateKey);
                // Decodes with the platform default charset.
                return new String(decrypted);
            } else {
                // For a bad or outdated file, the business update type is set to b, every menu
                // whose url starts with html| is marked changed, and the menu manager is notified.
                // The caller gets the message text in place of the page.
                CBBusinessManger.setUpdateParams(url, INDEX_UPDATE_TYPE, "b");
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
            // Example: a/b/page splits into folder a/b/ and name page; only the name is hashed, so
            // the directory layout is kept.
            String folder = idx == -1 ? "" : url.substring(0, idx + 1);
            url = idx == -1 ? url : url.substring(idx + 1);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(url.getBytes());
            // The name bytes followed by the html key bytes are hashed with MD5, so one name
            // always maps to the same hex file name for a given key.
            baos.write(CBClientKeyStore.INSTANCE.getEncryptKey("html"));
            CBStreamOperator.close(baos);
            return folder + CBConverter.bytesToHex(CBHash.getHashByBytes(CBDataPackage.FLAG_HASH_MD5, baos.toByteArray()));
        } catch (Exception e) {
            CBLogger.t(e);
        }
        // On error, the url as last assigned is returned; if getUniformUrl returned null, the
        // NullPointerException lands in the catch and null is returned.
        return url;
    }
    
    public static void updateTemplate(final String url, String version, final TemplateUpdateListener listener) {
        CBLogger.d("更新模板,url=" + url);
        // 查询该业务是否需要更新
        final String uniformUrl = CBBusinessManger.getUniformUrl(url, "html", true);
        // Failures before the task is queued call the listener on the caller's thread and return,
        // so listener must not be null.
        if (uniformUrl == null) {
            listener.onFailed(CBErrorCode.INVALID_URL);
            return;
        }
        final String[] updateParams;
        // Without a version, the stored parameters decide. With a version, the business version is
        // overwritten and a fresh array is used, which must hold r or f in its INDEX_UPDATE_STATE
        // slot to pass the check below.
        if (version == null) {
            updateParams = CBBusinessManger.getUpdateParams(uniformUrl);
            if (updateParams == null) {
                listener.onFailed(CBErrorCode.INVALID_UPDATESTATE);
                return;
            }
        } else {
            CBBusinessManger.setBusinessVersion(uniformUrl, version);
            updateParams = new String[] { "i", "r", "", "0" };
        }
        // Only businesses in state r or f may update; because state i is saved before onStart, a
        // repeat call during a running update fails here.
        if ("r".equals(updateParams[INDEX_UPDATE_STATE]) == false && "f".equals(updateParams[INDEX_UPDATE_STATE]) == false) {
            listener.onFailed(CBErrorCode.INVALID_UPDATESTATE);
            CBLogger.d("不是需要更新的菜单,updateParams=" + CBBusinessManger.makeUpdateString(updateParams));
            return;
        }
        updateParams[INDEX_UPDATE_STATE] = "i";
        updateParams[INDEX_UPDATE_PROGRESS] = "0";
        CBBusinessManger.setUpdateParams(url, updateParams);
        listener.onStart();
        
        // The task downloads to the same hashed name that getTemplateByUrl later reads.
        final String templateUrl = convertTemplateUrl(url);
        CBTaskExecuteService.excute("templateupdate", new TemplateDownloadTask(templateUrl, updateParams, listener, uniformUrl));
    }
    
    public interface TemplateUpdateListener {
        void onStart();
        
        void onProgress(int progress);
        
        void onFailed(int errorCode);
        
        void onSuccess();
    }
    
    /**
     * Carries one update to the worker thread; updateParams is the same array updateTemplate
     * saved, and the download callbacks change it and save it again.
     */
    private static class TemplateDownloadTask extends CBTask {
        private final String[] updateParams;
        private final String templateUrl;
        private final TemplateUpdateListener listener;
        private final String uniformUrl;

        TemplateDownloadTask(String templateUrl, String[] updateParams, TemplateUpdateListener listener, String uniformUrl) {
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
                        // Percentage from byte counts: 512 of 2048 bytes downloaded gives 25. It
                        // is saved on the uniform URL and passed to the listener.
                        int progress = (int) (downLoadedSize * 100 / fileLength);
                        CBBusinessManger.setUpdateParams(uniformUrl, INDEX_UPDATE_PROGRESS, String.valueOf(progress));
                        listener.onProgress(progress);
                    }

                    @Override
                    public void onFinish() {
                        // 下载完了要验证数据
                        updateParams[INDEX_UPDATE_PROGRESS] = "100";
                        // Starts at Integer.MAX_VALUE so that only an explicit 0 counts as
                        // success; if an exception occurs before a code is chosen, onFailed
                        // receives MAX_VALUE.
                        int errorCode = Integer.MAX_VALUE;
                        try {
                            String businessVersion = CBBusinessManger.getBusinessVersion(uniformUrl);
                            final File tmpZipFile = new File(CBConstant.PATH_RELEASE + templateUrl);
                            if (tmpZipFile.exists() == false || tmpZipFile.isFile() == false) {
                                errorCode = CBErrorCode.FILE_NOT_FOUND;
                            } else if (tmpZipFile.length() > 0x200000) {// 2M
                                errorCode = CBErrorCode.FILE_TOO_LARGE;
                            } else {
                                boolean fileOK = true;
                                CBResourceFile rf = new CBResourceFile(CBConstant.PATH_RELEASE + templateUrl);
                                if (rf != null && rf.isPass()) {
                                    // An empty business version takes the downloaded file's
                                    // version; otherwise the file's version code must compare
                                    // equal to the recorded one.
                                    if ("".equals(businessVersion)) {// 未曾初始化
                                        CBBusinessManger.setBusinessVersion(uniformUrl, rf.getVersion());
                                    } else if (CBVersionCodeUtil.compareVersionCode(rf.getVersionCode(), businessVersion) != 0) {
                                        errorCode = CBErrorCode.INVALID_VERSION;
                                        fileOK = false;
                                    }
                                } else {
                                    fileOK = false;
                                    errorCode = CBErrorCode.INVALID_SIGN;
                                }
                                if (fileOK) {
                                    errorCode = 0;
                                }
                            }
                            // State d means success and f means failure; f lets updateTemplate
                            // accept a retry.
                            if (0 == errorCode) {
                                updateParams[INDEX_UPDATE_STATE] = "d";
                            } else {
                                updateParams[INDEX_UPDATE_STATE] = "f";
                            }
                        } catch (Exception e) {
                            updateParams[INDEX_UPDATE_STATE] = "f";
                            CBLogger.t(e);
                        }
                        CBBusinessManger.setUpdateParams(uniformUrl, updateParams);

                        if (errorCode == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onFailed(errorCode);
                        }

                        // Logs the whole formatted menu tree after each finished download.
                        CBLogger.d(CBXMLUtil.formatXML(CBMenuManager.getRootMenu()));
                    }
                });
            } catch (CBException e) {
                // A download error marks the update failed and reports error code 0 to the
                // listener.
                updateParams[INDEX_UPDATE_STATE] = "f";
                listener.onFailed(0);
                CBLogger.t(e);
            }
            // Saves the shared array again after fileDownload returns, with whatever state the
            // callbacks have set by then.
            CBBusinessManger.setUpdateParams(uniformUrl, updateParams);
            return null;
        }
    }
}
