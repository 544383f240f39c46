/*
 * Stand-in for android-plist-parser, which no registry serves: a small reader of XML property
 * lists. Arrays and dicts nest; every scalar (string, integer, real, true, false, date) is kept as
 * a domain.String holding its text.
 */
package com.longevitysoft.android.xml.plist;

import android.util.Xml;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public void parse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.START_TAG || "plist".equals(parser.getName())) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new IllegalStateException("empty plist");
                }
            }
            handler.plist = new PList(read(parser));
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static PListObject read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if ("array".equals(tag)) {
            Array array = new Array();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(read(parser));
            }
            return array;
        }
        if ("dict".equals(tag)) {
            Dict dict = new Dict();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String key = parser.nextText();
                parser.nextTag();
                dict.put(key, read(parser));
            }
            return dict;
        }
        com.longevitysoft.android.xml.plist.domain.String value = new com.longevitysoft.android.xml.plist.domain.String();
        value.setValue("true".equals(tag) || "false".equals(tag) ? tag : null);
        if (value.getValue() == null) {
            value.setValue(parser.nextText());
        } else {
            parser.nextTag();
        }
        return value;
    }
}
