// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// its XML reading, on the JDK's DOM parser.
package com.brilabex.common.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class XMLUtilities
{
    public static Document getDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
