/*
 * Converts between a string-keyed map and the XML layout of shared preferences files. writeAll
 * emits one child element per entry under a map element, with the key in a name attribute. The
 * value goes in element text, in a value attribute, or in nested string elements for sets. readAll
 * walks pull-parser events with at most one open set at a time, rebuilding a HashMap until the map
 * end tag or the end of the document.
 */
package com.lannora.dictroid.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the XML form of shared preferences: a map element holding one element per
 * value, named by its type (string, int, long, float, boolean, set).
 */
public abstract class PrefsParser {

    /**
     * @param name the map's name attribute, or null for none
     */
    public static void writeAll(Map<String, Object> map, String name, boolean prettyPrint,
            XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "map");
        // XmlSerializer accepts attributes only right after startTag, so the name must be written
        // before any entry.
        if (name != null) serializer.attribute(null, "name", name);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Pretty printing only adds a newline and four spaces before each entry, and a newline
            // before the closing tag.
            if (prettyPrint) serializer.text("\n    ");
            writeValue(entry.getKey(), entry.getValue(), serializer);
        }
        if (prettyPrint) serializer.text("\n");
        serializer.endTag(null, "map");
    }

    private static void writeValue(String key, Object value, XmlSerializer serializer)
            throws IOException {
        // A null value has no type element, so it gets a null element carrying only the name.
        if (value == null) {
            serializer.startTag(null, "null");
            serializer.attribute(null, "name", key);
            serializer.endTag(null, "null");
        } else if (value instanceof String) {
            serializer.startTag(null, "string");
            serializer.attribute(null, "name", key);
            serializer.text((String) value);
            serializer.endTag(null, "string");
        } else if (value instanceof Set) {
            serializer.startTag(null, "set");
            serializer.attribute(null, "name", key);
            // Set items have no name attribute and go through String.valueOf, so a set of 1 and 2
            // reads back as "1" and "2".
            for (Object item : (Set) value) {
                serializer.startTag(null, "string");
                serializer.text(String.valueOf(item));
                serializer.endTag(null, "string");
            }
            serializer.endTag(null, "set");
        } else {
            // Any other boxed type, such as Double, throws here, after earlier entries have
            // already been written. The value is stored as its toString text.
            final String tag = value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Float ? "float" : value instanceof Boolean ? "boolean" : null;
            if (tag == null) throw new IllegalArgumentException("unsupported value: " + value);
            serializer.startTag(null, tag);
            serializer.attribute(null, "name", key);
            serializer.attribute(null, "value", value.toString());
            serializer.endTag(null, tag);
        }
    }

    /**
     * Reads the first map in the stream. The stream is not closed.
     */
    public static Map<String, Object> readAll(InputStream inputStream)
            throws IOException, XmlPullParserException {
        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(inputStream, "UTF-8");
        final Map<String, Object> map = new HashMap<>();
        // set is non-null only between a set start tag and its end tag; meanwhile string elements
        // go into it instead of the map.
        Set<String> set = null;
        String setName = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Unrecognised start tags, including null and map, have no effect, so a written null
            // entry is absent after reading.
            if (eventType == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                final String key = parser.getAttributeValue(null, "name");
                final String value = parser.getAttributeValue(null, "value");
                if ("set".equals(tag)) {
                    set = new HashSet<>();
                    setName = key;
                } else if ("string".equals(tag)) {
                    // nextText consumes the text and the closing string tag, and an empty element
                    // gives an empty string.
                    final String text = parser.nextText();
                    if (set != null) set.add(text);
                    else map.put(key, text);
                } else if ("int".equals(tag)) {
                    // A missing or malformed int or long value throws NumberFormatException out of
                    // readAll.
                    map.put(key, Integer.parseInt(value));
                } else if ("long".equals(tag)) {
                    map.put(key, Long.parseLong(value));
                } else if ("float".equals(tag)) {
                    map.put(key, Float.parseFloat(value));
                } else if ("boolean".equals(tag)) {
                    // Only "true" in any letter case gives true; a missing or other value gives
                    // false.
                    map.put(key, Boolean.parseBoolean(value));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // A set is stored only when its end tag is reached, under the name from its start
                // tag. A set with no items is stored empty.
                if ("set".equals(parser.getName()) && set != null) {
                    map.put(setName, set);
                    set = null;
                } else if ("map".equals(parser.getName())) {
                    break;
                }
            }
            eventType = parser.next();
        }
        return map;
    }
}
