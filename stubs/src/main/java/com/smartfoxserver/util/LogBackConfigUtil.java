// Stand-in for the host server's logging configuration reader: finds the default file appender in config/logback.xml
// (the first appender whose class is a FileAppender or RollingFileAppender) and gives its file and encoder pattern.
package com.smartfoxserver.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LogBackConfigUtil
{
	private static final String CONFIG_FILE = "config/logback.xml";

	private String logFilePath;
	private String logEntryPattern;

	public void readConfig() throws IOException
	{
		Document doc;

		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(CONFIG_FILE));
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException("Unable to read " + CONFIG_FILE + ": " + e.getMessage(), e);
		}

		logFilePath = null;
		logEntryPattern = null;

		NodeList appenders = doc.getDocumentElement().getElementsByTagName("appender");

		for (int i = 0; i < appenders.getLength(); i++)
		{
			Element appender = (Element) appenders.item(i);

			if (appender.getAttribute("class").endsWith("FileAppender"))
			{
				logFilePath = childText(appender, "file");

				NodeList encoders = appender.getElementsByTagName("encoder");

				if (encoders.getLength() > 0)
					logEntryPattern = childText((Element) encoders.item(0), "pattern");

				break;
			}
		}
	}

	public String getLogFilePath()
	{
		return logFilePath;
	}

	public String getLogEntryPattern()
	{
		return logEntryPattern;
	}

	// Trimmed text of the first direct child element with that name, or null
	private String childText(Element parent, String name)
	{
		NodeList children = parent.getChildNodes();

		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i) instanceof Element child && child.getTagName().equals(name))
				return child.getTextContent().trim();
		}

		return null;
	}
}
