/*
 * Shows one list of participating offers picked by the "listType" extra: 0 for favourites, 1 for
 * all, 2 for new. onCreate attaches an empty adapter and shows progress. loadPage then fetches the
 * list on a background task and posts a refill of the adapter to the UI thread, which hides
 * progress, may show an empty-list hint and starts a second background task that fetches every
 * offer icon and redraws the rows. The parts field is shared by these tasks and replaced on each
 * load, and list clicks index into it by position.
 */
package au.com.cytelix.common.offer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class OfferList extends BasicListActivity
{
	/**
	 * Replaced wholesale by loadPart. The adapter is refilled from it item by item, so a clicked
	 * position matches the same index here.
	 */
	private ArrayList<SObject> parts = null;
	private OfferAdapter m_adapter;
	private int listType = 0;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("offer"));

		parts = new ArrayList<SObject>();
		// The extra arrives as a string and is parsed with U.getInt; the intent must carry extras
		// or getExtras() is null here.
		listType = U.getInt(getIntent().getExtras().getString("listType"));
		m_adapter = new OfferAdapter(OfferList.this, U.getLayout("offerrow"), parts);
		setListAdapter(m_adapter);
		showProgress();		

		loadPage();
	}

	private void loadPart()
	{
		switch (listType)
		{
		case 0:
			parts = CytelixApp.getParticipatingFav(false);
			break;
		case 1:
			parts = CytelixApp.getParticipatingAll();
			break;
		case 2:
			parts = CytelixApp.getParticipatingNew();
			break;
		default:
			// Any other list type leaves parts null, and the UI steps below then skip filling the
			// adapter and the hint line.
			parts = null;
		}
	}

	/**
	 * A hint appears only for a non-null, empty list: the favourites line for type 0, the add-new
	 * line for types 1 and 2. Any other type leaves both lines as they were.
	 */
	private void addMessage()
	{
		if (parts != null && parts.size() == 0)
		{
			LinearLayout add_fav_line = (LinearLayout)findViewById(U.getId("add_fav_line"));
			LinearLayout add_new_line = (LinearLayout)findViewById(U.getId("add_new_line"));

			switch (listType)
			{
			case 0:
				add_fav_line.setVisibility(View.VISIBLE);
				add_new_line.setVisibility(View.GONE);
				break;
			case 1:
			case 2:
				add_fav_line.setVisibility(View.GONE);
				add_new_line.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	private void refresh()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				hideProgress();
				addMessage();
			}
		});
	}

	public void loadPage()
	{
		U.startTask(new AsyncTasks()
		{
			public void run()
			{
				try
				{
					loadPart(); 
					
					// Refresh list
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Clearing first keeps a reload from duplicating rows; a null or empty
							// parts leaves the adapter empty.
							m_adapter.clear();
							if (parts != null && parts.size() > 0)
							{
								for (int i = 0; i < parts.size(); i++)
								{
									m_adapter.add(parts.get(i));
								}
							}
							// refresh posts its own runnable, so progress is hidden and the hint
							// applied after this runnable has returned.
							refresh();
							m_adapter.notifyDataSetChanged();
							// Icon downloads start only after the rows are in the adapter, and
							// they redraw those rows when they finish.
							updateOfferIcon();
						}
					});
				}
				catch (Exception e)
				{
					// Progress is still hidden on failure, so the screen does not stay in its
					// loading state.
					refresh();
					e.printStackTrace();
				}
			}
		});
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
					for (int i = 0; i < parts.size(); i++)
					{
						// The returned image is not used here; the fetches only need to finish
						// before the rows are redrawn below.
						CytelixApp.getImage(parts.get(i).getField("OfferIcon__c"));
					}
					
					// Refresh list
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							m_adapter.notifyDataSetChanged();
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

	private void openDetail(String offerId)
	{
		Intent intent = new Intent(this, OfferCardDetail.class);
		Bundle b = new Bundle();
		b.putString("offerId", offerId);
		intent.putExtras(b);
		startActivity(intent);
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Looks the offer up in parts by the clicked position, which relies on the adapter holding
		// the same items in the same order.
		CytelixApp.openDetail(parts.get(position), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RequestCode.offer_view with RESULT_OK opens the detail for the returned offerId.
		if (requestCode == RequestCode.offer_view)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String offerId = data.getExtras().getString("offerId");
				// openDetail wraps the id in a Bundle under "offerId" and starts OfferCardDetail
				// with it.
				openDetail(offerId);
			}
		}
	}
}
