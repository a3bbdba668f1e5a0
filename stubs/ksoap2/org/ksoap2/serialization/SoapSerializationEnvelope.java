/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (see stubs/ksoap2/org/ksoap2/SoapEnvelope.java):
 * writes bodyOut as a SOAP 1.1 request and reads a reply into bodyIn.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/**
	 * Never read here; in ksoap2 it changes the request encoding to suit .NET services.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The request document for bodyOut (a SoapObject whose properties are the parameters). */
	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"").append(ENV).append("\"><v:Body>");
		sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(request.getNamespace()).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" i:nil=\"true\" />");
			} else {
				sb.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
		sb.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	/** Reads the first element inside Body into bodyIn: its child elements become its properties. */
	public void parse(InputStream in) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, "UTF-8");
			while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("no SOAP body");
			}
			parser.nextTag();
			SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
			// Children are read as text only, so a nested element fails here; ksoap2 would parse
			// it as a nested SoapObject.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				result.addProperty(name, parser.nextText());
			}
			bodyIn = result;
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			throw new IOException(e.toString());
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
