// Stand-in for the host server's data array: a plain in-memory list of raw values.
package com.smartfoxserver.entities.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONTokener;

public class SFSArray implements ISFSArray
{
	final List<Object> data = new ArrayList<>();

	public static SFSArray newFromJsonData(String json)
	{
		return (SFSArray) SFSObject.parse(new JSONTokener(json));
	}

	public int size()
	{
		return data.size();
	}

	public Object getElementAt(int index)
	{
		return data.get(index);
	}

	public ISFSObject getSFSObject(int index)
	{
		return (ISFSObject) data.get(index);
	}

	public void addInt(int value)
	{
		data.add(value);
	}

	public void addLong(long value)
	{
		data.add(value);
	}

	public void addDouble(double value)
	{
		data.add(value);
	}

	public void addString(String value)
	{
		data.add(value);
	}

	public void addSFSObject(ISFSObject value)
	{
		data.add(value);
	}

	public void addSFSArray(ISFSArray value)
	{
		data.add(value);
	}

	public String toJson()
	{
		StringBuilder sb = new StringBuilder();
		SFSObject.write(this, sb);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toJson();
	}
}
