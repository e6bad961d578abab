// Stand-in for the host server's keyed data object interface: only the members the project calls.
package com.smartfoxserver.entities.data;

import java.util.Collection;
import java.util.Set;

public interface ISFSObject
{
	SFSDataWrapper get(String key);
	boolean containsKey(String key);
	boolean isNull(String key);
	Set<String> getKeys();

	String getString(String key);
	String getText(String key);
	int getInt(String key);
	long getLong(String key);
	byte getByte(String key);
	boolean getBool(String key);
	byte[] getByteArray(String key);
	Collection<String> getStringArray(String key);
	Collection<Boolean> getBoolArray(String key);
	ISFSObject getSFSObject(String key);
	ISFSArray getSFSArray(String key);

	void putNull(String key);
	void putString(String key, String value);
	void putText(String key, String value);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putDouble(String key, double value);
	void putFloat(String key, float value);
	void putBool(String key, boolean value);
	void putIntArray(String key, Collection<Integer> value);
	void putLongArray(String key, Collection<Long> value);
	void putDoubleArray(String key, Collection<Double> value);
	void putBoolArray(String key, Collection<Boolean> value);
	void putStringArray(String key, Collection<String> value);
	void putSFSObject(String key, ISFSObject value);
	void putSFSArray(String key, ISFSArray value);

	String toJson();
}
