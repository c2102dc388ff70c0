/*
 * Routes each data key to one registered storage. config maps key names to storage classes, and
 * registStorage maps each class to one instance. Every getter, put and remove looks the key up
 * through both maps and returns the default or does nothing when either lookup misses. commit
 * persists every registered storage, including ones no key is configured for. The two built-in
 * storages are registered by initialization only after a successful handshake, so reads before
 * then return defaults.
 */
package com.lanvelix.cbframework.storage;

import com.lanvelix.cbframework.CBFrameworkListener;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类为外向模块使用数据存储器的高层接口。<br>
 */
public enum CBStorageManager {
	
	INSTANCE;

	/**
	 * 应用层注册自定义存储器，该存储器可根据实际需要进行扩展。
	 * 已注册的CBSystemStorage不会被替换。
	 * @param storage  存储器实例。
	 */
	public static void registStorage(CBStorage storage){
		Class<? extends CBStorage> storageClass = storage.getClass();
		// Instances are keyed by runtime class, so a later registration replaces an earlier one of
		// the same class, except that once a CBSystemStorage is registered any further one is
		// ignored; e.g. registering CBPrivateStorage twice keeps the second, CBSystemStorage twice
		// keeps the first.
		if(!INSTANCE.storages.containsKey(storageClass) ||
			CBSystemStorage.class!=storageClass || CBPrivateStorage.class==storageClass){
			INSTANCE.storages.put(storageClass, storage);
		}
	}
	
	/**
	 * 由应用层进行共享数据配置。<br>
	 * 配置规则如下：<br>
	 * ----------------------------------------------------------<br>
	 * 配置表的键为共享数据的唯一名<br>
	 * 配置表的值为存储器Class,框架根据该Class得到对应的存储器
	 * 实例。<br>
	 * ----------------------------------------------------------<br>
	 * @param configs 配置表
	 */
	public static void config(Map<String, Class<? extends CBStorage>> configs){
		// Replaces the whole key table with a copy, so later edits to the caller's map have no
		// effect and keys from an earlier config call are dropped.
		INSTANCE.storageClasses = new HashMap<String,Class<? extends CBStorage>>(configs);
	}
	
	private Map<Class<? extends CBStorage>,CBStorage> storages = new HashMap<Class<? extends CBStorage>,CBStorage>();
	private Map<String,Class<? extends CBStorage>> storageClasses = new HashMap<String,Class<? extends CBStorage>>();

	private CBStorageManager() {
		
	}
	

	/**
	 * Unlike the other accessors this is an instance method; it returns INSTANCE for chaining, or
	 * null when the key is unconfigured, its class has no registered storage, or the storage's put
	 * returns false. Nothing is persisted until commit.
	 */
	public CBStorageManager put(String key, Object value){
		Class<?> storageClass = INSTANCE.storageClasses.get(key);
		CBStorage storage = INSTANCE.storages.get(storageClass);
		if(storage!=null&&storage.put(key, value)){
			return INSTANCE;
		}
		return null;
	}
	
	/**
	 * 获取String类型数据，等效于getString(key,null);
	 * @param key
	 * @return
	 */
	public static String getString(String key){
		return getString(key, null);
	}
	
	/**
	 * 获取指定的String类型数据。
	 * @param key 数据key
	 * @param defaultValue 默认值
	 * @return
	 */
	public static String getString(String key, String defaultValue){
		// An unconfigured key gives a null class, and registStorage never stores under null, so
		// the lookup yields null and the default is returned; the other getters follow the same
		// pattern.
		CBStorage storage = INSTANCE.storages.get(INSTANCE.storageClasses.get(key));
		if(storage!=null){
			return storage.getString(key, defaultValue);
		}else{
			return defaultValue;
		}
	}
	

	/**
	 * 获取Boolean类型数据，等效于getBoolean(key,false);
	 * @param key
	 * @return
	 */
	public static boolean getBoolean(String key){
		return getBoolean(key, false);
	}
	
	/**
	 * 获取指定的Boolean类型数据。
	 * @param key 数据key
	 * @param defaultValue 默认值
	 * @return
	 */
	public static boolean getBoolean(String key, boolean defaultValue){
		CBStorage storage = INSTANCE.storages.get(INSTANCE.storageClasses.get(key));
		if(storage!=null){
			return storage.getBoolean(key, defaultValue);
		}else{
			return defaultValue;
		}
	}
	

	/**
	 * 获取Double类型数据，等效于getDouble(key,0);
	 * @param key
	 * @return
	 */
	public static double getDouble(String key){
		return getDouble(key, 0);
	}

	/**
	 * 获取指定的Double类型数据。
	 * @param key 数据key
	 * @param defaultValue 默认值
	 * @return
	 */
	public static double getDouble(String key, double defaultValue){
		CBStorage storage = INSTANCE.storages.get(INSTANCE.storageClasses.get(key));
		if(storage!=null){
			return storage.getDouble(key, defaultValue);
		}else{
			return defaultValue;
		}
	}
	
	/**
	 * 获取int类型数据，等效于getInt(key,0);
	 * @param key
	 * @return
	 */
	public static int getInt(String key){
		return getInt(key, 0);
	}
	
	/**
	 * 获取指定的int类型数据。
	 * @param key 数据key
	 * @param defaultValue 默认值
	 * @return
	 */
	public static int getInt(String key, int defaultValue){
		CBStorage storage = INSTANCE.storages.get(INSTANCE.storageClasses.get(key));
		if(storage!=null){
			return storage.getInt(key, defaultValue);
		}else{
			return defaultValue;
		}
	}

	/**
	 * 获取long类型数据，等效于getLong(key,0);
	 * @param key
	 * @return
	 */
	public static long getLong(String key){
		return getLong(key, 0);
	}
	
	/**
	 * 获取指定的long类型数据。
	 * @param key 数据key
	 * @param defaultValue 默认值
	 * @return
	 */
	public static long getLong(String key, long defaultValue){

		CBStorage storage = INSTANCE.storages.get(INSTANCE.storageClasses.get(key));
		if(storage!=null){
			return storage.getLong(key, defaultValue);
		}else{
			return defaultValue;
		}
	}
	
	/**
	 * 获取Object类型数据，等效于get(key,null);
	 * @param key
	 * @return
	 */
	public static Object get(String key){
		return get(key, null);
	}
	
	/**
	 * 获取指定的Object类型数据。
	 * @param key 数据key
	 * @param defaultValue 默认值
	 * @return
	 */
	public static Object get(String key, Object defaultValue){
		CBStorage storage = INSTANCE.storages.get(INSTANCE.storageClasses.get(key));
		if(storage!=null){
			return storage.get(key, defaultValue);
		}else{
			return defaultValue;
		}
	}
	
	/**
	 * 根据指定的key，在数据存储器中删除对应的数据。
	 * @param key 数据key.
	 */
	public static void remove(String key){
		// Unknown keys are ignored silently, and the removal is persisted only by a later commit.
		Class<?> storageClass = INSTANCE.storageClasses.get(key);
		CBStorage storage = INSTANCE.storages.get(storageClass);
		if(storage!=null){
			storage.remove(key);
		}
	}

	/**
	 * 将数据存储器中的数据提交保存。
	 * @return 操作成功与否。
	 */
	public static boolean commit(){
		// Starts true so an empty registry counts as success; every storage is committed even
		// after one fails, and any single failure makes the result false.
		boolean result = true;
		for(Map.Entry<Class<? extends CBStorage>,CBStorage> entry:INSTANCE.storages.entrySet()){
			CBStorage storage =  entry.getValue();
			if(storage!=null){
				if(!storage.commit())result = false;
			}
		}
		return result;
	}

	public static void initialization(){
		// The listener stays registered through failed handshakes and removes itself after the
		// first successful one.
		CBMessageCenter.addListener(new CBFrameworkListener.InitResultListener() {
			
			public void onMeunUpdateResult(boolean result) {				
			}
			
			public void onManifestCheckResult(boolean result) {				
			}
			
			public void onHandshakeResult(boolean result) {
				if(result){
					CBLogger.d("初始化内置默认存储器...");
					// Each constructor loads and decrypts its saved data here; without a bind key
					// that storage starts empty.
					CBStorageManager.registStorage(new CBSystemStorage());
					CBStorageManager.registStorage(new CBPrivateStorage());
					CBMessageCenter.removeListener(this);
				}
			}

			@Override
			public void onDataPrepareResult(boolean result) {
			}
		});
	}
	
}
