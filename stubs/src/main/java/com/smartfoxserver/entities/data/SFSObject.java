// Stand-in for the host server's keyed data object: a plain in-memory, insertion-ordered map of raw values.
package com.smartfoxserver.entities.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SFSObject implements ISFSObject
{
	final Map<String, Object> data = new LinkedHashMap<>();

	public static SFSObject newFromJsonData(String json)
	{
		return (SFSObject) parse(new JSONTokener(json));
	}

	public SFSDataWrapper get(String key)
	{
		return data.containsKey(key) ? new SFSDataWrapper(data.get(key)) : null;
	}

	public boolean containsKey(String key)
	{
		return data.containsKey(key);
	}

	public boolean isNull(String key)
	{
		return data.containsKey(key) && data.get(key) == null;
	}

	public Set<String> getKeys()
	{
		return data.keySet();
	}

	public String getString(String key)
	{
		return (String) data.get(key);
	}

	public String getText(String key)
	{
		return getString(key);
	}

	/**
	 * A missing key or a stored null reads as 0 here, and the same holds for getLong and getByte;
	 * SmartFoxServer's getInt returns an Integer, which is null when the key is missing.
	 */
	public int getInt(String key)
	{
		return number(key).intValue();
	}

	public long getLong(String key)
	{
		return number(key).longValue();
	}

	public byte getByte(String key)
	{
		return number(key).byteValue();
	}

	/**
	 * A missing key or a stored null reads as false here; SmartFoxServer's getBool returns a
	 * Boolean, which is null when the key is missing.
	 */
	public boolean getBool(String key)
	{
		Object value = data.get(key);
		return value != null && (Boolean) value;
	}

	public byte[] getByteArray(String key)
	{
		Object value = data.get(key);

		if (value instanceof String text)
			return Base64.getDecoder().decode(text);

		if (value instanceof SFSArray arr)
		{
			byte[] bytes = new byte[arr.size()];

			for (int i = 0; i < bytes.length; i++)
				bytes[i] = ((Number) arr.getElementAt(i)).byteValue();

			return bytes;
		}

		return (byte[]) value;
	}

	public Collection<String> getStringArray(String key)
	{
		return list(key);
	}

	public Collection<Boolean> getBoolArray(String key)
	{
		return list(key);
	}

	public ISFSObject getSFSObject(String key)
	{
		return (ISFSObject) data.get(key);
	}

	public ISFSArray getSFSArray(String key)
	{
		Object value = data.get(key);

		if (value instanceof Collection<?> items)
		{
			SFSArray arr = new SFSArray();
			arr.data.addAll(items);
			return arr;
		}

		return (ISFSArray) value;
	}

	public void putNull(String key)
	{
		data.put(key, null);
	}

	public void putString(String key, String value)
	{
		data.put(key, value);
	}

	public void putText(String key, String value)
	{
		data.put(key, value);
	}

	public void putInt(String key, int value)
	{
		data.put(key, value);
	}

	public void putLong(String key, long value)
	{
		data.put(key, value);
	}

	public void putDouble(String key, double value)
	{
		data.put(key, value);
	}

	public void putFloat(String key, float value)
	{
		data.put(key, value);
	}

	public void putBool(String key, boolean value)
	{
		data.put(key, value);
	}

	public void putIntArray(String key, Collection<Integer> value)
	{
		data.put(key, value);
	}

	public void putLongArray(String key, Collection<Long> value)
	{
		data.put(key, value);
	}

	public void putDoubleArray(String key, Collection<Double> value)
	{
		data.put(key, value);
	}

	public void putBoolArray(String key, Collection<Boolean> value)
	{
		data.put(key, value);
	}

	public void putStringArray(String key, Collection<String> value)
	{
		data.put(key, value);
	}

	public void putSFSObject(String key, ISFSObject value)
	{
		data.put(key, value);
	}

	public void putSFSArray(String key, ISFSArray value)
	{
		data.put(key, value);
	}

	public String toJson()
	{
		StringBuilder sb = new StringBuilder();
		write(this, sb);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toJson();
	}

	// A missing key reads as 0; any stored Number is read by every typed getter
	private Number number(String key)
	{
		Object value = data.get(key);
		return value == null ? 0 : (Number) value;
	}

	// The elements of a stored Collection or SFSArray, as a new list
	@SuppressWarnings("unchecked")
	private <T> List<T> list(String key)
	{
		Object value = data.get(key);

		if (value instanceof SFSArray arr)
			return new ArrayList<>((List<T>) arr.data);

		return value == null ? null : new ArrayList<>((Collection<T>) value);
	}

	// JSON text: objects keep their key order, collections become arrays, byte[] becomes base64
	static void write(Object value, StringBuilder sb)
	{
		if (value instanceof SFSObject obj)
		{
			sb.append('{');
			String sep = "";

			for (Map.Entry<String, Object> entry : obj.data.entrySet())
			{
				sb.append(sep).append(JSONObject.quote(entry.getKey())).append(':');
				write(entry.getValue(), sb);
				sep = ",";
			}

			sb.append('}');
		}
		else if (value instanceof SFSArray || value instanceof Collection)
		{
			sb.append('[');
			String sep = "";

			for (Object item : value instanceof SFSArray arr ? arr.data : (Collection<?>) value)
			{
				sb.append(sep);
				write(item, sb);
				sep = ",";
			}

			sb.append(']');
		}
		else if (value instanceof byte[] bytes)
			sb.append(JSONObject.quote(Base64.getEncoder().encodeToString(bytes)));
		else if (value instanceof Double d && !Double.isFinite(d) || value instanceof Float f && !Float.isFinite(f))
			sb.append("null");
		else
			sb.append(value == null ? "null" : JSONObject.valueToString(value));
	}

	// JSON text to raw values: objects -> SFSObject, arrays -> SFSArray, whole numbers -> Integer or Long, decimals -> Double
	static Object parse(JSONTokener x)
	{
		char c = x.nextClean();

		if (c == '{')
		{
			SFSObject obj = new SFSObject();

			for (c = x.nextClean(); c != '}'; )
			{
				if (c != '"' && c != '\'')
					throw x.syntaxError("Expected a key");

				String key = x.nextString(c);

				if (x.nextClean() != ':')
					throw x.syntaxError("Expected ':'");

				obj.data.put(key, parse(x));
				c = x.nextClean();

				if (c == ',')
					c = x.nextClean();
				else if (c != '}')
					throw x.syntaxError("Expected ',' or '}'");
			}

			return obj;
		}

		if (c == '[')
		{
			SFSArray arr = new SFSArray();

			for (c = x.nextClean(); c != ']'; )
			{
				x.back();
				arr.data.add(parse(x));
				c = x.nextClean();

				if (c == ',')
					c = x.nextClean();
				else if (c != ']')
					throw x.syntaxError("Expected ',' or ']'");
			}

			return arr;
		}

		x.back();
		Object value = x.nextValue();

		if (value == JSONObject.NULL)
			return null;

		if (value instanceof BigDecimal || value instanceof Double || value instanceof Float)
			return ((Number) value).doubleValue();

		if (value instanceof BigInteger big && big.bitLength() > 63)
			return big.doubleValue();

		if (value instanceof Number n)
			return n.longValue() == n.intValue() ? (Object) n.intValue() : (Object) n.longValue();

		return value;
	}
}
