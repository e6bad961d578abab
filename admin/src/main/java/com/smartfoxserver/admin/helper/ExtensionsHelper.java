package com.smartfoxserver.admin.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the extensions folder and fills extNames and extClasses; each call replaces both lists
 * rather than adding to them.
 */
public class ExtensionsHelper
{
	public static final String SHARED_FOLDER_NAME = "_shared";
	public static final String EXTENSIONS_FOLDER_NAME = "extensions";
	
	/**
	 * A fixed locale keeps lower-casing independent of the JVM default (for example, Turkish
	 * dotless i), so suffix checks behave the same everywhere.
	 */
	private final Locale locale = Locale.of("en");
			
	public List<String> extNames;
	public List<ExtensionClasses> extClasses;
	
	final private org.slf4j.Logger logger = LoggerFactory.getLogger("Extensions");
	
	public void loadExtensionsData()
	{
			FilenameFilter folderFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File folder, String name)
				{
					File file = new File(folder, name);
					
					// Hidden folders (leading dot) and plain files are never treated as
					// extensions.
					if (file.isDirectory() && !name.startsWith("."))
						return true;
					else
						return false;
				}
			};
			
			FilenameFilter pyFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File folder, String name)
				{
					if (!name.startsWith(".") && name.toLowerCase(locale).endsWith(".py"))
						return true;
					else
						return false;
				}
			};
			
			FilenameFilter jsFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File folder, String name)
				{
					if (!name.startsWith(".") && name.toLowerCase(locale).endsWith(".js"))
						return true;
					else
						return false;
				}
			};
			
			FilenameFilter gvyFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File folder, String name)
				{
					if (!name.startsWith(".") && name.toLowerCase(locale).endsWith(".groovy"))
						return true;
					else
						return false;
				}
			};
			
			FilenameFilter jarFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File folder, String name)
				{
					// Only names ending in "extension.jar", ignoring case, are scanned:
					// "ChatExtension.jar" matches, "lib.jar" does not.
					if (!name.startsWith(".") && name.toLowerCase(locale).endsWith("extension.jar"))
						return true;
					else
						return false;
				}
			};
			
			// Case-insensitive order, so "b.py" sorts before "C.py".
			Comparator<String> nameComparator = new Comparator<String>()
			{
				@Override
				public int compare(String cmp1, String cmp2)
				{
					return cmp1.compareToIgnoreCase(cmp2);
				}
			};
			
			extNames = new ArrayList<String>();
			// extNames always starts with an empty string, ahead of every folder name found.
			extNames.add("");
			
			extClasses = new ArrayList<ExtensionClasses>();
			
			File mainExtFolder = new File(EXTENSIONS_FOLDER_NAME + "/");
			// The extensions folder must exist relative to the working directory; File.list
			// returns null otherwise.
			String[] folderNames = mainExtFolder.list(folderFilter);
			Arrays.sort(folderNames, nameComparator);
	
			/* Loop over all the folder in the extensions directory */
			for (int i = 0; i < folderNames.length; i ++)
			{
				// Set by any language or JAR scan below; a folder with nothing recognised is left
				// out of extNames.
				Boolean addExtension = false;
				String extName = folderNames[i];
				
				File extFolder = new File(EXTENSIONS_FOLDER_NAME + "//" + extName);
				
				/* If the "shared" folder, do nothing */
				if (!extName.equals(SHARED_FOLDER_NAME))
				{
					/* Search for python classes */
					String[] pyFileNames = extFolder.list(pyFilter);
					Arrays.sort(pyFileNames, nameComparator);
					
					// Each language found adds its own entry, so one folder can produce several
					// entries with the same name.
					if (pyFileNames.length > 0)
					{
						/* Get a list of classes */
						List<String> pyClassesNames = Arrays.asList(pyFileNames);
						
						/* Add the classes to the list */
						ExtensionClasses pyClasses = new ExtensionClasses();
						pyClasses.name = extName;
						pyClasses.type = "PYTHON";
						pyClasses.classes = pyClassesNames;
						extClasses.add(pyClasses);
						
						/* Set the flag */
						addExtension = true;
					}
				}
				
				/* If the "shared" folder, do nothing */
				if (!extName.equals(SHARED_FOLDER_NAME))
				{
					/* Search for JavaScript classes */
					String[] jsFileNames = extFolder.list(jsFilter);
					Arrays.sort(jsFileNames, nameComparator);
					
					if (jsFileNames.length > 0)
					{
						/* Get a list of classes */
						List<String> jsClassesNames = Arrays.asList(jsFileNames);
						
						/* Add the classes to the list */
						ExtensionClasses jsClasses = new ExtensionClasses();
						jsClasses.name = extName;
						jsClasses.type = "JAVASCRIPT";
						jsClasses.classes = jsClassesNames;
						extClasses.add(jsClasses);
						
						/* Set the flag */
						addExtension = true;
					}
				}
				
				/* If the "shared" folder, do nothing */
				if (!extName.equals(SHARED_FOLDER_NAME))
				{
					/* Search for Groovy classes */
					String[] gvyFileNames = extFolder.list(gvyFilter);
					Arrays.sort(gvyFileNames, nameComparator);
					
					if (gvyFileNames.length > 0)
					{
						/* Get a list of classes */
						List<String> gvyClassesNames = Arrays.asList(gvyFileNames);
						
						/* Add the classes to the list */
						ExtensionClasses gvyClasses = new ExtensionClasses();
						gvyClasses.name = extName;
						gvyClasses.type = "GROOVY";
						gvyClasses.classes = gvyClassesNames;
						extClasses.add(gvyClasses);
						
						/* Set the flag */
						addExtension = true;
					}
				}
				
				/* Look for java classes from within the JAR extension file */
				String[] jarFileNames = extFolder.list(jarFilter);
				
				// Unlike the script scans, this runs for the _shared folder too, so a matching JAR
				// there puts "_shared" in extNames.
				if (jarFileNames.length > 0)
				{
					for (int j = 0; j < jarFileNames.length; j ++)			
					{
						/* Get the list of classes from the JAR file */
						List<String> jarClassesNames = getClassNamesInPackage(extFolder + "/" + jarFileNames[j]);
						// Each JAR becomes a separate entry; a JAR with no .class entries, or one
						// that fails to open, adds nothing.
						Collections.sort(jarClassesNames, nameComparator);
						
						if (jarClassesNames.size() > 0)
						{
							ExtensionClasses jarClasses = new ExtensionClasses();
							jarClasses.name = extName;
							jarClasses.type = "JAVA";
							jarClasses.classes = jarClassesNames;
							extClasses.add(jarClasses);
							
							/* Set the flag */
							addExtension = true;
						}
					}
				}
				
				/* If any classes were found, add the extension to the list */
				if (addExtension)
					extNames.add(extName);
			}
	}
	
	/**
	 * One folder and language with its sorted script file names or JAR class names.
	 */
	public final static class ExtensionClasses
	{		
		public String name = "";
		public String type = "";
		public List<String> classes;
		
		public String getClassesString()
		{
			// Returns null if classes was never set.
			return StringUtils.join(classes, ",");
		}
	}
	
	/**
	 * Reads a JAR file contents and returns a List of the class names
	 * found in it.
	 * 
	 * @param jarName
	 * @return the fully qualified class names
	 */
	private List<String> getClassNamesInPackage(String jarName)
	{
		// Stays empty if the file cannot be opened; names read before a later I/O error are still
		// returned.
		List<String> classes = new ArrayList<String>();

		try (JarInputStream jarFile = new JarInputStream(new FileInputStream(jarName)))
		{
			JarEntry jarEntry;
			
			while(true)
			{
				jarEntry = jarFile.getNextJarEntry();
				
				if(jarEntry == null)
				{
					break;
				}
				
				// The suffix test ignores case but removeEnd does not, so an entry ending in
				// ".CLASS" keeps that suffix.
				if (jarEntry.getName().toLowerCase(locale).endsWith(".class"))
				{
					// "com/foo/Bar.class" becomes "com.foo.Bar"; inner classes such as
					// "com/foo/Bar$1.class" are kept as "com.foo.Bar$1".
					String className = jarEntry.getName().replaceAll("/", "\\.");
					className = Strings.CS.removeEnd(className, ".class");			
					classes.add(className);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			logger.warn("Unable to retrieve class names from the '" + jarName + "' JAR file, due to the following error: " + fnfe.getMessage());
		}
		catch (IOException ioe)
		{
			logger.warn("Unable to retrieve class names from the '" + jarName + "' JAR file, due to the following error: " + ioe.getMessage());
		}
		
		return classes;
	}
}
