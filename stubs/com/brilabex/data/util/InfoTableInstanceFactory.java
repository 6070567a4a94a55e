// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// makes an InfoTable whose fields are those of a data shape in the extension's metadata.xml.
package com.brilabex.data.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.InfoTable;

public final class InfoTableInstanceFactory
{
    public static InfoTable createInfoTableFromDataShape(String dataShapeName) throws Exception
    {
        try (InputStream in = InfoTableInstanceFactory.class.getResourceAsStream("/metadata.xml"))
        {
            NodeList shapes = XMLUtilities.getDocument(in).getElementsByTagName("DataShape");
            for (int i = 0; i < shapes.getLength(); i++)
            {
                Element shape = (Element) shapes.item(i);
                if (!shape.getAttribute("name").equals(dataShapeName))
                    continue;
                List<String> fields = new ArrayList<>();
                NodeList definitions = shape.getElementsByTagName("FieldDefinition");
                for (int f = 0; f < definitions.getLength(); f++)
                    fields.add(((Element) definitions.item(f)).getAttribute("name"));
                return new InfoTable(fields);
            }
        }
        throw new Exception("Data shape not found in metadata.xml [" + dataShapeName + "]");
    }
}
