/*
 * Shows one list screen in one of five modes, chosen by the "listType" extra: featured offers,
 * nearby offers, categories, a search form listing groups, and search results. onCreate picks the
 * layout and adapter. In the search mode it also adds a text box header and a footer with search
 * and clear buttons, a suburb picker and a radius slider. updateList runs getJsonData on a
 * background task, which fetches into the shared json field, then fills the adapter on the UI
 * thread; offer lists are paged by the server's "total" and "offset", with adapter.getCount() sent
 * as the next offset. Running a search or tapping a category starts a new OfferFind in the
 * search_tag mode, with the criteria carried as string extras.
 */
package au.com.cytelix.common.offer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BaseObjAdapter;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.PlacesAutoCompleteAdapter;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferFind extends BasicListActivity {
	/**
	 * Latest server response for the current mode. Null means a fetch failed, and updateList then
	 * shows the GPS or internet message. clearSearch, offerTagSearch and updateTag walk its
	 * "results" array.
	 */
	private JSONObject json = null;
	/**
	 * True while an updateList task is running, so further calls made before the page is added do
	 * nothing.
	 */
	private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
	/**
	 * Set by getJsonData when a fetch returned null; onResume then fetches again.
	 */
	private AtomicBoolean isNeedNetwork = new AtomicBoolean(false);
	/**
	 * Set by findNearMe when no location is known; onResume fetches again and updateList shows the
	 * GPS prompt.
	 */
	private AtomicBoolean isNeedGPS = new AtomicBoolean(false);
	private BaseObjAdapter adapter = null;
	/**
	 * Server "total" for the offer modes; compared with adapter.getCount() to decide whether to
	 * load more and whether to drop the footer.
	 */
	private int total_results = 0;
	private View footerView;
	private EditText offer_search;
	/**
	 * Suburb coordinates as strings, empty until selectCity runs; offerTagSearch passes them on
	 * and clearSearch empties them.
	 */
	private String cityLngs = "";
	private String cityLats = "";
	/**
	 * Radius in km for a suburb search; 0 means unlimited, as set by the slider handler.
	 */
	private int citySearchRadius = 5;
	private SeekBar radiusSeekBar;
	
	/**
	 * One of the mode constants below, parsed from the string extra that offerTagSearch and
	 * onListItemClick write as "" + search_tag.
	 */
	private int listType;
	private final int featured_tab = 0;
	private final int nearby_tab = 1;
	private final int category_tab = 2;
	private final int search_tab = 3;
	private final int search_tag = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitle();

		Bundle bundle = getIntent().getExtras();
		// getExtras() must return a bundle here, so every launch of this screen has to pass
		// "listType".
		listType = U.getInt(bundle.getString("listType"));
		if (listType == search_tab) {
			setContentView(U.getLayout("listview"));
		} else {
			setContentView(U.getLayout("offerfind"));
		}
		
		// A category tap passes its name as "title"; a search from the form passes none and gets
		// the generic heading.
		if (listType == search_tag) {
			String title = bundle.getString("title");
			if (U.isNull(title)) {
				setTitles(U.getString("search_result"));
			} else {
				setTitles(title);
			}
		}
		
		// Created before the scroll listener and footer code below, because both read adapter.
		createAdapter();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header and footer views are added before setListAdapter further down, which older
		// ListView versions require.
		footerView = inflater.inflate(U.getLayout(listType == search_tab ? "offer_search_footer" : "listfooter"), null, false);
		getListView().addFooterView(footerView);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Another page is requested only when the last row is on screen and fewer rows
				// than the server's "total" are held (totalItemCount also counts the header and
				// footer); isLoadingMore stops repeat requests while one is running.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (adapter.getCount() < total_results && lastInScreen == totalItemCount) {
					updateList();
				}
			}
		});
		
		if (listType == search_tab) {
			// Only the search mode has a header; it holds the free text box read by
			// offerTagSearch.
			LayoutInflater inflater2 = (LayoutInflater) CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater2.inflate(U.getLayout("offer_search_header"), null, false);
			getListView().addHeaderView(headerView);
			offer_search = (EditText)headerView.findViewById(U.getId("offer_search"));
			
			Button searchBtn =(Button)footerView.findViewById(U.getId("searchBtn"));
			searchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offerTagSearch();
				}
			});
			
			Button clearBtn =(Button)footerView.findViewById(U.getId("clearBtn"));
			clearBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSearch();
				}
			});
			
			LinearLayout suburb_line =(LinearLayout)footerView.findViewById(U.getId("suburb_line"));
			suburb_line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCitySelect();
				}
			});
			
		    TextView radiusText = (TextView)footerView.findViewById(U.getId("radiusText"));
		    radiusText.setText(citySearchRadius + "km");
		    radiusSeekBar = (SeekBar)footerView.findViewById(U.getId("radiusSeekBar"));
		    // The progress is set before the listener is attached, so citySearchRadius stays at 5
		    // and the label at "5km" until the user moves the bar.
		    radiusSeekBar.setProgress(25);
		    radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		           @Override
		           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		               // Maps progress to km in steps of five: progress 0 to 4 gives 1 km, 24
		               // gives 5, 25 gives 6 and 94 gives 19; 95 or more gives 0, shown as
		               // unlimited.
		               if (progress < 95) {
		            	   citySearchRadius = (progress / 5) + 1;
		               } else {
		            	   citySearchRadius = 0;
		               }
		 			   String radius = U.getString("unlimited");
		 			   if (citySearchRadius > 0) {
		 				   radius = citySearchRadius + "km";
		 			   }
		               TextView radiusText = (TextView)footerView.findViewById(U.getId("radiusText"));
		               radiusText.setText(radius);
		           }
		           @Override
		           public void onStartTrackingTouch(SeekBar seekBar) {
		           }
		           @Override
		           public void onStopTrackingTouch(SeekBar seekBar) {
		           }
		    });

		}
		
		setListAdapter(adapter);
		// First fetch; later pages come from the scroll listener and retries from onResume.
		updateList();
	}
	
	/**
	 * Undoes the search form: empties the text, removes every group row's chosen tag, and forgets
	 * the suburb. The loop takes its length from json's "results" but indexes the adapter, so both
	 * must hold the same rows, as they do after a search mode load replaces the adapter contents.
	 */
	private void clearSearch(){
		try {
			offer_search.setText("");
			JSONArray results = (JSONArray) json.get("results");
			if (results != null) {
				for (int i = 0; i < results.length(); i++) {
					JSONObject obj = (JSONObject) adapter.get(i);
					obj.remove("tagId");
					obj.remove("tagName");
				}
			}
			cityLngs = "";
			cityLats = "";
			TextView suburb_text = (TextView)footerView.findViewById(U.getId("suburb_text"));
			suburb_text.setText("");
			adapter.notifyDataSetChanged();	
			// Hides the empty view and shows the list, so the header and footer stay usable even
			// with no rows.
			getListView().getEmptyView().setVisibility(View.GONE);
			ListView list = (ListView)findViewById(android.R.id.list);
			list.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCitySelect() {
		// Built on the parent activity's context with a full screen theme; the parent is also used
		// for startActivityForResult in onListItemClick.
		final Dialog dialog = new Dialog(getParent(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(U.getLayout("suburb"));
		dialog.setTitle(U.getString("suburb"));

		final PlacesAutoCompleteAdapter placeAdapter = new PlacesAutoCompleteAdapter(this, android.R.layout.select_dialog_item);
		final AutoCompleteTextView autoCompView = (AutoCompleteTextView) dialog.findViewById(U.getId("offer_search"));
		autoCompView.setAdapter(placeAdapter);
		
		autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					JSONObject address = placeAdapter.getAddress(position);
					JSONObject location = address.getJSONObject("location");
					// getJSONObject throws when "location" is absent, so that case goes to the
					// empty catch and the dialog stays open.
					if (location != null) {
						selectCity(address.getString("description"), location.getString("lat"), location.getString("lng"));
					}
					dialog.dismiss();
				} catch (Exception e) {
					
				}
			}
		});
		autoCompView.requestFocus();
		
		// The keyboard is requested 200 ms after requestFocus above, once the dialog's field can
		// take input.
		autoCompView.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(autoCompView, 0);
			}
		}, 200);
		
		Button cancelBtn =(Button)dialog.findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Shows at most 24 characters of the place name; a 30 character description shows its first
	 * 24. The coordinates are kept for the next offerTagSearch.
	 */
	public void selectCity(String citys, String lats, String lngs) {
		Client.dump("select citys=" + citys + " lat=" + lats + " lng=" + lngs);
		
		if (footerView != null) {
			TextView suburb_text = (TextView)footerView.findViewById(U.getId("suburb_text"));
			suburb_text.setText(citys.length() > 24 ? citys.substring(0, 24) : citys);
		}
		
		cityLngs = lngs;
		cityLats = lats;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with flurryStop in onStop.
		Client.flurryStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}
	
	/**
	 * Category and search modes share OfferCategoryAdapter; the featured, nearby and search_tag
	 * modes use OfferJsonAdapter with the offer row layout.
	 */
	private void createAdapter() {
		switch (listType) {
		case category_tab:
		case search_tab:
			adapter = new OfferCategoryAdapter(this);
			break;
		default:
			adapter = new OfferJsonAdapter(this, U.getLayout("offer_search_row"));
			break;
		}
	}
	

	/**
	 * Joins every row's chosen tagId with "|", skipping rows with none, so tags "12" and "40" give
	 * "12|40". Opens a new OfferFind in search_tag mode; findOffer reads these extras back. No
	 * "grp" extra is put here, so findOffer gets null for it.
	 */
	private void offerTagSearch() {
		try {
			String tags = "";
			JSONArray results = (JSONArray) json.get("results");
			if (results != null) {
				for (int i = 0; i < results.length(); i++) {
					String tagId = U.json((JSONObject) adapter.get(i), "tagId");
					if (!U.isNull(tagId)) {
						if (!U.isNull(tags)) {
							tags += "|";
						}
						tags += tagId;
					}
				}
			}
			
			String texts = offer_search.getText().toString();

			Intent intent = new Intent(this,OfferFind.class);
			Bundle bundle = new Bundle();
			bundle.putString("listType", "" + search_tag);
			bundle.putString("tag", tags);
			bundle.putString("city_lng", cityLngs);
			bundle.putString("city_lat", cityLats);
			bundle.putString("radius", "" + citySearchRadius);
			bundle.putString("text", texts);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fetch that failed for lack of network or location is retried each time the screen
		// comes back.
		if (isNeedNetwork.get() || isNeedGPS.get()) {
			updateList();
		}
		// category_tab logs no screen event.
		switch (listType) {
		case featured_tab:
			LogEvent.screen(LogEvent.sc_featured);
			break;
		case nearby_tab:
			LogEvent.screen(LogEvent.sc_nearby);
			break;
		case search_tab:
			LogEvent.screen(LogEvent.sc_search);
			break;
		case search_tag:
			LogEvent.screen(LogEvent.sc_search_result);
			break;
		}
	}

	/**
	 * Nulling json and clearing the adapter makes the next fetch start at offset 0. If a load is
	 * already running, updateList does nothing.
	 */
	public void refreshPage() {
		json = null;
		adapter.clear();
		updateList();
		CytelixApp.setUpdateFindPage(false);
	}

	/**
	 * Returns an empty object when no user is stored, and null with isNeedGPS set when no location
	 * is known. Featured uses radius 0. Nearby with GPS enabled takes the user's Search_radius__c,
	 * raises it to at least 1000 and divides by 1000: 2500 gives 2 and 300 gives 1. With GPS
	 * disabled the radius is 20000000.
	 */
	public JSONObject findNearMe(boolean featured) {
		JSONObject result;
		SObject user = CytelixApp.dbHelper.getUser();
		if (user == null) {
			result = U.emptyJson();
		} else {
			Location location = GPS.getLocation();
			if (location == null) {
				result = null;
				isNeedGPS.set(true);
			} else {
				int radius = 0;
				if (!featured) {
					if (GPS.isEnable()) {
						radius = U.getInt(user.getField("Search_radius__c"));
						if (radius < 1000) {
							radius = 1000;
						}
						radius = radius / 1000;
					} else {
						radius = 20000000;
					}
				}

				String tags = "";
				String find_by_tag = U.getString("find_by_tag");
				// The user's Tag__c filter is sent only when the find_by_tag string resource reads
				// as true.
				if (U.getBoolean(find_by_tag)) {
					tags += U.UrlEncode(user.getField("Tag__c"));
				}
				// Results sorted by distance, starting after the rows already held.
				result = JsonClient.findOffer(CytelixApp.getRegion(), "", tags, featured, "", location.getLongitude(), location.getLatitude(), null, null, radius, "distance",  adapter.getCount());
			}
		}

		return result;
	}

	public JSONObject findCategory() {
		return JsonClient.getTag(U.UrlEncode(CytelixApp.getRegion()), "", "1");
	}

	public JSONObject findOffer() {
		// Without a location the search is sent with 0.0 for both coordinates.
		double longitude = 0.0;
		double latitude = 0.0;
		
		Location location = GPS.getLocation();
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		
		String grp = "";
		String tag = "";
		String texts = "";
		String city_lng = "";
		String city_lat = "";
		int radius = 0;
		
		Bundle bundle = this.getIntent().getExtras();
		// Criteria come from the extras only in search_tag mode; otherwise empty strings and
		// radius 0 are sent.
		if (bundle != null && listType == search_tag) {
			grp = bundle.getString("grp");
			tag = bundle.getString("tag");
			radius = U.getInt(bundle.getString("radius"));
			city_lng = bundle.getString("city_lng");
			city_lat = bundle.getString("city_lat");
			texts = bundle.getString("text");
		}
		
		return JsonClient.findOffer(CytelixApp.getRegion(), grp, tag, false, texts, longitude, latitude, city_lng, city_lat, radius, "distance", adapter.getCount());
	}

	/**
	 * A thrown error gives an empty object instead of null, so no internet message is shown for
	 * this mode.
	 */
	public JSONObject findGrp() {
		JSONObject result;
		try {
			result = JsonClient.getGrp(CytelixApp.getRegion());
		} catch (Exception e) {
			e.printStackTrace();
			result = U.emptyJson();
		}
		return result;
	}


	/****************************
	 * update list
	 *******************************/
	public void getJsonData() {
		// Runs on the background task from updateList. Both flags are reset first, so only this
		// fetch's outcome sets them again.
		showProgress();
		isNeedNetwork.set(false);
		isNeedGPS.set(false);
		switch (listType) {
		case featured_tab:
			json = findNearMe(true);
			break;
		case nearby_tab:
			json = findNearMe(false);
			break;
		case category_tab:
			json = findCategory();
			break;
		case search_tab:
			json = findGrp();
			break;
		case search_tag:
			json = findOffer();
			break;
		}

		// A null result from any mode is treated as a network failure. findNearMe may also have
		// set isNeedGPS, which updateList checks first.
		if (json == null) {
			isNeedNetwork.set(true);
		}
		hideProgress();
	}

	/**
	 * Returns a string resource id; nearby, search and unknown modes share "no_rewards".
	 */
	public int getNoRecordMessage() {
		int resId;
		switch (listType) {
		case featured_tab:
			resId = U.strId("no_featured");
			break;
		case nearby_tab:
			resId = U.strId("no_rewards");
			break;
		case category_tab:
			resId = U.strId("no_categories");
			break;
		case search_tab:
			resId = U.strId("no_rewards");
			break;
		case search_tag:
			resId = U.strId("no_find");
			break;
		default:
			resId = U.strId("no_rewards");
			break;
		}
		return resId;
	}

	/**
	 * Only the nearby mode shows this line. Tag "Wine" with Search_radius__c 20000 gives "Wine,
	 * within 20 km"; any radius above 500000 shows unlimited.
	 */
	private void updateTitle() {
		if (listType == nearby_tab) {
			LinearLayout layout = (LinearLayout)findViewById(U.getId("table_title_line"));
			layout.setVisibility(View.VISIBLE);
			
			String title = "";
			SObject user = CytelixApp.dbHelper.getUser();
			if (user != null) {
				String tag = user.getField("Tag__c");
				if (!U.isNull(tag)) {
					title += tag + ", ";
				}
				int search_radiusl = U.getInt(user.getField("Search_radius__c"));
				if (search_radiusl <= 500000) {
					title += "within " + search_radiusl / 1000 + " km";
				} else {
					title += U.getString("unlimited");
				}
			}

			TextView table_title = (TextView) findViewById(U.getId("table_title"));
			table_title.setText(title);
		}
	}

	public void updateList() {
		if (isLoadingMore.get() == false) {
			isLoadingMore.set(true);
			// Three steps in order: clear any old message on the UI thread, fetch in the
			// background, then apply the result on the UI thread.
			U.startTask(new AsyncTasks() {

				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Empties the earlier GPS or internet message before retrying.
								if (json == null) {
									TextView need_internet_txt = (TextView) findViewById(U.getId("need_internet_txt"));
									need_internet_txt.setText(""); // clean "need_internet" text
								}
							}
						});
						getJsonData();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Cleared only here, once this page is being added, so a scroll
								// meanwhile does not load the same offset again.
								isLoadingMore.set(false);
								String find_by_tag = U.getString("find_by_tag");
								if (U.getBoolean(find_by_tag)) {
									updateTitle();
								}

								if (json == null) {
									// Checked before the network flag because a missing location
									// leaves both set.
									if (isNeedGPS.get()) {
										CytelixApp.showNeedGPS();
										isNeedGPS.set(false);

										TextView need_internet_txt = (TextView) findViewById(U.getId("need_internet_txt"));
										need_internet_txt.setText(U.strId("need_gps"));
									} else if (isNeedNetwork.get()) {
										TextView need_internet_txt = (TextView) findViewById(U.getId("need_internet_txt"));
										need_internet_txt.setText(U.strId("need_internet"));
									}

								} else {
									try {
										// Category and group responses are not paged; each load
										// replaces the whole adapter contents.
										if (listType == category_tab || listType == search_tab) {
											JSONArray results = (JSONArray) json.get("results");
											if (results != null && results.length() > 0) {
												adapter.clear();
												for (int i = 0; i < results.length(); i++) {
													adapter.addObj(results.get(i));
												}
											} else { // none results
												if (listType == category_tab) {
													TextView need_internet_txt = (TextView) findViewById(U.getId("need_internet_txt"));
													need_internet_txt.setText(getNoRecordMessage());
												} else {
													// An empty search mode still shows the list so its
													// header and footer form remain reachable.
													getListView().getEmptyView().setVisibility(View.GONE);
													ListView list = (ListView)findViewById(android.R.id.list);
													list.setVisibility(View.VISIBLE);
												}
											}

											if (listType == category_tab) {
												getListActivity().getListView().removeFooterView(footerView);
											}
										} else {

											total_results = json.getInt("total");
											if (total_results == 0) {
												TextView need_internet_txt = (TextView) findViewById(U.getId("need_internet_txt"));
												need_internet_txt.setText(getNoRecordMessage());
											} else {
												int offset = json.getInt("offset");
												JSONArray results = (JSONArray) json.get("results");
												if (results != null) {
													// Resyncs when the server total is below the rows
													// held or a non-empty page starts elsewhere than the
													// held count. For example, 20 rows held and a page
													// at offset 40 clears the adapter and refetches from
													// 0. isLoadingMore is already false here, so the
													// nested call runs.
													if (total_results < adapter.getCount() || (results.length() > 0 && offset != adapter.getCount())) {
														adapter.clear();
														updateList();
														return;
													}

													for (int i = 0; i < results.length(); i++) {
														adapter.addObj(results.get(i));
													}

													// Once every row is held the footer is removed, and
													// the scroll listener stops asking because
													// getCount() is no longer below total.
													if (total_results == adapter.getCount()) {
														getListActivity().getListView().removeFooterView(footerView);
													}
													
													updateOfferIcon();
													adapter.notifyDataSetChanged();
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						isLoadingMore.set(false);
					}

				}
			});
		}
	}
	
	/**
	 * In the background, calls CytelixApp.getImage with each row's OfferIcon__c, then redraws the
	 * list on the UI thread.
	 */
	private void updateOfferIcon(){
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < adapter.getCount(); i++) {
						String icons = U.json((JSONObject) adapter.get(i), "OfferIcon__c");
						CytelixApp.getImage(icons);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*******************************************
	 * list item click
	 *****************************************/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			if (listType == search_tab) {
				// Positions count the single header row this mode adds, so 1 is subtracted.
				JSONObject obj = (JSONObject) adapter.get(position - 1);

				Intent intent = new Intent(this, OfferTag.class);
				Bundle bundle = new Bundle();
				bundle.putString("grp", obj.getString("ID"));
				bundle.putString("Name", obj.getString("Name"));
				intent.putExtras(bundle);
				// offer_tag is sent through the parent activity, so the result arrives
				// there. updateTag receives the chosen tag.
				getParent().startActivityForResult(intent, RequestCode.offer_tag);
			} else if (listType == category_tab) {
				// Opens search results for the tapped category, using its ID as the tag and its
				// name as the title.
				JSONObject obj = (JSONObject) adapter.get(position - l.getHeaderViewsCount());
				Intent intent = new Intent(this, OfferFind.class);
				Bundle bundle = new Bundle();
				bundle.putString("listType", "" + search_tag);
				bundle.putString("tag", obj.getString("ID"));
				bundle.putString("title", obj.getString("Name"));
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				logEvent();
				// Offer rows are opened by their "Id" field.
				CytelixApp.openPage(this, ((JSONObject) adapter.get(position - l.getHeaderViewsCount())).getString("Id"), null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void logEvent() {
		String froms = "search";
		// All tabs other than featured_tab and nearby_tab log as "search".
		if (listType == featured_tab) {
			froms = "featured";
		} else if (listType == nearby_tab) {
			froms = "nearby";
		}

		// Logged only when FreeWines.isWineApp() is true.
		if (FreeWines.isWineApp() && !U.isNull(froms)) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("from", froms);
			LogEvent.event(LogEvent.ev_select, values);
		}
	}

	/**
	 * Receives the tag chosen in OfferTag. Every row whose "ID" equals grp gets tagId and tagName,
	 * which offerTagSearch joins and clearSearch removes; then the list is redrawn.
	 */
	public void updateTag(String grp, String tagId, String tagName) {
		try {
			JSONArray results = (JSONArray) json.get("results");
			if (results != null) {
				for (int i = 0; i < results.length(); i++) {
					JSONObject obj = (JSONObject) adapter.get(i);
					String grpId = U.json(obj, "ID");
					if (grpId.equals(grp)) {
						obj.put("tagId", tagId);
						obj.put("tagName", tagName);
					}
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
