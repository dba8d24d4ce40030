/*
 * Runs a category update and then an insights load through BCCategoryApi. The SDK is started and
 * the API key from resources is set as the header token first. Both requests share one callback,
 * and each of its methods pushes its answer onto a queue. The test thread blocks on each answer in
 * turn, so a BCError arriving in its place fails the check.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.privonix.R;

/**
 * The category requests against the beacon API stand-in (stubs/server/beacon_api.py): each
 * answers its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BCCategoryApiTest {

	/**
	 * Answers may be added from another thread. poll waits up to ten seconds and gives null on
	 * timeout, which also fails the assertion.
	 */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

	@Test
	public void updatesACategoryAndLoadsItsInsights() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ValteNorSDK.startPurring(app);
		SdkCore.SdkComponents.context.getApiHeaderStore().updateToken(app.getString(R.string.valtenor_key));
		BCCategoryApi api = new BCCategoryApi();
		api.setTeamID("team-privonix");
		api.setCategoryID("cat-news");

		api.updateCategory(GsonHolder.getGson().fromJson("{\"name\":\"Newsagency\"}", BCCategory.class), callback);
		assertEquals("updated", answers.poll(10, TimeUnit.SECONDS));
		api.getCategoryInsightsForEndDate(new Date(), null, 7, callback);
		assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof BCCategoryInsights);
	}

	private final BCCategoryCallback callback = new BCCategoryCallback() {
		@Override
		public void onDidUpdateCategory() {
			answers.add("updated");
		}

		@Override
		public void onDidLoadCategoryInsights(BCCategoryInsights categoryInsights) {
			answers.add(categoryInsights);
		}

		@Override
		public void onDidFailWithError(BCError error) {
			answers.add(error);
		}
	};
}
