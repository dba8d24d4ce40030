/*
 * Builds GET URLs for the application server's JSON functions and returns the parsed replies.
 * Every query starts from func, which adds the key, app, language and function code. Each public
 * method then appends its own parameters, and toJSON fetches and parses the reply. Failures never
 * throw: an empty reply, a network error or unparseable text all yield null, so callers must check
 * for it.
 */
package au.com.cytelix.common.component;

import android.net.Uri;

import au.com.cytelix.common.CytelixApp;

import com.sforce.android.soap.partner.HttpClientFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonClient {

	/**
	 * Function codes sent as the func parameter, one per request type.
	 */
	private static final int GetGrp_func   = 1;
	private static final int GetTag_func   = 2;
	private static final int FindOffer_func  = 3;
	private static final int GetOfferLang_func = 4;
	private static final int GetOfferLocation_func = 5;
	private static final int GetOfferByQRCode_func = 6;
	private static final int GetOutletNote_func = 7;
	
	public static final int limit = 25;
	
	// json getting
	public static String apps = U.getString("apps");
	
	/**
	 * Read once when the class loads, so later changes to these strings are not seen.
	 */
	public static String application_server = U.getString("application_server");
	public static String json_key = U.getString("json_key");
	public static String json_endpoint = U.getString("json_endpoint");
	public static String find_endpoint = U.getString("find_endpoint");
	
	private static String func(int func) {
		String url = application_server + find_endpoint
				+ "?keys=" + json_key 
				+ "&apps=" + apps
				+ "&lang=" + U.getLang()
				+ "&func=" + func;
		return url;
	}
	
	public static JSONObject getGrp(String region) {
		String url = func(GetGrp_func)
					+ "&region=" + region;
		
		return toJSON(url);
	}
	
	public static JSONObject getTag(String region, String grp, String region_match) {
		String url = func(GetTag_func)
					+ "&region=" + region
					+ "&grp=" + grp
					+ "&region_match=" + region_match
					;

		return toJSON(url);
	}
	
	public static JSONObject findOffer(String region, String grp, String tag, boolean featured, String names, 
			double lng, double lat,  String city_lng, String city_lat, int radius, String sortby, int offset) {
		// grp, tag and names are URL-encoded, but region and sortby are appended as passed;
		// doubles use Java's default formatting, so 151.2 becomes "151.2".
		String url = func(FindOffer_func)
				+ "&region=" + region
				+ "&grp=" + U.encodeUrl(grp)
				+ "&tag=" + U.encodeUrl(tag)
				+ "&featured=" + (featured? "1" : "0")
				+ "&names=" + U.encodeUrl(names)
				+ "&lng=" + lng
				+ "&lat=" + lat
				+ "&radius=" + radius
				+ "&sortby=" + sortby
				+ "&offset=" + offset
				;

		// The city coordinates are optional and are left out of the URL when U.isNull holds for
		// them.
		if (!U.isNull(city_lng)) {
			url += "&city_lng=" + city_lng;
		}

		if (!U.isNull(city_lat)) {
			url += "&city_lat=" + city_lat;
		}
		
		JSONObject jobj = toJSON(url);
		return jobj;
	}
	
	public static JSONObject getOfferLang(String offerId, String region, boolean member) {
		String url = func(GetOfferLang_func)
				+ "&offers=" + Uri.encode(offerId)
				+ "&region=" + region
				+ "&member=" + (member ? "1" : "0")
				;

		JSONObject jobj = toJSON(url);
		return jobj;
	}
	
	public static JSONObject getOfferLocation(String offerId, double lng, double lat, boolean one) {
		String url = func(GetOfferLocation_func)
				+ "&offerId=" + offerId
				+ "&lng=" + lng
				+ "&lat=" + lat
				+ "&one=" + (one ? "1" : "0")
				;

		return toJSON(url);
	}
	
	// get offer Id by QR Code
	public static JSONObject getOfferByQRCode(String qrcode) {
		String url = func(GetOfferByQRCode_func)
				+ "&qrcode=" + U.encodeUrl(qrcode)
				+ "&region=" + CytelixApp.getRegion()
				;

		return toJSON(url);
	}
	
	// get outlet note
	public static JSONObject GetOutletNote(String outlet) {
		String url = func(GetOutletNote_func)
				+ "&outlet=" + outlet
				;

		return toJSON(url);
	}
	
	// search address
	public static String GetLoc(String input) {
		// Uses its own path instead of func and returns the raw reply text unparsed, with input
		// appended as passed.
		String url = application_server + "/CytelixApp"
				+ "/Loc"
				+ "?keys=" + json_key 
				+ "&co=" + CytelixApp.getRegion() // country
				+ "&input=" + input
				;
		return HttpClientFactory.getHttp(url);
	}
	
	public static JSONObject toJSON(String url) {
		JSONObject jobj = null;
		try {
			String response = HttpClientFactory.getHttp(url);
			// An empty reply is logged with its URL and gives null, and an exception from the
			// fetch also gives null.
			if (U.isNull(response))
				Client.dump("Get JSON NULL=" + url);
			else {
				jobj = parse(response);
			}
		} catch(Exception ex) {
			// do nothing
		}
		return jobj;
	}

	// this to parse all type of json
	public static JSONObject parse(String json) {
		JSONObject jobj = null;
		try {
			if (!U.isNull(json)) {
				// Only the first character picks the branch, so leading whitespace or any other
				// text yields null.
				if (json.charAt(0) == '{')
					jobj = new JSONObject(json);
				else if (json.charAt(0) == '[') {
					JSONArray list = new JSONArray(json);
					// wrap a plain array as a result set
					jobj = new JSONObject();
					jobj.put("offset", "0");
					jobj.put("total_results", list.length());
					jobj.put("results", list);
				}
			}
		} catch(Exception ex) {
			jobj = null;
		}
		return jobj;
	}
}
