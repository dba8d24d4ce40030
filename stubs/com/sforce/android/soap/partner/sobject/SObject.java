package com.sforce.android.soap.partner.sobject;

import java.util.HashMap;
import java.util.Set;

/**
 * Stand-in for the Salesforce partner SObject used by the app: one map of String fields. The Id
 * is the field "Id" and the type is the field "type" (Salesforce.parseObject skips that key). A
 * field never set, or set to null, reads as "", because the app's database writers bind what they
 * read with bindString, which rejects null.
 */
public class SObject {

	private static final String ID = "Id";
	private static final String TYPE = "type";

	private HashMap<String, String> fields = new HashMap<String, String>();

	public SObject() {
	}

	public String getField(String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	public void setField(String name, String value) {
		fields.put(name, value);
	}

	public String getId() {
		return getField(ID);
	}

	public void setId(String id) {
		setField(ID, id);
	}

	public String getType() {
		return getField(TYPE);
	}

	public void setType(String type) {
		setField(TYPE, type);
	}

	public HashMap<String, String> getFields() {
		return fields;
	}

	public Set<String> keySet() {
		return fields.keySet();
	}
}
