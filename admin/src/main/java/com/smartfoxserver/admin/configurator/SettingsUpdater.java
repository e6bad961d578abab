/*
 * Applies an array of name/value setting entries to an object graph through reflection. Each
 * entry's dotted name is walked segment by segment. Every segment but the last is read, from a
 * public field or else a getX/isX getter, to reach the target object. The last segment is written
 * through a public field or else a setX setter. Array values become Lists, and nested arrays
 * inside them become new instances of the class named by the entry's "clazz" key, filled by
 * applying their own entries recursively. Reflection failures are wrapped in
 * SettingUpdateException; list-item failures surface as SettingListItemException and are rewrapped
 * into it.
 */
package com.smartfoxserver.admin.configurator;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SettingsUpdater
{
	/**
	 * Loader used by parseComplexListItem to resolve list item classes; it is the loader that
	 * loaded this class.
	 */
	private ClassLoader classLoader;
	
	public SettingsUpdater()
	{
		classLoader = SettingsUpdater.class.getClassLoader();
	}
	
	/**
	 * Entries are applied in array order, and the first failing entry stops the loop, leaving
	 * earlier entries already written. Every element must be an object carrying "name" and
	 * "value".
	 */
	public void update(Object settingsContainer, ISFSArray settings) throws SettingUpdateException, InvocationTargetException
	{
		for (int i = 0; i < settings.size(); i++)
			parseSettingData(settings.getSFSObject(i), settingsContainer);
	}
	
	@SuppressWarnings("unchecked")
	private void parseSettingData(ISFSObject param, Object instance) throws SettingUpdateException, InvocationTargetException
	{
		String settingName = param.getString("name");
		// For example "a.b.c" gives ["a","b","c"]: a and b are read to reach the owner and c is
		// written. A name without dots gives one segment, so the container itself is written.
		List<String> fieldNames = Arrays.asList(settingName.split("\\."));
		Object value = param.get("value").getObject();
		String fieldName = null;
		
		Iterator<String> iter = fieldNames.iterator();
		
		// After the loop, fieldName holds the last segment and instance holds the object that owns
		// it.
		while (iter.hasNext())
		{
			fieldName = iter.next();
			
			if (iter.hasNext())
				instance = getInstance(fieldName, instance);
		}
	
		
		try
		{
			// Try first using public field
			try
			{
				// Set the public field value
				Field theField = instance.getClass().getField(fieldName);
	
				// Array values are converted to a List whose nested arrays become objects of the
				// class in "clazz".
				if (value instanceof ISFSArray)
				{
					List<Object> valueList = sfsArrayToList((ISFSArray)value, param.getString("clazz"));
					theField.set(instance, valueList);
				}
				else
					theField.set(instance, value);
			} 
			
			// IF Public field not available, try using set-method
			catch (NoSuchFieldException e1)
			{
				// Search for setter method and invoke it
				assignViaSetter(instance, fieldName, value, param.getString("clazz"));
			}
		}
		catch (SecurityException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		} 
		catch (IllegalAccessException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (SettingListItemException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be written due to an issue with its list items. Reason: %s", fieldName, e));
		}
	}
	
	@SuppressWarnings("unchecked")
	private Object getInstance(String fieldName, Object instance) throws SettingUpdateException
	{
		Field theField = null;
		Class theClass = instance.getClass();
		
		try
		{
			// Try first accessing have a public field to get the instance object
			try
			{
				// getField only finds public fields, including inherited ones, so a non-public
				// field falls through to the getter lookup.
				theField = theClass.getField(fieldName);	
				instance = theField.get(instance);		
			} 
			
			// If it can't be found, we try using the get-method
			catch (NoSuchFieldException e1)
			{
				// Search for getter method and invoke it
				Method theMethod = getGetterMethod(instance, fieldName);
				
				// Null means that neither getX nor isX exists for this segment.
				if (theMethod == null)
					throw new SettingUpdateException(String.format("Field '%s' not found. Also no public getter found", fieldName));
				
				instance = theMethod.invoke(instance);
			}
		}
		catch (SecurityException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		} 
		catch (IllegalArgumentException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (IllegalAccessException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		catch (InvocationTargetException e)
		{
			throw new SettingUpdateException(String.format("Field '%s' cannot be accessed. Reason: %s", fieldName, e));
		}
		
		return instance;
	}
	
	private void assignViaSetter(Object instance, String fieldName, Object value, String className) throws SettingUpdateException, InvocationTargetException, SettingListItemException
	{
		// The setter is chosen with getSetterMethod, whose parameter-type rules decide which
		// overload is used.
		Method theMethod = getSetterMethod(instance, fieldName);
		Object val = value;
		
		if (value instanceof ISFSArray)
			val = sfsArrayToList((ISFSArray)value, className);
		
		if (theMethod != null)
		{
			try
			{
				theMethod.invoke(instance, val);
			} 
			
			catch (IllegalArgumentException e)
			{
				throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
			}
			
			catch (IllegalAccessException e)
			{
				throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));
			}
		}
		else
			throw new SettingUpdateException(String.format("Field not found: %s. Also no public setter found", fieldName));		
	}
	
	private Method getGetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		
		// For example "maxUsers" becomes "MaxUsers", so getMaxUsers is tried first and then
		// isMaxUsers. Segments must be non-empty, or substring throws
		// StringIndexOutOfBoundsException.
		String capitalizedFieldName = fieldName.substring(0, 1).toUpperCase(Locale.of("en")) + fieldName.substring(1);
		
		try
		{
			String methodName = "get" + capitalizedFieldName;
			theMethod = instance.getClass().getMethod(methodName);
		}
		catch (NoSuchMethodException e1)
		{
			try
			{
				String methodName = "is" + capitalizedFieldName;
				theMethod = instance.getClass().getMethod(methodName);
			}
			catch (NoSuchMethodException e)
			{
				// Not found
			}
		}
		
		return theMethod;
	}
	
	/**
	 * A setter taking the getter's return type is looked up first, then a setter taking Object. If
	 * the Object one exists, it replaces the first result. Without a getter, only an Object-typed
	 * setter can be found.
	 */
	private Method getSetterMethod(Object instance, String fieldName)
	{
		Method theMethod = null;
		
		String capitalizedFieldName = fieldName.substring(0, 1).toUpperCase(Locale.of("en")) + fieldName.substring(1);
		String methodName = "set" + capitalizedFieldName;
		
		// Try looking for a setter that takes the same object type as the corresponding getter
		try
		{
			Method getter = getGetterMethod(instance, fieldName);
			
			if (getter != null)
				theMethod = instance.getClass().getMethod(methodName, getter.getReturnType());
		}
		catch (NoSuchMethodException e)
		{
			
		}
		
		try
		{
			theMethod = instance.getClass().getMethod(methodName, Object.class);
		}
		catch (NoSuchMethodException e)
		{
			// No setter method found
		}
		
		return theMethod;
	}
	
	/**
	 * Plain elements are copied as they are, while each element that is itself an array is turned
	 * into one object. For example, [1, [entries]] yields [1, newInstance].
	 */
	private List<Object> sfsArrayToList(ISFSArray list, String className) throws InvocationTargetException, SettingListItemException
	{
		List<Object> valueList = new ArrayList<Object>();
		
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getElementAt(i) instanceof ISFSArray)
				valueList.add(parseComplexListItem((ISFSArray)list.getElementAt(i), className));
			else
				valueList.add(list.getElementAt(i));
		}
			
		return valueList;
	}
	
	private Object parseComplexListItem(ISFSArray item, String className) throws SettingListItemException, InvocationTargetException
	{
		try
		{
			// 'className' is in reality the proper classname or a simple class name of a config object
			// in the 'com.smartfoxserver.config' package
			if (!className.contains("."))
				className = "com.smartfoxserver.config." + className;
			
			Class itemClass = classLoader.loadClass(className);			
			// Requires an accessible no-argument constructor; otherwise the InstantiationException
			// or IllegalAccessException handler below reports it.
			Object itemInstance = itemClass.newInstance();
			
			for (int i = 0; i < item.size(); i++)
				parseSettingData(item.getSFSObject(i), itemInstance);
			
			return itemInstance;
		}
		catch (ClassNotFoundException e)
		{
			throw new SettingListItemException(String.format("Class '%s' cannot be found", className));
		}
		catch (InstantiationException e)
		{
			throw new SettingListItemException(String.format("Class '%s' cannot be instantiated", className));
		}
		catch (IllegalAccessException e)
		{
			throw new SettingListItemException(String.format("Instance of class '%s' cannot be accessed", className));
		}
		catch (SettingUpdateException e)
		{
			// parseSettingData wraps this exception again, so the final message nests the item's
			// reason inside the outer field's.
			throw new SettingListItemException(String.format("Unable to set one of the list item fields on class '%s'. Reason: %s", className, e));
		}
	}
}
