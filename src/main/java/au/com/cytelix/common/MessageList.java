/*
 * Lists the locally stored messages and opens a tapped one in MessageView. The adapter keeps the
 * list it was built with, while the messages field is replaced on every load and only used to look
 * up tapped positions; both hold the same records in the same order. After MessageView returns,
 * the list is reloaded, or the activity closes when nothing is left.
 */
package au.com.cytelix.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MessageList extends BasicListActivity {

    private ArrayList<SObject> messages;
    private ArrayAdapter<SObject> messageAdapter = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customTitle();
        setContentView(U.getLayout("message"));
        setTitles(U.strId("message"));

        messages = new ArrayList<SObject>();
        this.messageAdapter = new MessageAdapter(this, messages);
        setListAdapter(this.messageAdapter);
        
        loadData(false);
    }
    
    @SuppressWarnings("unchecked")
	private void loadData(boolean quit) {
        // With quit set, an empty list closes the screen; finish() does not return, so the empty
        // text is still set. The adapter is not cleared in that branch, which only matters on a
        // reload, when the activity is already finishing.
        messages = CytelixApp.dbHelper.getMessages(null, false);
        if(messages == null || messages.size() == 0) {
        	if(quit) finish();
        	TextView no_messages = (TextView) findViewById(U.getId("no_messages"));
    		no_messages.setText(U.getString("no_messages"));
        } else {
        	this.messageAdapter.clear();
            for (int i = 0; i < messages.size(); i++) {
                this.messageAdapter.add(messages.get(i));
            }
        	this.messageAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_messages);
	}	
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            SObject message = messages.get(position);
            Intent intent = new Intent(this, MessageView.class);
            Bundle bundle = new Bundle();
            bundle.putString("messageId", message.getId());
            intent.putExtras(bundle); 
            startActivityForResult(intent, RequestCode.message_detail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a Bauer build with RESULT_OK, which MessageView sets together with an offerId
    	// extra, reads the returned data; a match with the Bauer offer switches to the first tab
    	// and closes the list.
    	if(resultCode == RESULT_OK && Bauer.isBauer()) {
    		String offerId = data.getExtras().getString("offerId");
            if(!U.isNull(offerId) && offerId.equals(Bauer.getBauerOfferId())) {
            	CytelixApp.setTab(0);
            	finish();
                return;
            }
        }
        loadData(true);
    }

}
