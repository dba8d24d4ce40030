/*
 * Shows one stored message at a time, chosen by the messageId extra, with arrows that step through
 * the whole stored list by the index pos. Opening an unread message applies its stamp and redeem
 * deltas to the user's participation record for the linked offer, logs a QR-code usage row, and
 * marks it read both in the database and on the in-memory record. The trash icon marks the message
 * with status 2 and reloads the list. loadOffer() shows the linked offer as a button that opens it
 * or, for the Bauer offer in Bauer builds, hands the offer id back to MessageList.
 */
package au.com.cytelix.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.readystatesoftware.viewbadger.WebViewHtml;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MessageView extends BasicActivity {

    private String messageId;
    private SObject message = null;
    private ArrayList<SObject> messages = null;
    private int pos;
    private String offerId;
    private WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(U.getLayout("message_view"));
        setTitles(0, U.getLayout("message_title"));
        
        Bundle bundle = getIntent().getExtras();
        messageId = bundle.getString("messageId");
    	// A missing id closes the screen; the else branch keeps the rest from running, since
    	// finish() does not return.
    	if(messageId == null) {
        	finish();
        } else {
            messages = CytelixApp.dbHelper.getMessages(null, false);
            if(messages == null || messages.size() == 0) {
                finish();
                return;
            }
        
            // The scan has no break, so if an id appears twice the last match sets message and
            // pos.
            for(int i=0; i<messages.size(); i++) {
                SObject obj = messages.get(i);
                if(messageId.equals(obj.getId())) {
                    message = obj;
                    pos = i;
                }
            }
            if(message == null) {
                finish();
                return;
            }
        
            loadData();

            ImageView trash = (ImageView) findViewById(U.getId("trash"));
            trash.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if(messageId != null) {
                		// After marking, the list is fetched again and pos is clamped to its last
                		// index: with five messages at pos 4, a four-item list moves to pos 3. An
                		// empty list closes the screen.
                		CytelixApp.dbHelper.markMessage(message.getId(), 2);
                        messages = CytelixApp.dbHelper.getMessages(null, false);
                        if(messages == null || messages.size() == 0) {
                            finish();
                        } else {
                            if(pos > messages.size() - 1)
                                pos = messages.size() - 1;
                            message = messages.get(pos);
                            messageId = message.getId();
                            loadData();
                        }
                	}
                }
            });
            
            Button arrow_up = (Button) findViewById(U.getId("arrow_up"));
    		arrow_up.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				arrowUpDown(true);
    			}
    		});
    		
    		Button arrow_down = (Button) findViewById(U.getId("arrow_down"));
    		arrow_down.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				arrowUpDown(false);
    			}
    		});
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_messages_detail);
	}	
    
    private void loadData() {
    	if(messageId != null) {
	    	TextView message_title = (TextView) findViewById(U.getId("message_title"));
	    	message_title.setText(message.getField("Title__c"));
	    	
	    	// The transparent background is set before loading and again in onPageFinished.
	    	webView = (WebView) findViewById(U.getId("message_detail"));
	    	String messageText = message.getField("Message__c");
	        WebViewHtml.loadData(webView, messageText);
	    	webView.setBackgroundColor(Color.TRANSPARENT);
	    	webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					webView.setBackgroundColor(Color.TRANSPARENT); 
				}
			});
	        
	        TextView msg_date = (TextView) findViewById(U.getId("msg_date"));
			String createdDate = message.getField("CreatedDate");
			String dates = U.formatDate(U.getLong(createdDate), "MMM dd");
			msg_date.setText(dates);
			
			// Only unread messages (status 0) apply their deltas, so each message is counted once.
			if(U.getInt(message.getField("Status__c")) == 0) {
			    
			    offerId = message.getField("Offer__c");
			    
			    // Stamps
                int stamps = U.getInt(message.getField("Stamps__c"));
                // A participation record is created when none exists. Stamps are folded into whole
                // cards: with NumStamps__c 10, one card to redeem, 8 stamped and a message adding
                // 5, num is 1*10+13 = 23, giving 2 to redeem and 3 stamped. A negative total, such
                // as -25 stamps giving -7, resets both to 0.
                if(stamps != 0) {
                    SObject part = CytelixApp.getParticipatingUser(offerId);
                    if(part == null) {
                        part = CytelixApp.createParticipating(offerId, null, true, true);
                    }
                    if(part != null) {
                        int numStamped = U.getInt(part.getField("NumStamped__c"));
                        numStamped += stamps;
                        SObject offer = CytelixApp.getOffersOne(offerId);
                        if(offer != null) {
                            int totStamps = U.getInt(offer.getField("NumStamps__c"));
                            if(totStamps > 0) {
                                int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
                                int num = numToBeRedeemed*totStamps + numStamped;
                                if(num > 0) {
                                    numToBeRedeemed = num/totStamps;
                                    numStamped = num%totStamps;
                                } else {
                                    numToBeRedeemed = 0;
                                    numStamped = 0;
                                }
                                part.setField("NumToBeRedeemed__c", ""+numToBeRedeemed);
                            } else if(numStamped < 0) {
                                numStamped = 0;
                            }
                            part.setField("NumStamped__c", ""+numStamped);
                            CytelixApp.dbHelper.saveParticipatingUsers(part, true);
                        }
                    }
                }
                
                // Redeems
                int redeems = U.getInt(message.getField("Redeems__c"));
                if(redeems != 0) {
                    SObject part = CytelixApp.getParticipatingUser(offerId);
                    if(part == null) {
                        part = CytelixApp.createParticipating(offerId, null, true, true);
                    }
                    if(part != null) {
                        // Redeem deltas are added and clamped at zero: 1 plus -3 gives 0.
                        int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
                        numToBeRedeemed += redeems;
                        if(numToBeRedeemed < 0) {
                            numToBeRedeemed = 0;
                        }
                        part.setField("NumToBeRedeemed__c", ""+numToBeRedeemed);
                        CytelixApp.dbHelper.saveParticipatingUsers(part, true);
                    }
                }
                
                // One usage row records both deltas with the source "Message", the message's QR
                // code, the offer type from the first matching offer and the participation id,
                // which may be null.
                if(stamps != 0 || redeems != 0) {
                    String offerType = null;
                    ArrayList<SObject> offers = CytelixApp.dbHelper.getOffers(offerId);
                    if(offers != null && offers.size() > 0) {
                        SObject offer = offers.get(0);
                        offerType = offer.getField("OfferType__c");
                    }
                    String partId = null;
                    SObject part = CytelixApp.getParticipatingUser(offerId);
                    if(part != null) {
                        partId = part.getId();
                    }
                    CytelixApp.dbHelper.saveQRCodesUsage(offerId, message.getField("QRCode__c"), partId, "", "Message", stamps, redeems, 0, offerType, null, null, null);
                }
                
			    // The in-memory record is updated as well, because message is the same object held
			    // in messages; stepping back to it with the arrows then skips the deltas.
			    CytelixApp.dbHelper.markMessage(message.getId(), 1);
			    message.setField("Status__c", "1");
			}
			
	    	Button arrow_up = (Button) findViewById(U.getId("arrow_up"));
			if(pos == 0)
				arrow_up.setEnabled(false);
			else
				arrow_up.setEnabled(true);
			
			Button arrow_down = (Button) findViewById(U.getId("arrow_down"));
			if(pos >= messages.size()-1)
				arrow_down.setEnabled(false);
			else
				arrow_down.setEnabled(true);
			
			// pos+1 is added before the concatenation, so pos 2 of seven messages reads "3 of 7".
			String titles = pos+1 + " of " + messages.size();
			setTitles(titles);
			
			loadOffer();
    	}
    }
    
    private void loadOffer() {
    	LinearLayout offer_button = (LinearLayout) findViewById(U.getId("offer_button"));

    	offerId = message.getField("Offer__c");
    	// The offer button is hidden when the message has no offer or the offer is not stored
    	// locally.
    	if(U.isNull(offerId)) {
    		offer_button.setVisibility(View.GONE);
    	} else {
    		ArrayList<SObject> offers = CytelixApp.dbHelper.getOffers(offerId);
    		if(offers.size() == 0) {
        		offer_button.setVisibility(View.GONE);
        	} else {
        		offer_button.setVisibility(View.VISIBLE);
        		offer_button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				if(!U.isNull(offerId)) {
        					// For the Bauer offer in a Bauer build the id is returned to
        					// MessageList, which switches to the first tab; other offers open
        					// through openPage.
        					if(Bauer.isBauer() && offerId.equals(Bauer.getBauerOfferId())) {
        						Intent intent = new Intent();
        						intent.putExtra("offerId", offerId);
        						setResult(RESULT_OK, intent);
        						finish();
        					} else {
        						CytelixApp.openPage(getActivity(), offerId, null, null);
        					}
        				}
    				}
        		});
        		SObject offer = offers.get(0);
        		
    			ImageView icon = (ImageView) findViewById(U.getId("offer_icon"));
    			Bitmap bitmap = null;
    			// A cached offer icon is used when available, otherwise the icon from the offer's
    			// colour scheme.
    			bitmap = CytelixApp.getImage(offer.getField("OfferIcon__c"), false);
    			if(bitmap != null) {
    				icon.setImageBitmap(bitmap);
    			} else {
    				int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "icon");
    				icon.setImageResource(resid);
    			}
    			
		    	TextView tt = (TextView) findViewById(U.getId("toptext"));
		    	tt.setText(offer.getField("Name"));
		    	TextView bt = (TextView) findViewById(U.getId("bottomtext"));
		    	bt.setText(offer.getField("OfferByline__c"));
        	}
    	}
    }
    
    private void arrowUpDown(boolean isUp) {
    	if(isUp) {
			// Steps are refused at either end, so pos stays between 0 and the last index before
			// the new message is shown.
			if(pos <= 0) return;
			pos--;
		} else {
			if(pos >= messages.size()-1) return;
			pos++;
		}
		
		if(pos < 0 || pos > messages.size() - 1) return;
		message = messages.get(pos);
		messageId = message.getId();

		loadData();
    }
    
}
