package com.sforce.android.soap.partner;

import android.content.Context;

import com.sforce.android.soap.partner.sobject.SObject;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the app's SOAP client (com.sforce.android.soap.partner). Each call POSTs one SOAP
 * 1.1 envelope over HttpURLConnection:
 * <soapenv:Body><m:METHOD xmlns:m="NAMESPACE"><m:NAME>value</m:NAME>...</m:METHOD></soapenv:Body>
 * and reads the reply <m:METHODResponse><m:result>...</m:result></m:METHODResponse>. The result
 * is either text (query_raw, upload, queryJson) or a list of <m:records> whose child elements are
 * the fields of one SObject, the child "type" giving its type (query). A SOAP fault, an HTTP
 * error or no connection gives null.
 */
public class Sforce {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private String namespace;
	private String url;
	private String soapMethod;
	private int timeout = 8000;
	private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

	public Sforce(Context context, String namespace, String url, String soapMethod) {
		this.namespace = namespace;
		this.url = url;
		this.soapMethod = soapMethod;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	public QueryResult query() {
		String reply = post(envelope());
		if (reply == null) {
			return null;
		}
		try {
			XmlPullParser parser = parser(reply);
			QueryResult result = new QueryResult();
			SObject record = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = localName(parser.getName());
					if (record != null) {
						String value = parser.nextText();
						if ("type".equals(name)) {
							record.setType(value);
						} else {
							record.setField(name, value);
						}
					} else if ("records".equals(name)) {
						record = new SObject();
					}
				} else if (event == XmlPullParser.END_TAG && record != null
						&& "records".equals(localName(parser.getName()))) {
					result.getRecords().add(record);
					record = null;
				}
				event = parser.next();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String query_raw() {
		return resultText(post(envelope()));
	}

	public String upload() {
		return resultText(post(envelope()));
	}

	public String queryJson(String envelope) {
		return resultText(post(envelope));
	}

	private String envelope() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV)
				.append("\" xmlns:m=\"").append(escape(namespace)).append("\">");
		sb.append("<soapenv:Header/><soapenv:Body><m:").append(soapMethod).append(">");
		for (Map.Entry<String, String> p : properties.entrySet()) {
			sb.append("<m:").append(p.getKey()).append(">");
			sb.append(escape(p.getValue()));
			sb.append("</m:").append(p.getKey()).append(">");
		}
		sb.append("</m:").append(soapMethod).append("></soapenv:Body></soapenv:Envelope>");
		return sb.toString();
	}

	// the text of the <result> element, or null when there is none
	private String resultText(String reply) {
		if (reply == null) {
			return null;
		}
		try {
			XmlPullParser parser = parser(reply);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "result".equals(localName(parser.getName()))) {
					return parser.nextText();
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// the reply body, or null on a fault, an HTTP error or a failed connection
	private String post(String envelope) {
		HttpURLConnection conn = null;
		try {
			byte[] body = envelope.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapMethod + "\"");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println("Sforce " + soapMethod + ": HTTP " + conn.getResponseCode());
				return null;
			}
			return new String(HttpClientFactory.read(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		return parser;
	}

	private static String localName(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
