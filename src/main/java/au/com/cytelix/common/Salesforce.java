/*
 * Wraps each remote SOAP operation the app uses in its own method. The constructor caches the
 * server base, namespace, endpoint paths and access keys from string resources in static fields.
 * Each call then builds a Sforce request against the base plus one of three endpoint paths, sets
 * the timeout, adds the keys property first and then the operation's own properties. Results come
 * back through query (a retried structured result), query_raw (text turned into an int, boolean or
 * JSON), upload, or queryJson with a hand-built envelope. Every network call catches its own
 * exceptions and returns a fallback value (null, 0, -1, false or the initial empty string) instead
 * of throwing.
 */
package au.com.cytelix.common;

import android.content.Context;
import android.util.Xml;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.QueryResult;
import com.sforce.android.soap.partner.Sforce;
import com.sforce.android.soap.partner.sobject.SObject;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class Salesforce {

	/**
	 * Key skipped by parseObject's second loop, so an object's type entry is never written out as
	 * a field element.
	 */
	final static String TYPE = "type";
	final static String FIELDS_TO_NULL = "fieldsToNull";
	/**
	 * Inner element that wraps the fields. Combined with URN, the outer element becomes, for
	 * example, m:Account for an object of type Account.
	 */
	final static String SOBJECTS_STRING = "m:sObjects";
	final static String URN = "m";
	/**
	 * These caches are static and shared by every instance. The first constructor fills them, and
	 * no shown code resets them, so resource changes after that are not picked up.
	 */
	private static String servers = null;
	private static String namespace = null;
	private static String endpoint = null;
	private static String endpoint_keys = null;
	private static String query_endpoint = null;
	private static String upload_endpoint = null;
	/**
	 * Number of attempts query makes per request. A value of 0 or less makes query return null
	 * without calling the server.
	 */
	private int query_retry = 3;
	/**
	 * Passed to each Sforce request through its setTimeout call. Changing it affects only requests
	 * built afterwards on this instance.
	 */
	private int timeout = 8000;

	/**
	 * Each field is loaded only while it is still null, so the resource lookups normally run once
	 * per process. If U.getString yields null, a later construction tries again.
	 */
	public Salesforce() {
		if (servers == null) {
			servers = U.getString("application_server");
		}
		if (namespace == null) {
			namespace = U.getString("namespace");
		}
		if (endpoint_keys == null) {
			endpoint_keys = U.getString("endpoint_keys");
		}
		if (endpoint == null) {
			endpoint = U.getString("offer_endpoint");
		}
		if (query_endpoint == null) {
			query_endpoint = U.getString("query_endpoint");
		}
		if (upload_endpoint == null) {
			upload_endpoint = U.getString("upload_endpoint");
		}
	}

	/**
	 * Sends only the keys to the offer endpoint. It returns null when every retry fails or an
	 * exception is thrown while building the request.
	 */
	public QueryResult getOffer(Context _c, String soapMethod) {
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	public QueryResult getOfferById(Context _c, String soapMethod, String offerId) {
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("offerId", offerId);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	/**
	 * Uses query_raw instead of the retrying query, so the request is tried once. The raw text is
	 * then parsed by U.getJsonResult.
	 */
	public JSONObject getOfferByOffers(Context _c, String soapMethod,
			String offers, String region, boolean member) {
		JSONObject offer = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("offers", offers);

			// Only getOfferLang receives region, apps and member. Every other method name gets
			// just keys and offers, so region and member are ignored for it.
			if ("getOfferLang".equals(soapMethod)) {
				sf.addProperty("region", region);
				String apps = U.getString("apps");
				sf.addProperty("apps", apps);
				// member is sent as text: true becomes "1" and false becomes "0".
				sf.addProperty("member", member ? "1" : "0");
			}

			String jsonText = sf.query_raw();
			offer = U.getJsonResult(jsonText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offer;
	}

	/**
	 * The response text is parsed by U.getInt. 0 is also the result when the request or the parse
	 * throws.
	 */
	public int validQRCodeByQRCode(Context _c, String offerId,
			String qrcodeId, String action, String latitude, String longitude) {
		int qr_status = 0;
		try {
			String soapMethod = "validQRCodeByQRCode";
			Sforce sf = new Sforce(_c, namespace, servers + endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("OfferId", offerId);
			sf.addProperty("QRCodeId", qrcodeId);
			sf.addProperty("Action", action);
			sf.addProperty("Latitude", latitude);
			sf.addProperty("Longitude", longitude);
			String res = sf.query_raw();
			qr_status = U.getInt(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr_status;
	}

	/**
	 * Same shape as getOffer, but against query_endpoint with a customerId. The overload below
	 * adds an offerId.
	 */
	public QueryResult queryObject(Context _c, String soapMethod, String customerId) {
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("customerId", customerId);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	/**
	 * Returns the empty string when the request throws, and otherwise whatever query_raw returned.
	 */
	public String getCustomerEligibility(Context _c, String email,
			String password) {
		String res = "";
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"getCustomerEligibility");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);
			sf.addProperty("password", password);
			res = sf.query_raw();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	public QueryResult queryObject(Context _c, String soapMethod, String customerId,
			String offerId) {
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("customerId", customerId);
			sf.addProperty("offerId", offerId);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	public QueryResult queryCustomer(Context _c, String soapMethod, String udid)
	{
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("udid", udid);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}
	
	public QueryResult queryExtra(Context _c, String userId) {
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"getCustExtra");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("userId", userId);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	public QueryResult queryOfferInv(Context _c, String offerId) {
		QueryResult qr = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"getOfferInv");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("offerId", offerId);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	/**
	 * -1 stays the result when the request throws or when U.isNull reports the response as empty.
	 * Otherwise the response text is parsed by U.getInt.
	 */
	public int queryeEmail(Context _c, String email) {
		int qr = -1;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"checkEmail");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);
			String apps = U.getString("apps");
			sf.addProperty("apps", apps);

			String res = sf.query_raw();

			if (!U.isNull(res)) {
				qr = U.getInt(res);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	/**
	 * status is sent as decimal text, so 2 becomes "2". Success requires the response to be
	 * exactly "1"; any other text, including null, yields false.
	 */
	public boolean updateMessage(Context _c, String userId, String msgId,
			int status) {
		boolean qr = false;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"updateMessageStatus");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("customerId", userId);
			sf.addProperty("messageId", msgId);
			sf.addProperty("status", "" + status);

			String res = sf.query_raw();
			if ("1".equals(res)) {
				qr = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	public QueryResult getOffersPreLoad(Context _c, String region) {
		QueryResult qr = null;
		try {
			String soapMethod = "getOffersPreLoad";
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);

			// The apps resource is read on every call rather than cached like the endpoint fields.
			String apps = U.getString("apps");
			sf.addProperty("apps", apps);
			sf.addProperty("region", region);
			qr = query(sf);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return qr;
	}

	public int reset(Context _c, String email) {

		int qr = -1;

		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"reset");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);

			String apps = U.getString("apps");
			sf.addProperty("apps", apps);

			String res = sf.query_raw();

			if (!U.isNull(res)) {
				qr = U.getInt(res);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;

	}

	/**
	 * update and facebook are passed through unchanged. The int result follows the same -1
	 * convention as checkEmail.
	 */
	public int login(Context _c, String email, String password, String udid,
			String update, String facebook) {
		int qr = -1;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"login");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);
			sf.addProperty("password", password);
			sf.addProperty("udid", udid);
			sf.addProperty("update", update);
			sf.addProperty("facebook", facebook);

			String apps = U.getString("apps");
			sf.addProperty("apps", apps);

			String res = sf.query_raw();

			if (!U.isNull(res)) {
				qr = U.getInt(res);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	public int signup(Context _c, String email, String password, String udid) {
		int qr = -1;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"signup");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);
			sf.addProperty("password", password);
			sf.addProperty("udid", udid);

			String res = sf.query_raw();

			if (!U.isNull(res)) {
				qr = U.getInt(res);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	/**
	 * Calls the signup3 operation, adding region and the app version from Client.getVersion. It
	 * returns the parsed JSON, or null when anything throws.
	 */
	public JSONObject signup2(Context _c, String email, String password,
			String udid, String region) {
		JSONObject jo = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"signup3");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);
			sf.addProperty("password", password);
			sf.addProperty("udid", udid);

			String apps = U.getString("apps");
			sf.addProperty("apps", apps);

			sf.addProperty("region", region);
			sf.addProperty("AppVersion", Client.getVersion());

			String res = sf.query_raw();
			jo = U.getJsonResult(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Like signup2, but sends bin and no AppVersion.
	 */
	public JSONObject signupCitibank(Context _c, String email, String password,
			String udid, String region, String bin) {
		JSONObject jo = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"signupCitibank");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("email", email);
			sf.addProperty("password", password);
			sf.addProperty("udid", udid);

			String apps = U.getString("apps");
			sf.addProperty("apps", apps);

			sf.addProperty("region", region);
			sf.addProperty("bin", bin);

			String res = sf.query_raw();
			jo = U.getJsonResult(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	public int shareFriend(Context _c, String email, String customerId) {
		int qr = -1;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"shareFriend");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			String app = U.getString("apps");
			// Here the apps resource is sent under the property name app, not apps.
			sf.addProperty("app", app);

			sf.addProperty("customerId", customerId);
			sf.addProperty("email", email);

			String res = sf.query_raw();

			if (!U.isNull(res)) {
				qr = U.getInt(res);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return qr;
	}

	/**
	 * The object is serialized by parseObject and sent as the objs property through upload, which
	 * is not retried. Any non-null response counts as success, an empty one included.
	 */
	public boolean uploadObject(Context _c, String soapMethod, SObject sobject) 
	{
		boolean qr = false;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + upload_endpoint,
					soapMethod);
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("objs", parseObject(sobject));
			String res = sf.upload();
			if (res != null) {
				qr = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return qr;
	}

	/**
	 * Goes to the offer endpoint rather than upload_endpoint. Like uploadObject, it treats any
	 * non-null response as success.
	 */
	public boolean uploadLog(Context _c, String platform, String version,
			String customers, String logs) {
		boolean qr = false;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + endpoint,
					"uploadLog");
			sf.setTimeout(timeout);
			sf.addProperty("keys", endpoint_keys);
			sf.addProperty("platform", platform);
			sf.addProperty("version", version);
			sf.addProperty("customers", customers);
			sf.addProperty("logs", logs);
			String res = sf.upload();
			if (res != null) {
				qr = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return qr;
	}

	/**
	 * Builds a fragment such as m:Account containing m:sObjects with xsi:type sobj:Account, then
	 * sobj:Id, then the other sobj fields. A null object yields an empty string. Serializer errors
	 * are rethrown unchecked, and the calling methods' catch blocks absorb them.
	 */
	public String parseObject(SObject obj) {
		if (obj != null) {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try {
				String smObj = URN + ":" + obj.getType();
				serializer.setOutput(writer);
				serializer.startTag("", smObj);
				serializer.startTag("", SOBJECTS_STRING);
				serializer.attribute("", "xmlns:xsi",
						"http://www.w3.org/2001/XMLSchema-instance");
				serializer.attribute("", "xsi:type", "sobj:" + obj.getType());

				HashMap<String, String> fields = obj.getFields();
				Set<String> firstSet = obj.keySet();

				// the id field is written first
				for (String keyName : firstSet) {
					// Matching is case-insensitive, so Id and ID also qualify. The id is written
					// only when U.isNull does not flag it, and this first pass puts it ahead of
					// every other field.
					if (keyName.equalsIgnoreCase("id")
							&& !U.isNull(fields.get(keyName))) {
						serializer.startTag("", "sobj:" + keyName);
						serializer.text(fields.get(keyName));
						serializer.endTag("", "sobj:" + keyName);
					}
				}

				// Writes every remaining key except the type key. Values that are null in fields
				// or equal to the empty string are skipped, so blank fields are left out rather
				// than sent as empty elements.
				for (String keyName : firstSet) {
					if (!keyName.equalsIgnoreCase(Salesforce.TYPE)
							&& !keyName.equalsIgnoreCase("id")
							&& fields.get(keyName) != null
							&& !fields.get(keyName).equals("")) {
						serializer.startTag("", "sobj:" + keyName);
						serializer.text(fields.get(keyName));
						serializer.endTag("", "sobj:" + keyName);
					}
				}

				serializer.endTag("", SOBJECTS_STRING);
				serializer.endTag("", smObj);

				// No startDocument call is made, so no XML declaration is written and the result
				// can be embedded inside another message. endDocument flushes the output so the
				// writer holds the full text.
				serializer.endDocument();

				return writer.toString();

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return "";
	}

	// retries up to query_retry times, also after a failed attempt
	private QueryResult query(Sforce sf) {
		// A null result counts as a failed attempt just like an exception. With the default of 3,
		// a null, then an exception, then a result makes three calls and returns that result;
		// three failures return null.
		for (int i = 0; i < query_retry; i++) {
			try {
				QueryResult qr = sf.query();
				if (qr != null)
					return qr;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Applies only to requests built after this call, and only on this instance.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Sets how many attempts query makes for requests made after this call.
	 */
	public void setRetry(int retry) {
		this.query_retry = retry;
	}

	/**
	 * The envelope is written by hand and sent through queryJson. Each value passes through
	 * escapeXml, so characters such as < or & cannot break the XML. Region and language are read
	 * from CytelixApp.getRegion and U.getLang at call time.
	 */
	public JSONObject getWine(Context _c, String wineId) {
		JSONObject jo = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + endpoint, "getWine");
			String soapEnv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:poin=\"http://cytelix.com\">"
					+ "<soapenv:Header/><soapenv:Body><poin:getWine><poin:keys>"
					+ escapeXml(endpoint_keys)
					+ "</poin:keys><poin:windId>"
					+ escapeXml(wineId)
					+ "</poin:windId><poin:region>"
					+ escapeXml(CytelixApp.getRegion())
					+ "</poin:region><poin:lang>"
					+ escapeXml(U.getLang())
					+ "</poin:lang></poin:getWine>"
					+ "</soapenv:Body></soapenv:Envelope>";

			String res = sf.queryJson(soapEnv);
			// JsonClient.parse turns the response into the returned object. null is returned if
			// anything above throws.
			jo = JsonClient.parse(res);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * & is replaced first so the & inside the entities added after it is not escaped again. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null value becomes the text "null".
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Compares the profile's Email__c with the value in the local user record from
	 * CytelixApp.dbHelper.getUser. It is true only when a local user exists and the two differ
	 * under case-sensitive equals, so values that differ only in letter case count as a change.
	 */
	private boolean isChangeEmail(SObject sobject) {

		String newEmail = sobject.getField("Email__c");
		SObject local_cust = CytelixApp.dbHelper.getUser();
		if (local_cust != null) {
			String oldEmail = local_cust.getField("Email__c");
			if (!newEmail.equals(oldEmail)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the envelope by hand. The profile XML from parseObject is embedded as escaped text
	 * inside poin:profile, so it travels as a string value rather than as nested elements.
	 */
	public JSONObject saveProfile(Context _c, SObject sobject) {
		JSONObject jo = null;
		try {
			Sforce sf = new Sforce(_c, namespace, servers + query_endpoint,
					"saveProfile");

			String newSobject = parseObject(sobject);
			// Escaping turns the fragment into text, so an opening m:Account tag becomes
			// &lt;m:Account&gt; and stays inside the profile element as data.
			newSobject = escapeXml(newSobject);
			String soapEnv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:poin=\"http://cytelix.com\">"
					+ "<soapenv:Header/><soapenv:Body><poin:saveProfile><poin:keys>"
					+ escapeXml(endpoint_keys)
					+ "</poin:keys>"
					+ "<poin:email>"
					+ (isChangeEmail(sobject) ? escapeXml(sobject.getField("Email__c"))
							: "")
					+ "</poin:email>"
					+ "<poin:binNum>"
					+ escapeXml(sobject.getField("BIN__c"))
					+ "</poin:binNum>"
					+ "<poin:apps>"
					+ escapeXml(U.getString("apps"))
					+ "</poin:apps>"
					+ "<poin:profile>"
					+ newSobject
					+ "</poin:profile>"
					+ "</poin:saveProfile>" + "</soapenv:Body></soapenv:Envelope>";

			// The JSON reply is parsed into the returned object, and null is returned when
			// anything throws.
			String res = sf.queryJson(soapEnv);
			jo = JsonClient.parse(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}
}
