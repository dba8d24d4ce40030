/*
 * Shows participating offers in two sections: favourites under a "favourites" header and the rest
 * under an empty header. The "memberOnly" extra can restrict both lists to member-only offers.
 * loadPage fetches both lists on a background task and posts updatePage to the UI thread.
 * updatePage either hides the list and decides on an add hint, or builds a fresh sectioned adapter
 * and click listener and then starts an icon download. part1 and part2 are replaced on every load
 * and read again by the icon task.
 */
package au.com.cytelix.common.offer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.readystatesoftware.viewbadger.SessionListAdapter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class OfferList2 extends BasicActivity
{
	private ArrayList<SObject> part1 = null;
	private ArrayList<SObject> part2 = null;
	private SessionListAdapter adapter;
	private OfferAdapter adapter1;
	private OfferAdapter adapter2;
	private ListView offerListView;
	private LinearLayout add_new_line;
	/**
	 * Stays false when the intent has no extras. It is passed to both fetches and also hides the
	 * add hint.
	 */
	private boolean memberOnly;

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(U.getLayout("offer_list"));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			memberOnly = U.getBoolean(bundle.getString("memberOnly"));
			String titles = bundle.getString("title");
			if (!U.isNull(titles))
			{
				// The title is set only when the extra is non-empty by U.isNull's test.
				setTitles(U.getTitle(titles));
			}
		}

		loadPage();
	}

	public void loadPage()
	{
		U.startTask(new AsyncTasks()
		{
			public void run()
			{
				try
				{
					// get offers
					part1 = CytelixApp.getParticipatingFav(memberOnly); 
					part2 = CytelixApp.getParticipatingNoFav(memberOnly); 
					
					// Refresh page
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							updatePage();
						}
					});
				}
				catch (Exception e)
				{
					// On failure nothing is posted, so the page keeps whatever it showed before.
					e.printStackTrace();
				}
			}
		});
	}
	
	private void updatePage()
	{
		offerListView = (ListView)findViewById(U.getId("offer_list"));
		add_new_line = (LinearLayout)findViewById(U.getId("add_new_line"));
		
		// Both lists must be non-null here; the page counts as empty only when both have no items.
		if (part1.size() == 0 && part2.size() == 0)
		{
			offerListView.setVisibility(View.GONE);
			// The add-new hint is shown only for the unrestricted list and only when
			// Bauer.isBauer() is false.
			if (!memberOnly && !Bauer.isBauer())
			{
				add_new_line.setVisibility(View.VISIBLE);
			}
			else
			{
				add_new_line.setVisibility(View.GONE);
			}
		}
		else
		{
			offerListView.setVisibility(View.VISIBLE);
			// A new adapter is built on every load rather than refilled, and the listener below
			// reads the adapter field, so clicks always use the latest one.
			adapter = new SessionListAdapter(OfferList2.this, U.getLayout("list_header"));
			adapter1 = new OfferAdapter(OfferList2.this, U.getLayout("offerrow"), part1); 
			adapter.addSection(U.getString("favourites"), adapter1);
			adapter2 = new OfferAdapter(OfferList2.this, U.getLayout("offerrow"), part2); 
			adapter.addSection("", adapter2);
			offerListView.setAdapter(adapter);

			offerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long duration)
				{
					// The position is resolved through the sectioned adapter, not through part1 or
					// part2 directly.
					SObject part = (SObject)adapter.getItem(position);
					CytelixApp.openDetail(getActivity(), part, null);
				}
			});
			
			updateOfferIcon();
		}
	}

	private void updateOfferIcon()
	{
		// Download offer icons in background
		U.startTask(new AsyncTasks()
		{
			public void run()
			{
				try
				{
					for (int i = 0; i < part1.size(); i++)
					{
						CytelixApp.getImage(part1.get(i).getField("OfferIcon__c"));
					}
					for (int i = 0; i < part2.size(); i++)
					{
						CytelixApp.getImage(part2.get(i).getField("OfferIcon__c"));
					}
					
					// Refresh list
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Redraws through the sectioned adapter so rows in both sections pick
							// up the fetched icons.
							adapter.notifyDataSetChanged();
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from RequestCode.offer_detail with RESULT_CANCELED reloads both lists.
		if (requestCode == RequestCode.offer_detail)
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				loadPage();
			}
		}
	}
}
