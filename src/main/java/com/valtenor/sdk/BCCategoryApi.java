package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCCategoryApi {

	public BCCategoryApi() {}

    private static final String TAG = "BCCategoryApi";

	protected String id;
	protected String teamID;

	// need these to stitch it back in the callback
	private Date mEndDate;
	private Long mDuration;
	private BCCategoryCallback mCategoryCallback;
	private BCInsights.BCInsightsPeriod mPeriod;

	public String getCategoryID() { return id; }
	public void setCategoryID(String id) { this.id = id; }

	public String getTeamID() { return this.teamID; }
	public void setTeamID(String teamID) { this.teamID = teamID; }

	/**
	 * Update the category
	 * @param category category
	 * @param callback completion block
	 */
	public void updateCategory(BCCategory category, BCCategoryCallback callback) {
		mCategoryCallback = callback;
		try {
			String categoryStr = GsonHolder.getGson().toJson(category, BCCategory.class);
			JSONObject dataObj = new JSONObject(categoryStr);
			BCBeaconUpdateRequest request = new BCBeaconUpdateRequest();
			request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
			request.setIdentifier("categories/" + this.id);
			request.body = dataObj;
			request.execute(this.mOperationCallback);
		} catch (JSONException e) {
			// On a JSONException the error is only logged and no callback is invoked.
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Get the category's insights
	 * @param endDate end date of the insights
	 * @param mPeriod period of the insights
	 * @param duration duration of the insights
	 * @param categoryCallback completion block
	 */
	public void getCategoryInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod mPeriod, long duration, BCCategoryCallback categoryCallback) {
		mCategoryCallback = categoryCallback;
		mEndDate = endDate;
		this.mPeriod = mPeriod;
		// The duration is boxed into a Long here, so once set it stays non-null and is applied to
		// every later insights result.
		mDuration = duration;
		BCOperationRequest request = new BCOperationRequest();
		request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
		request.setIdentifier("teams/" + teamID + "/categories/" + id + "/insights");
		String dateValue = BCAccountManagerUtils.formatDate(endDate);
		// The period is sent as its integer form.
		String periodValue = String.valueOf(BCInsights.getPeriodAsInt(mPeriod));
		String durationValue = String.valueOf(duration);
		String offsetValue = DateUtils.getTimezoneOffset();

		Map<String, String> entity = new HashMap<>();
	    entity.put("endDate", dateValue);
	    entity.put("period", periodValue);
	    entity.put("duration", durationValue);
	    entity.put("offset", offsetValue);

		request.parameters = entity;
		request.start(this.mOperationCallback);
	}

	/**
	 * One listener serves both operations and routes by operation type; it reads the shared fields
	 * when the result arrives, so a second call made before the first completes replaces the
	 * callback and stitched values.
	 */
	private OperationListener mOperationCallback = new OperationListener() {
		@Override
		public void notifyResult(BCOperation operation, Bundle resultData) {
			if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY) {
				if (mCategoryCallback != null) {
					mCategoryCallback.onDidUpdateCategory();
				}
			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
				// The insights come back as JSON text and are read as BCCategoryInsights; the
				// request's end date, period and duration are then set on them from the stored
				// fields.
				BCCategoryInsights categoryInsights = GsonHolder.getGson().fromJson(resultData.getString(ValteNorSDK.EXTRA_JSON_DATA), BCCategoryInsights.class);
				if (mEndDate != null) {
					categoryInsights.setEndDate(mEndDate);
				}
				if (mPeriod != null) {
					categoryInsights.setPeriod(mPeriod);
				}
				if (mDuration != null) {
					categoryInsights.setDuration(mDuration);
				}
				if (mCategoryCallback != null) {
					mCategoryCallback.onDidLoadCategoryInsights(categoryInsights);
				}
			}
		}
		@Override
		public void notifyFailure(BCOperation operation, BCError error) {
			// Failures of either operation go to the same callback.
			if (mCategoryCallback != null) {
				mCategoryCallback.onDidFailWithError(error);
			}
		}
		@Override
		public void notifyComplete(Bundle resultData) {
		}
	};

}
