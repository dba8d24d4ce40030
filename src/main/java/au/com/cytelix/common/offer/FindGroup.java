/*
 * Hosts up to four tabs, each running OfferFind with a listType of "0" to "3". The Category tab is
 * left out when Citibank.isCitibank() is true, which shifts the tab indexes after it. The chosen
 * tab index is saved under "FindTab" on every change and restored on create. Tag results are
 * passed to the Search tab, and updateFindPage refreshes the Nearby tab.
 */
package au.com.cytelix.common.offer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

public class FindGroup extends TabActivity {
	private TabHost tabHost = null;
	private int currentTab = 0;
	private Intent[] intents ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createTabGroup();
	}
	@Override
	public void onStart() {
		super.onStart();
	    Client.flurryStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
	    Client.flurryStop(this);
	}
	private void createTabGroup() {
		tabHost = getTabHost();
		// Intent i carries listType i: 0 Featured, 1 Nearby, 2 Category, 3 Search. intents[2] is
		// built even when its tab is not added.
		intents = new Intent[4];
		for (int i = 0; i < intents.length; i++) {
			intents[i] = new Intent(this, OfferFind.class);
			Bundle bundle = new Bundle();
			bundle.putString("listType", "" + i);
			intents[i].putExtras(bundle);
		}
		tabHost.addTab(tabHost.newTabSpec("Find-Featured")
			.setIndicator(U.getString("Featured")).setContent(intents[0]));
		tabHost.addTab(tabHost.newTabSpec("Find-Nearby")
			.setIndicator(U.getString("Nearby")).setContent(intents[1]));
		
		if(!Citibank.isCitibank()){
			tabHost.addTab(tabHost.newTabSpec("Find-Category")
				.setIndicator(U.getString("Category")).setContent(intents[2]));
		}
		
		tabHost.addTab(tabHost.newTabSpec("Find-Search")
			.setIndicator(U.getString("Search")).setContent(intents[3]));
		
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
		    // Every added tab indicator is forced to a fixed height of 29.
		    tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = 29;
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				currentTab = tabHost.getCurrentTab();
				// The saved value is the position among the tabs actually shown. With Category
				// hidden, Search is saved as 2.
				CytelixApp.dbHelper.saveApp("FindTab", ""+currentTab);
			}
		});
		 
		 
		String currentTabs = CytelixApp.dbHelper.getApp("FindTab");
		if(!U.isNull(currentTabs)){
			currentTab = U.getInt(currentTabs);
			// The bounds check ignores a stored index the current tabs cannot reach, such as 3
			// when only three tabs were added.
			if(currentTab<tabHost.getTabWidget().getTabCount()){
				tabHost.setCurrentTab(currentTab);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only offer_tag with RESULT_OK passes the chosen tag to the Search tab's activity.
		if (requestCode == RequestCode.offer_tag && resultCode == RESULT_OK) {
			String grp = data.getExtras().getString("grp");
			String tagId = data.getExtras().getString("tagId");
			String tagName = data.getExtras().getString("tagName");
			// The Search tab's activity is found by the tag string it was added with,
			// "Find-Search".
			OfferFind activity = (OfferFind) getLocalActivityManager()
					.getActivity("Find-Search");
			activity.updateTag(grp, tagId, tagName);
		}
	}
	public void updateFindPage(){
		try{
			// The Nearby tab is refreshed only if its activity exists. Any error is printed and
			// does not propagate.
			OfferFind activity = (OfferFind) getLocalActivityManager().getActivity("Find-Nearby");
			if(activity!=null){
				activity.refreshPage();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
