/*
 * Shows one member card. onCreate reads offerId and idx from the intent extras, shows the progress
 * dialog and starts loadData. loadData calls loadOffer on a background task. loadOffer fetches the
 * offer and the card record and derives the label, the number and the barcode format. If loadOffer
 * fails, the activity finishes. Otherwise loadPage fills the views on the UI thread, and loadImage
 * fetches the images in a second task and hides the progress dialog. The inherited offer and part
 * fields are set only by loadOffer, so it must succeed before loadPage or loadImage reads them.
 */
package au.com.cytelix.common.member;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferActivityMenu;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BarcodeView;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MemberCardView extends OfferActivityMenu {
	private String offerId = null;
	private String idx = null;
	private String cardLabel;
	private String cardNumber;
	private String cardSymbology;
	/**
	 * Derived from cardSymbology by barcodeFormat in loadOffer, and drawn by the BarcodeView that
	 * loadPage creates.
	 */
	private BarcodeFormat cardFormat;
	/**
	 * Both bitmaps act as a cache: loadImage fetches each one only while it is null, so a reload
	 * after an edit keeps the images already fetched.
	 */
	private Bitmap offerIcon = null;
	private Bitmap offerDetailsGraphic = null;
	private BarcodeView barcode_view = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("member_card_view"));
		Bundle bundle = getIntent().getExtras();
		offerId = bundle.getString("offerId");
		idx = bundle.getString("idx");
		showProgress();
		loadData();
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
	@Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_view_card_detail);
	}
	/**
	 * Matching ignores case, and anything unmatched falls back to CODE_39. For example, "qr code"
	 * gives QR_CODE, while "Aztec", "" or null give CODE_39, because equalsIgnoreCase returns
	 * false for null.
	 */
	private BarcodeFormat barcodeFormat(String types){
		return	"Codabar".equalsIgnoreCase(types) ? BarcodeFormat.CODABAR :
				"Code 128".equalsIgnoreCase(types) ? BarcodeFormat.CODE_128 :
				"Code 39".equalsIgnoreCase(types) ? BarcodeFormat.CODE_39 :
				"Code 93".equalsIgnoreCase(types) ? BarcodeFormat.CODE_93 :
				"Data Matrix".equalsIgnoreCase(types) ? BarcodeFormat.DATA_MATRIX :
				"EAN 13".equalsIgnoreCase(types) ? BarcodeFormat.EAN_13 :
				"EAN 8".equalsIgnoreCase(types) ? BarcodeFormat.EAN_8 :
				"PDF 417".equalsIgnoreCase(types) ? BarcodeFormat.PDF_417 :
				"QR Code".equalsIgnoreCase(types) ? BarcodeFormat.QR_CODE :
				"UPC A".equalsIgnoreCase(types) ? BarcodeFormat.UPC_A :
				"UPC E".equalsIgnoreCase(types) ? BarcodeFormat.UPC_E :	BarcodeFormat.CODE_39;
	}
	private void loadPage() {
		String cardName = offer.getField("Name");
		setTitles(cardName);
		LinearLayout offer_icon_line = (LinearLayout)findViewById(U.getId("offer_icon_line"));
		LinearLayout offer_detail_line = (LinearLayout)findViewById(U.getId("offer_detail_line"));
		String detailsGraphics = offer.getField("DetailsGraphic__c");
		// This is only a first guess based on the field being non-null. loadImage makes the final
		// choice from whether a graphic was actually fetched, so an empty field briefly shows the
		// detail line and then switches to the icon line.
		if(detailsGraphics==null) {
			offer_icon_line.setVisibility(LinearLayout.VISIBLE);
			offer_detail_line.setVisibility(LinearLayout.GONE);
		}
		else {
			offer_icon_line.setVisibility(LinearLayout.GONE);
			offer_detail_line.setVisibility(LinearLayout.VISIBLE);
		}
		TextView offer_label =(TextView) findViewById(U.getId("offer_label"));
		offer_label.setText(cardLabel);
		TextView offer_name =(TextView) findViewById(U.getId("offer_name"));
		offer_name.setText(offer.getField("Name"));
		TextView offer_line =(TextView) findViewById(U.getId("offer_line"));
		offer_line.setText(offer.getField("OfferByline__c"));
		LinearLayout barcodeView = (LinearLayout)findViewById(U.getId("barcodeView"));
		// Clearing first stops a reload (after an edit) from stacking a second barcode under the
		// first.
		barcodeView.removeAllViews();
		barcode_view = new BarcodeView(this, cardNumber, cardFormat);
		barcodeView.addView(barcode_view);
		Button editBtn = (Button)findViewById(U.getId("editBtn"));
		editBtn.setOnClickListener (new View.OnClickListener() {
		    public void onClick(View v) {  
		    	Intent intent = new Intent(getActivity(), MemberCardEdit.class);
				Bundle bundle = new Bundle();
				bundle.putString("offerId", offerId);
				bundle.putString("idx", idx);
				intent.putExtras(bundle);
				// Request code member_card_edit is matched in onActivityResult to reload the card when
				// the editor returns.
				startActivityForResult(intent, RequestCode.member_card_edit);
		    }
		});
		Button locBtn = (Button)findViewById(U.getId("offerLocate"));
		locBtn.setOnClickListener (new View.OnClickListener() {
		    public void onClick(View v) {  
		    	if (offer!=null)
		    	{
		    		String name = offer.getField("Name");
		    		// "(Other)" entries carry no location to show on the map
		    		if(name==null||"".equals(name)||name.indexOf("(Other)")<0){
				    	openMap();
		    		}
		    		else{
		    			U.alert(getActivity(), U.strId("no_gps_information"));
		    		}
		    	}
		    }
		});
		setOfferRightIcon(part);
	}
	private void loadImage() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				if(offerIcon==null ){
					String icons = offer.getField("OfferIcon__c");
					offerIcon = CytelixApp.getImage(icons);
				}
				if(offerDetailsGraphic==null){
					String detailsGraphics = offer.getField("DetailsGraphic__c");
					if(detailsGraphics!=null&&!"".equals(detailsGraphics)){
						offerDetailsGraphic = CytelixApp.getImage(detailsGraphics);
					}
				}
				// Views may only be touched on the UI thread. hideProgress here ends the dialog
				// that onCreate showed.
				runOnUiThread(new Runnable() {
					public void run() { 
						hideProgress();
						LinearLayout offer_icon_line = (LinearLayout)findViewById(U.getId("offer_icon_line"));
						LinearLayout offer_detail_line = (LinearLayout)findViewById(U.getId("offer_detail_line"));
						if(offerDetailsGraphic!=null){
							offer_icon_line.setVisibility(LinearLayout.GONE);
							offer_detail_line.setVisibility(LinearLayout.VISIBLE);
							ImageView offerDetailsView =(ImageView) findViewById(U.getId("offerDetailsGraphic"));
							offerDetailsView.setImageBitmap(offerDetailsGraphic);
							offerDetailsView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						}
						else{
							offer_icon_line.setVisibility(LinearLayout.VISIBLE);
							offer_detail_line.setVisibility(LinearLayout.GONE);
							ImageView offer_icon =(ImageView) findViewById(U.getId("offer_icon"));
							if(offerIcon!=null){
				            	offer_icon.setImageBitmap(offerIcon);
				            }
				            else
				            {
				            	// The bundled card icon stands in when the offer has no icon or
				            	// the fetch returned null.
				            	offer_icon.setImageResource(U.drawable("icon_membercard"));
				            }
						}
					}
				});
			}
		});                          
	}
	private boolean loadOffer(){
		ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
		// Only the first offer returned for offerId is used. Either missing record makes loadData
		// finish the activity.
		if(lists.size()==0)return false;
		offer = lists.get(0);
		part = CytelixApp.getMemberCard(offerId, idx);
		if(part==null) return false;
		cardLabel = part.getField("Field1__c");
		cardNumber = part.getField("Field2__c");
		cardSymbology = part.getField("Field3__c");
		// The symbology must be read before the format is derived, because cardFormat has no other
		// source.
		cardFormat = barcodeFormat(cardSymbology);
		return true;
	}
	private void loadData() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				if(!loadOffer()){
					// finish is called straight from the background task when the offer or card is
					// missing, so nothing is drawn.
					MemberCardView.this.finish();
				}
				else{
					runOnUiThread(new Runnable() {
						public void run() {
							// loadImage runs after loadPage so that its visibility choice, based
							// on the fetched graphic, overrides the one loadPage made.
							loadPage();
							loadImage();
						}
					});
				}
			}
		});
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for any result code, including a cancelled edit. A save hands back the card's key,
		// which changes when the card moved to another offer.
		if(requestCode==RequestCode.member_card_edit){
			if(resultCode==RESULT_OK && data!=null && data.getStringExtra("idx")!=null){
				offerId = data.getStringExtra("offerId");
				idx = data.getStringExtra("idx");
			}
			loadData();
		}
    }
}
