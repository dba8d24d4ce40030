package com.sforce.android.soap.partner;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

/**
 * Stand-in for the Salesforce partner QueryResult: the records that Sforce.query() parsed from a
 * reply.
 */
public class QueryResult {

	private ArrayList<SObject> records = new ArrayList<SObject>();

	public ArrayList<SObject> getRecords() {
		return records;
	}
}
