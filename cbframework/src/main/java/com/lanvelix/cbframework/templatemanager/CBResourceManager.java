/*
 * Keeps the signed resource manifest resource.json, and the release files it lists, in step with
 * the bundled assets and the server. initialization loads and verifies the manifest and falls back
 * to a backup copy. unpackResource extracts the bundled data.zip when its MD5 has changed.
 * updateResourceManifest syncs the manifest and then backs up or restores the release directory
 * when its VERSION changes. checkResource reads the manifest those steps loaded and downloads
 * again any listed file whose signature or hash fails, and both update methods record a state and
 * raise a framework event with it.
 */
package com.lanvelix.cbframework.templatemanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBInitializationException;
import com.lanvelix.cbframework.common.menu.CBMenuConst;
import com.lanvelix.cbframework.common.util.CBAppUtil;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBFileOperator;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBJSONFile;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.common.util.CBVersionCodeUtil;
import com.lanvelix.cbframework.common.util.CBXMLFile;
import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.security.CBDataPackage;
import com.lanvelix.cbframework.security.CBSessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum CBResourceManager implements CBMenuConst {
    INSTANCE;
    
    
    private CBResourceFile resourceFile;
    /**
     * Null until loadManifest or updateResourceManifest succeeds; while it is null, checkResource
     * dereferences it and ends with state FAILED.
     */
    private JSONObject manifest;
    /**
     * Both state fields hold CBConstant states: DOING while their method runs, then DONE or
     * FAILED; the static getters below read them.
     */
    private int checkState;
    private int manifestUpdateState;
    
    public static void initialization() throws CBInitializationException {
        File resourceConfig = new File(CBConstant.PATH_RELEASE + "resource.json");
        // The backup's file name is a hash string built from the main file's absolute path and
        // name, and the backup sits beside the main file in the release directory.
        File resourceConfigBackup = new File(CBConstant.PATH_RELEASE + CBClientKeyStore.makeHashString(resourceConfig.getAbsolutePath(), "resource.json".getBytes()));
        // Attempt 0 loads the main file, attempt 1 first restores it from the backup, and attempt
        // 2 loads the main file once more; the first success returns, and three failures throw.
        for (int attempt = 0; attempt <= 2; attempt++) {
            boolean failed = false;
            if (attempt == 1) {// 读取主目录失败
                try {
                    CBFileOperator.copyFile(resourceConfigBackup, resourceConfig);
                } catch (IOException e) {
                    failed = true;
                }
            }
            // If the restore failed there is nothing new to load, so the loop moves straight to
            // the last attempt.
            if (failed) {
                continue;
            }
            if (INSTANCE.loadManifest() == false) {
                continue;
            }
            if (attempt != 1) {// 未从备份恢复时才需要备份
                try {
                    CBFileOperator.copyFile(resourceConfig, resourceConfigBackup);
                } catch (IOException e) {
                    CBLogger.d("备份配置文件失败: " + e.getMessage());
                }
            }
            return;
        }
        throw new CBInitializationException(INSTANCE.getClass().getName() + "初始化失败!");
    }
    
    private boolean loadManifest() {
        // The signature check runs first, and the JSON parse runs only for a file that passes;
        // either failure returns false so initialization tries its next attempt.
        resourceFile = new CBResourceFile(CBConstant.PATH_RELEASE + "resource.json");
        if (resourceFile.isPass()) {
            try {
                manifest = new CBJSONFile(CBConstant.PATH_RELEASE + "resource.json");
                return true;
            } catch (JSONException e) {
                CBLogger.t(e);
            }
        }
        return false;
    }
    
    /**
     * 资源解压
     */
    public static void unpackResource() throws CBInitializationException {
        String zipHash;
        InputStream in = null;
        try {
            in = CBFileOperator.getFileStream("file:///android_asset/data.zip");
            // The MD5 of the bundled archive decides whether the archive must be extracted again.
            zipHash = CBConverter.bytesToHex(CBHash.getHashByInputStream(CBDataPackage.FLAG_HASH_MD5, in));
        } catch (CBException e) {
            throw new CBInitializationException("MPTM006");
        } finally {
            CBStreamOperator.close(in);
        }
        SharedPreferences spMisc = CBFramework.getApplication().getSharedPreferences("misc", Context.MODE_PRIVATE);
        // The app version name and code are written on every call, whether or not extraction runs.
        spMisc.edit().putString("client_version", CBAppUtil.getAppVersionName()).commit();
        spMisc.edit().putInt("client_versioncode", CBAppUtil.getAppVersionCode()).commit();
        String hash = spMisc.getString("hash_datazip", "");
        // With no stored hash, the empty default does not match, so extraction runs. The hash is
        // saved only after unzip and signing both succeed, so a failed extraction is retried on
        // the next launch.
        if (hash.equals(zipHash) == false) {
            try {
                CBFileOperator.unZip("file:///android_asset/data.zip", CBConstant.PATH_RELEASE);
                signXmlFile(CBConstant.PATH_RELEASE + "menu.xml", "menu.xml");
                signXmlFile(CBConstant.PATH_RELEASE + "business.xml", "business.xml");
                spMisc.edit().putString("hash_datazip", zipHash).commit();
            } catch (CBException e) {
                throw new CBInitializationException(e, "MPTM007");
            }
        }
    }
    
    private static void signXmlFile(String xmlFile, String keyName) {
        // Only a file whose signature passes is rewritten through CBXMLFile with the DOM hash key
        // for its name; a failing file is left as extracted.
        CBResourceFile rf = new CBResourceFile(xmlFile);
        if (rf.isPass()) {
            CBXMLFile xf = new CBXMLFile(xmlFile, false);
            xf.setDomHashKey(CBClientKeyStore.INSTANCE.getEncryptKey(keyName));
            xf.store();
        }
    }
    
    public static void updateResourceManifest() {
        try {
            INSTANCE.manifestUpdateState = CBConstant.STATE_DOING;
            String version = null;
            // This is the version before the sync. If no manifest is loaded yet, it is taken from
            // the fetched manifest below, which makes the difference zero so no directory is
            // copied.
            if (INSTANCE.manifest != null) {
                version = INSTANCE.manifest.getString("VERSION");
            }
            // Syncing needs a network connection and a finished session handshake; without them
            // the state is FAILED, but the local manifest is still read again below.
            if (CBFramework.getCurrentNetworkState() > CBFramework.STATE_NET_NULL && CBSessionManager.getHandshakeState() == CBConstant.STATE_DONE) {
                try {
                    CBCommunicationHelper.fileSync("resource.json");
                    INSTANCE.manifestUpdateState = CBConstant.STATE_DONE;
                } catch (Exception e) {
                    INSTANCE.manifestUpdateState = CBConstant.STATE_FAILED;
                }
            } else {
                INSTANCE.manifestUpdateState = CBConstant.STATE_FAILED;
            }
            byte[] buff = CBFramework.getFileContent("resource.json");
            // The manifest is replaced even when the sync failed, using whatever resource.json
            // content getFileContent returns.
            INSTANCE.manifest = new JSONObject(new String(buff));
            if (version == null) {
                version = INSTANCE.manifest.getString("VERSION");
            }
            // A positive difference refreshes the backup: the old backup is deleted and the
            // release tree copied over it. A negative difference replaces the release tree with
            // the backup, but only when a backup exists. Copy errors are ignored and do not change
            // the state.
            int diff = CBVersionCodeUtil.compareVersionCode(INSTANCE.manifest.getString("VERSION"), version);
            if (diff != 0) {
                if (diff > 0) {
                    CBFileOperator.deleteFile(CBConstant.PATH_BACKUP);
                    try {
                        CBFileOperator.copyDirectiory(CBConstant.PATH_RELEASE, CBConstant.PATH_BACKUP, false);
                    } catch (Exception e) {
                    }
                } else if (diff < 0) {
                    if (new File(CBConstant.PATH_BACKUP).exists()) {
                        CBFileOperator.deleteFile(CBConstant.PATH_RELEASE);
                        try {
                            CBFileOperator.copyDirectiory(CBConstant.PATH_BACKUP, CBConstant.PATH_RELEASE, false);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            INSTANCE.manifestUpdateState = CBConstant.STATE_FAILED;
        }
        // The event is raised on every path and carries DONE or FAILED.
        CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_RESOURCEMANIFESTUPDATE, INSTANCE.manifestUpdateState);
    }
    
    public static void checkResource() {
        try {
            INSTANCE.checkState = CBConstant.STATE_DOING;
            // FILELIST holds two parallel arrays: KEY entry i names a file under the release
            // directory, and VALUE entry i is its expected hex hash.
            JSONObject fileList = INSTANCE.manifest.getJSONObject("FILELIST");
            JSONArray fileNames = fileList.getJSONArray("KEY");
            JSONArray fileHashes = fileList.getJSONArray("VALUE");
            for (int i = 0; i < fileNames.length(); i++) {
                try {
                    CBResourceFile rf = new CBResourceFile(CBConstant.PATH_RELEASE + fileNames.getString(i));
                    // A file is valid only if its signature passes and its computed hash equals
                    // the manifest value as an exact string; any other file is downloaded again
                    // with no listener.
                    if (rf.isPass() && fileHashes.getString(i).equals(rf.getHash())) {
                        CBLogger.d("O 验证已通过->" + fileNames.getString(i));
                    } else {
                        CBLogger.d("X 验证未通过->" + fileNames.getString(i));
                        CBCommunicationHelper.fileDownload(fileNames.getString(i), null);
                    }
                } catch (Exception e) {
                    CBLogger.t(e);
                    // An error on one file aborts the whole loop and ends with state FAILED, so
                    // the files after it are not checked.
                    throw new CBException("文件验证失败");
                }
            }
            INSTANCE.checkState = CBConstant.STATE_DONE;
        } catch (Exception e) {
            INSTANCE.checkState = CBConstant.STATE_FAILED;
        }
        CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_RESOURCECHECK, INSTANCE.checkState);
    }
    
    public static int getResourceCheckState() {
        return INSTANCE.checkState;
    }
    
    public static int getResourceManifestUpdateState() {
        return INSTANCE.manifestUpdateState;
    }
    
}
