/*
 * Wraps Android's pull parser with the few calls the reply parsers need: step to the next event,
 * read a tag name, assert the current event, and take text.
 */
package com.dordevo.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/** 服务器返回的XML的拉取式解析 */
public class XmlReader {
	public static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
	public static final int START_TAG = XmlPullParser.START_TAG;
	public static final int END_TAG = XmlPullParser.END_TAG;

	private final XmlPullParser parser = Xml.newPullParser();

	public XmlReader(Reader reader) throws XmlPullParserException {
		parser.setInput(reader);
	}

	public int next() throws XmlPullParserException, IOException {
		return parser.next();
	}

	public String getName() {
		return parser.getName();
	}

	/** 不限命名空间 */
	public void require(int type, String name) throws XmlPullParserException, IOException {
		// A null namespace lets require match the tag name in any namespace.
		parser.require(type, null, name);
	}

	/** 当前为文本时返回文本并移到下一个事件；否则返回空串，位置不变 */
	public String readText() throws XmlPullParserException, IOException {
		// Just after the start tag of <msg>ok</msg>, this returns "ok" and moves to the end tag.
		// For <msg></msg> it is already at the end tag, so it returns "" and stays there.
		if (parser.getEventType() != XmlPullParser.TEXT) {
			return "";
		}
		String text = parser.getText();
		parser.next();
		return text;
	}
}
