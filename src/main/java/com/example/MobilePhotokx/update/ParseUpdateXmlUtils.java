/*
 * Turns a flat XML document into a map from each element name to its trimmed text, reading the
 * stream as UTF-8. Parser errors are rethrown as IOException so callers handle only one exception
 * type.
 */
package com.example.MobilePhotokx.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 解析版本文件，例如
 * <update><versionCode>2</versionCode><versionName>1.1</versionName><important>true</important>
 * <description>...</description><Url>http://.../MobilePhotokx.apk</Url></update>
 * 每个元素的文字按元素名放入结果。
 */
public class ParseUpdateXmlUtils {

	public static HashMap<String, String> parseXml(InputStream inStream) throws IOException {
		HashMap<String, String> info = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					// A start tag first maps to an empty string, so an element with no text still
					// appears in the map; a later element with the same name overwrites the
					// earlier one.
					info.put(tag, "");
				} else if (event == XmlPullParser.TEXT && tag != null) {
					info.put(tag, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException("版本文件格式错误", e);
		}
		return info;
	}
}
