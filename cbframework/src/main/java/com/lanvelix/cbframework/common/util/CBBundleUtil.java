/*
 * Puts any object into an Android Bundle by wrapping it in a Parcelable holder whose writeToParcel
 * writes nothing. The payload therefore lives only in the in-memory Bundle, and getObject unwraps
 * it after a type check.
 */
package com.lanvelix.cbframework.common.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CBBundleUtil {
	private static class FakeParcelable implements Parcelable {
		Object payload;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
		}
	}

	public static <T> void putObject(Class<T> clazz, Bundle bundle, String key, T value) {
		FakeParcelable parcelable = new FakeParcelable();
		parcelable.payload = value;
		bundle.putParcelable(key, parcelable);
	}

	public static <T> T getObject(Class<T> clazz, Bundle bundle, String key) {
		if (bundle != null) {
			Object obj = bundle.get(key);
			// Returns null when the bundle is null, the key is absent, the value is not the
			// holder, or the payload is not of clazz. A null payload also gives null.
			if ((obj instanceof FakeParcelable) && clazz.isInstance(((FakeParcelable) obj).payload)) {
				return clazz.cast(((FakeParcelable) obj).payload);
			}
		}
		return null;
	}
}
