/*
 * Shows the user's stamp card for one offer. On first creation updateBauer is false, so loadOffer
 * runs Bauer.updateBauer on a background task, then on the UI thread either shows a retry alert or
 * calls CytelixApp.updateMainTab. When the flag is true, onActivityCreated goes to loadPage
 * instead. loadPage reads the offer and the user's participation, takes the stamped and total
 * counts, and lays the stamps out in two grids: full rows of three, then a grid holding the
 * leftover stamps. loadImage fetches the stamp bitmaps in the background and refreshes both grids;
 * colour scheme resources are shown until a bitmap is present.
 */
package au.com.cytelix.common.bauer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.OfferFragment;

import com.android.lang.AsyncTasks;
import com.readystatesoftware.viewbadger.WebViewHtml;

public class MyStamp extends OfferFragment {

	private String offerId = null;	
	private Bitmap offerIconDown = null;
	private Bitmap offerIcon = null;
	private Bitmap offerFree = null;

	/**
	 * Each stamp cell is image_width dp square, each grid row is given image_width + 10 dp of
	 * height, and image_line is the number of stamps per full row.
	 */
	private static int image_width = 66; 	//units in dp
	private static int image_line = 3;

	/**
	 * From NumStamped__c on the participation record; stamps with an index below it use the
	 * stamped image.
	 */
	private int numStamped;
	private int totStamps;

	private ImageAdapter offerIconAdapter;  
	private ImageAdapter offerIconAdapter2; 

	private GridView offerIconGrid;
	private GridView offerIconGrid2;
	
	/**
	 * Flag from the last Bauer.updateBauer call; it stays false when the call fails, so the retry
	 * alert repeats loadOffer.
	 */
	private boolean updateBauer = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = U.getLayout("bauer_my_stamp");
		rootView = inflater.inflate(layout, container, false);
		return rootView;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// updateBauer is false on the first pass, so the offer is updated first. After a
		// successful update, CytelixApp.updateMainTab is called.
		if (updateBauer) {
			loadPage();
		} else {
			loadOffer();
		}
	}

	@Override
	public  void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_mystars);
	}

	private void loadOffer() {
		showProgress();
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				updateBauer = Bauer.updateBauer();
				final Activity activity = getActivity();
				// Nothing is shown once the user has left the screen.
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The fragment can detach between posting and running, so this is checked
						// again on the UI thread.
						if (getActivity() == null) return;
						hideProgress();
						if(!updateBauer) {
							U.alert(getActivity(), U.strId("no_connection"), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									loadOffer();
								}
							});							
						} else {
							CytelixApp.updateMainTab();
						}	
					}
				});
			}

		});		
	}

	public void loadPage() {

		offerId = Bauer.getBauerOfferId();

		// Each missing step (no offer id, no offer, no participation) returns early and leaves the
		// page without stamps.
		if(U.isNull(offerId)) return;

		offer = CytelixApp.getOffersOne(offerId);

		if(offer == null)
			return;

		part = CytelixApp.getParticipatingUser(offerId);
		// The card may have been removed on its detail screen; Bauer.updateBauer brings it back.
		if(part == null)
			return;

		numStamped = U.getInt(part.getField("NumStamped__c"));
		totStamps = U.getInt(offer.getField("NumStamps__c"));

		setOfferDefault(offer);
		updateIcon();
		
		WebView webView = (WebView)rootView.findViewById(U.getId("notes"));
		if (webView != null) {
			// Note__c is placed straight into the HTML body, with white text to suit the
			// transparent background.
			String detail = "<html><body text='#FFFFFF'  >" + offer.getField("Note__c") + "</body></html>";
			WebViewHtml.loadData(webView,detail);
			webView.setBackgroundColor(Color.TRANSPARENT);
			
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url)
			    {
			      super.onPageFinished(view,url);
			      // The background is set transparent again after the page finishes loading, as
			      // well as before.
			      webView.setBackgroundColor(Color.TRANSPARENT);
			    }			 
			});
		}			
		
	}

	private void updateIcon() {
		offerIconAdapter = new ImageAdapter(getActivity(), 1);
		offerIconAdapter2 = new ImageAdapter(getActivity(), 2);

		offerIconGrid = (GridView)rootView.findViewById(U.getId("offerIconGrid"));

		if (offerIconGrid != null) {
			offerIconGrid.setVisibility(View.VISIBLE);
			offerIconGrid.setAdapter(offerIconAdapter);

			ViewGroup.LayoutParams params = offerIconGrid.getLayoutParams();
			// The height covers only full rows: for 10 stamps, 10/3 gives 3 rows of 66 + 10 dp,
			// converted with U.getDPI.
			params.height = U.getDPI((image_width + 10) * (totStamps/image_line), getActivity());
			offerIconGrid.setLayoutParams(params);
		}

		offerIconGrid2 = (GridView)rootView.findViewById(U.getId("offerIconGrid2"));

		if (offerIconGrid2 != null) {

			// The leftover grid is hidden when the stamps divide evenly into rows: for 9 stamps it
			// is hidden, and for 10 it shows one row for the single remaining stamp.
			if ((totStamps % image_line) == 0) {
				offerIconGrid2.setVisibility(View.GONE);
			} else {
				offerIconGrid2.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = offerIconGrid2.getLayoutParams();
				params.height = U.getDPI(image_width + 10, getActivity());
				offerIconGrid2.setLayoutParams(params);
			}

			offerIconGrid2.setAdapter(offerIconAdapter2);

			offerIconAdapter.notifyDataSetChanged();
			offerIconAdapter2.notifyDataSetChanged();
		}

		// Runs after both adapters exist, since its UI callback notifies both of them.
		loadImage();
	}

	private void loadImage() {

		U.startTask(new AsyncTasks() {
			public void run() {
				String icons = null;

				// Each bitmap is fetched only while still null, so later calls reuse what the
				// fragment already holds.
				if (offerIcon == null) {
					icons = offer.getField("Icon__c");
					offerIcon = CytelixApp.getImage(icons);
				}
				if (offerIconDown == null) {
					icons = offer.getField("IconDown__c");
					offerIconDown = CytelixApp.getImage(icons);
				}
				if (offerFree == null) {
					String iconsFree = offer.getField("IconFree__c");
					offerFree = CytelixApp.getImage(iconsFree);
				}

				// The redeem graphic is requested without keeping the result.
				CytelixApp.getImage( offer.getField("RedeemGraphic__c") );

				final Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						offerIconAdapter.notifyDataSetChanged();
						offerIconAdapter2.notifyDataSetChanged();
						updateOfferFreeIcon();
					}
				});
			}
		});	
	}	

	/**
	 * The free icon is shown only when the total is a multiple of three, the same case in which
	 * the leftover grid is hidden; IconFree__c is fetched again here on the UI thread even when
	 * offerFree is already held.
	 */
	private void updateOfferFreeIcon() {
		ImageView offer_free_icon = (ImageView)rootView.findViewById(U.getId("offer_free_icon"));

		if(offer_free_icon != null) {
			if ((totStamps % image_line) == 0) {
				// display free image
				offerFree = CytelixApp.getImage(offer.getField("IconFree__c"));
				if (offerFree != null) {					
					offer_free_icon.setImageBitmap(offerFree);
				} 

				offer_free_icon.setVisibility(View.VISIBLE);

			} else {
				offer_free_icon.setVisibility(View.GONE);
			}
		}
	}


	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int line = 1;

		/**
		 * 
		 * @param c
		 * @param _line 1 - main line; 2 - second line
		 */
		public ImageAdapter(Context c, int _line) {
			mContext = c;
			line = _line;
		}

		public final int getCount() {
			if (line == 1)
				return (totStamps / image_line) * image_line;
			else 
				return totStamps % image_line;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) { 
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(U.getDPI(image_width, MyStamp.this.getActivity()), U.getDPI(image_width, MyStamp.this.getActivity())));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView = (ImageView) convertView;
			}
			int num;
			
			if (line ==1)
				num = position;
			else 
				num = position + (totStamps / image_line) * image_line;
			
			// With numStamped 4, stamps 0 to 3 use offerIcon, or the scheme's approved resource
			// until it loads; the rest use offerIconDown or the initial resource.
			if ((num ) < numStamped) {
				if (offerIcon == null) {
					int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "approved");
					imageView.setImageResource(resid);
				} else {
					imageView.setImageBitmap(offerIcon);
				}				
			} else {
				if (offerIconDown == null) {
					int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "initial");
					imageView.setImageResource(resid);
				} else {
					imageView.setImageBitmap(offerIconDown);
				}								
			}
			return imageView;
		}
	}
}
