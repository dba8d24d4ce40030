/*
 * Runs a four-page wizard for adding a member card: page one takes a typed or scanned card number,
 * page two picks a member offer from the local database, page three takes a label, and page four
 * shows a summary with the offer's icon. The pages are inflated into mListViews in order, so list
 * index 0 to 3 matches the pager position, and later code reads pages by those fixed indexes.
 * setPage runs on each page change to toggle the back button and swap the next and finish buttons.
 * Finish stores the card through CytelixApp.createMemberCard and returns its offer id and IDX__c
 * with RESULT_OK. If no member offers exist, the activity finishes with RESULT_CANCELED instead.
 */
package au.com.cytelix.common.member;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.MyPagerAdapter;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferActivityMenu;
import au.com.cytelix.common.offer.ScanActivity;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MemberCardAdd extends OfferActivityMenu {

	private String cardNumber;
	private String cardLabel;
	/**
	 * Set only by a successful scan; when non-null it takes precedence over the chosen offer's
	 * Mem_Symbology__c at finish.
	 */
	private String cardType;

	private LayoutInflater mInflater; //得到一个LayoutInfalter对象用来导入布局
	private List<View> mListViews ;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
	private CirclePageIndicator mIndicator;

	private ListView listView;
	private MemberListAdapter m_adapter;
	private ArrayList<SObject> offers = null;
	private Bitmap offerIcon;

	private EditText card_number = null;
	private EditText member_card_label = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("member_card_add"));

		//初始化标题
		setTitles(U.strId("member_new_title"));

		// Starts null so a card typed by hand falls back to the offer's symbology.
		cardType = null;
        
		mListViews = new ArrayList<>();
		mInflater = getLayoutInflater();

		// A "cardNumber" extra pre-fills page one; it must be read before loadPage1, which copies
		// it into the field.
		Bundle extras = this.getIntent().getExtras();
		if(extras != null) {
			cardNumber = extras.getString("cardNumber");
		}

        // Call order fixes the page indexes: loadPage3 reads index 2 and setPage4 reads index 3,
        // so reordering these breaks both.
        loadPage1();
		loadPage2();
        loadPage3();
        loadPage4();


		myAdapter = new MyPagerAdapter(mListViews);
		myViewPager = (ViewPager) findViewById(U.getId("addPager"));
		myViewPager.setAdapter(myAdapter);

		mIndicator = (CirclePageIndicator)findViewById(U.getId("addIndicator"));
		mIndicator.setViewPager(myViewPager);     
		mIndicator.setCurrentItem(0);

		myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int page) {
				// Swiping from page 0 to 1 skips next(), so the empty-number check is repeated
				// here; on failure the indicator is sent back to page 0 and setPage is skipped.
				if (page == 1) {
					cardNumber= card_number.getText().toString();
					if (cardNumber == null || "".equals(cardNumber)) {
						U.alert(getActivity(), U.strId("mem_no_cardnum"));
						mIndicator.setCurrentItem(0);
						return;
					}
				}
				setPage(page);
				mIndicator.setCurrentItem(page);
			}
		});

		Button button_prev = (Button)findViewById(U.getId("button_prev"));
		button_prev.setEnabled(false);
		button_prev.setTextColor(U.getColor("disable_btn_grey"));
		button_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int page = myViewPager.getCurrentItem();
				// Guards page 0 so the indicator is never asked for item -1.
				if(page > 0) {
					mIndicator.setCurrentItem(page -1);
				}
			}
		});

		Button button_next = (Button)findViewById(U.getId("button_next"));
		button_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});

		Button button_finish = (Button)findViewById(U.getId("button_finish"));
		button_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the adapter's highlighted row, which loadPage2 defaults to the "(Other)"
				// offer or row 0; cardLabel was captured by setPage4 before this button became
				// visible.
				int s_position = m_adapter.getPosition();
				SObject offer = offers.get(s_position);
				String offerId = offer.getId();

                String symbology = null;
                if (cardType != null) {
                    symbology = cardType;
                } else {
                    symbology = offer.getField("Mem_Symbology__c");
                }

				SObject part = CytelixApp.createMemberCard(offerId, cardLabel, cardNumber, symbology);

				// IDX__c of the new record is returned with the offer id so the caller can locate
				// the card.
				String idx = part.getField("IDX__c");
				finishView(offerId, idx);
			}
		});

	}

	/**
	 * Validates the number on page 0 like the swipe listener, then calls setPage with the current
	 * page (not the target) before moving the indicator one page on.
	 */
	private void next() {
		int page = myViewPager.getCurrentItem();
		if (page == 0) {
			cardNumber= card_number.getText().toString();
			if (cardNumber == null || "".equals(cardNumber)) {
				U.alert(getActivity(), U.strId("mem_no_cardnum"));
				mIndicator.setCurrentItem(0);
				return;
			}
		}
		setPage(page);

		// On the last page the next button is already hidden by setPage4, so this is normally
		// reached from pages 0 to 2.
		if(page < mListViews.size()) {
			mIndicator.setCurrentItem(page + 1);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		Client.flurryStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_add_card);
	}

	/**
	 * Hands the caller "offerId" and "idx" with RESULT_OK and closes the wizard.
	 */
	private void finishView(String offerId, String idx) {
		Intent data = new Intent();
		data.putExtra("offerId", offerId);
		data.putExtra("idx", idx);
		setResult(RESULT_OK, data);
		this.finish();
	}

	/**
	 * The back button is disabled only on page 0; page 2 shows next and hides finish, page 3 does
	 * the reverse, and pages 0 and 1 leave those two buttons as they are. The soft keyboard is
	 * hidden on every change.
	 */
	private void setPage(int page) {
		Button button_prev = (Button)findViewById(U.getId("button_prev"));
		if (page==0) {
			button_prev.setEnabled(false);
			button_prev.setTextColor(U.getColor("disable_btn_grey"));
		} else {
			button_prev.setEnabled(true);
			button_prev.setTextColor(Color.WHITE);
		}
		switch(page) {
		case 2:
			setPage3();
			break;
		case 3:
			setPage4();
			break;
		}
		U.hiddenKey(this);
	}

	/**
	 * Re-reads the number and label from their fields, so the summary and the finish button use
	 * what is shown now, including edits made after the last page change.
	 */
	private void setPage4() {
		cardNumber = card_number.getText().toString();
		TextView summary_num = (TextView)mListViews.get(3).findViewById(U.getId("summary_num"));
		summary_num.setText(cardNumber);

		int position = m_adapter.getPosition();
		SObject offer = offers.get(position);
		TextView summary_type = (TextView)mListViews.get(3).findViewById(U.getId("summary_type"));
		summary_type.setText(offer.getField("Name"));

		cardLabel = member_card_label.getText().toString();
		TextView summary_label = (TextView)mListViews.get(3).findViewById(U.getId("summary_label"));
		summary_label.setText(cardLabel);

		Button button_next = (Button)findViewById(U.getId("button_next"));
		button_next.setVisibility(View.GONE);
		Button button_finish = (Button)findViewById(U.getId("button_finish"));
		button_finish.setVisibility(View.VISIBLE);

		updateOfferIcon();
	}

	/**
	 * Fetches the image through CytelixApp.getImage on a background task and applies it on the UI
	 * thread; a null image falls back to the icon_membercard drawable, and any exception is only
	 * printed.
	 */
	private void updateOfferIcon() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					int s_position = m_adapter.getPosition();
					SObject offer = offers.get(s_position);
					String icon = offer.getField("OfferIcon__c");
					offerIcon = CytelixApp.getImage(icon);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView image = (ImageView) findViewById(U.getId("offer_icon"));
							// The view is looked up in the activity layout and may be absent, so
							// the icon update is skipped when it is null.
							if (image != null) {
								if (offerIcon != null) {
									image.setImageBitmap(offerIcon);
								} else {
									image.setImageResource(U.drawable("icon_membercard"));
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setPage3() {
		Button button_next = (Button)findViewById(U.getId("button_next"));
		button_next.setVisibility(View.VISIBLE);
		Button button_finish = (Button)findViewById(U.getId("button_finish"));
		button_finish.setVisibility(View.GONE);
	}

	/**
	 * Inflates page 0 and binds the number field; the scan button's result is handled in
	 * onActivityResult.
	 */
	private void loadPage1() {
		View view = mInflater.inflate(U.getLayout("member_card_add1"), null);
		mListViews.add(view);

		card_number = (EditText)mListViews.get(0)
		.findViewById(U.getId("member_card"));
		if (!U.isNull(cardNumber)) {
			card_number.setText(cardNumber);
		}

		Button scanBtn = (Button)view.findViewById(U.getId("scanBtn"));
		scanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CytelixApp.getContext(), ScanActivity.class);
				// Request code member_card_scan must match the check in onActivityResult.
				startActivityForResult(intent, RequestCode.member_card_scan);
			}
		});        
	}

	/**
	 * Loads Member offers for the current region; with none, the activity finishes with
	 * RESULT_CANCELED and an "error" extra holding U.strId's value as text.
	 */
	private void loadPage2() {
		View view = mInflater.inflate(U.getLayout("member_card_add2"), null);
		mListViews.add(view);  
		offers = CytelixApp.dbHelper.getOffersByType("Member",CytelixApp.getRegion());

		if (offers == null || offers.size() == 0) {
			Intent intent = new Intent();
			intent.putExtra("error",U.strId("mem_err_no_cards") + "");
			setResult(RESULT_CANCELED, intent);
			this.finish();
			return;
		}

		m_adapter = new MemberListAdapter(this, U.getLayout("member_list_row"), offers);

		listView =  (ListView)view.findViewById(U.getId("OfferMemberList"));
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				// Marks the tapped row, then waits 500 ms on a background task before calling
				// next() on the UI thread, so the highlight shows before the page moves.
				m_adapter.setPosition(position);
				m_adapter.notifyDataSetChanged();

				U.startTask(new AsyncTasks() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (Exception e) {

						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								next();
							}
						});
					}
				});
			}
		});  

		// Default selection is the first offer named "(Other)" ignoring case, else row 0; for
		// names [A, (other), B] the position is 1.
		int position = 0;
		for(int i = 0; i < offers.size(); i ++) {
			SObject offer = offers.get(i);
			String name = offer.getField("Name");
			if ("(Other)".equalsIgnoreCase(name)) {
				position = i;
				break;
			}
		}
		m_adapter.setPosition(position);
		m_adapter.notifyDataSetChanged();        
	}

	private void loadPage3() {
		View view = mInflater.inflate(U.getLayout("member_card_add3"), null);
		mListViews.add(view);
		member_card_label = (EditText)mListViews.get(2)
		.findViewById(U.getId("member_card_label"));
	}

	private void loadPage4() {
		View view = mInflater.inflate(U.getLayout("member_card_add4"), null);
		mListViews.add(view);
	}

	/**
	 * On a successful scan, beeps and vibrates, copies the "text" extra into the number field and
	 * maps "format" to cardType; any other result leaves both unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode.member_card_scan) {
			if (resultCode == RESULT_OK) {
				U.playSound(this, U.getResource("raw", "beep"));
				U.vibrator(this);
				cardNumber = data.getExtras().getString("text");
				cardType = U.getCardFormat(data.getExtras().getString("format"));
				card_number.setText(cardNumber);
			}
		}
	}

}
