package com.smartfoxserver.admin.utils;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Describes a file, or a folder with its whole tree, for the Uploader module: name, path (as the
 * client sends it back), folder flag, size, last change and, for a folder, its entries by name.
 */
public class FileListUtil
{
	public ISFSObject listFiles(File file)
	{
		ISFSObject node = new SFSObject();
		node.putString("name", file.getName());
		node.putString("path", file.getPath());
		node.putBool("dir", file.isDirectory());
		node.putLong("size", file.length());
		node.putLong("date", file.lastModified());

		if (file.isDirectory())
		{
			ISFSArray children = new SFSArray();
			File[] entries = file.listFiles();

			if (entries != null)
			{
				Arrays.sort(entries, Comparator.comparing(File::getName));

				for (File entry : entries)
					children.addSFSObject(listFiles(entry));
			}

			node.putSFSArray("files", children);
		}

		return node;
	}
}
