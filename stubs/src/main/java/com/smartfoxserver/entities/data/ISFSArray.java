// Stand-in for the host server's ordered data array interface: only the members the project calls.
package com.smartfoxserver.entities.data;

public interface ISFSArray
{
	int size();
	Object getElementAt(int index);
	ISFSObject getSFSObject(int index);

	void addInt(int value);
	void addLong(long value);
	void addDouble(double value);
	void addString(String value);
	void addSFSObject(ISFSObject value);
	void addSFSArray(ISFSArray value);

	String toJson();
}
