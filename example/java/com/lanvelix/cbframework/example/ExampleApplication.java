/*
 * Configures the framework when the process starts. It registers the JSON business forms that the
 * framework uses to tell a success from an error and to build its own answers, and it declares the
 * one storage key that pages may keep, with its storage class. The provider and the storage keys
 * are set before CBFramework.initialization runs, and the security keyboard is installed after it.
 */
package com.lanvelix.cbframework.example;

import android.app.Application;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBJSONBusinessUtil;
import com.lanvelix.cbframework.securitykeyboard.impl.CBDefaultSecurityKeyboard;
import com.lanvelix.cbframework.storage.CBPrivateStorage;
import com.lanvelix.cbframework.storage.CBStorage;
import com.lanvelix.cbframework.storage.CBStorageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The host's start: the server's business forms, the keys pages may store (storage.do), the framework, its keyboard. */
public class ExampleApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CBJSONBusinessUtil.INSTANCE.setJSONBusinessProvider(new BusinessForms());
		Map<String, Class<? extends CBStorage>> keys = new HashMap<String, Class<? extends CBStorage>>();
		// This map allows only the key userName, and values under it go to CBPrivateStorage.
		keys.put("userName", CBPrivateStorage.class);
		CBStorageManager.config(keys);
		CBFramework.initialization(this);
		CBFramework.setSecurityKeyboard(CBDefaultSecurityKeyboard.INSTANCE);
	}

	/** The business forms the server writes: success {"result":0,...}, error {"result":1,"code":...,"message":...} */
	public static class BusinessForms implements CBJSONBusinessUtil.JSONBusinessProvider {
		public boolean isSuccess(JSONObject object) {
			// A null object or one without an integer result fails: {} gives optInt's default 1,
			// so it is not a success.
			return object != null && object.optInt("result", 1) == 0;
		}

		public JSONObject getSuccessBusiness() {
			return business(0, null, null);
		}

		public JSONObject getErrorBusiness(String code, String message) {
			return business(1, code, message);
		}

		private static JSONObject business(int result, String code, String message) {
			try {
				// putOpt skips null values, so the success business is just {"result":0}.
				return new JSONObject().put("result", result).putOpt("code", code).putOpt("message", message);
			} catch (JSONException e) {
				// The checked JSONException is rethrown unchecked, so the three provider methods
				// declare nothing.
				throw new IllegalStateException(e);
			}
		}
	}
}
