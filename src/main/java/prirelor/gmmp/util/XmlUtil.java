/*
 * Wraps the serializer's start-tag, text and end-tag calls, so that one call writes a whole
 * element with text only.
 */
package prirelor.gmmp.util;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class XmlUtil
{
    /** Writes an element holding just the text. */
    public static void writeTag(XmlSerializer serializer, String namespace, String name, String text) throws IOException {
        serializer.startTag(namespace, name);
        serializer.text(text);
        serializer.endTag(namespace, name);
    }
}
