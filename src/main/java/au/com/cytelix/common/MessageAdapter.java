/*
 * Turns each message record into a list row showing its title, a one-line preview, an unread icon
 * and a short date; rows are recycled through convertView.
 */
package au.com.cytelix.common;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<SObject> {

    private Context context;
    private ArrayList<SObject> items;

    public MessageAdapter(Context _context, ArrayList<SObject> items) {
        super(_context, U.getLayout("message_row"), items);
        this.context = _context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // A new row is inflated only when no recycled view is offered.
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(U.getLayout("message_row"), null);
        }

        SObject message = items.get(position);

        TextView toptext = (TextView) v.findViewById(U.getId("toptext"));
        toptext.setText(message.getField("Title__c"));
        TextView bottomtext = (TextView) v.findViewById(U.getId("bottomtext"));
        String messageText = message.getField("Message__c");
        // The HTML body is reduced to plain text with line breaks replaced by spaces, then cut: a
        // 100-character text becomes its first 86 characters plus "...", 89 in all. A null body
        // leaves the text view unset, so a recycled row keeps its previous preview.
        if(messageText != null) {
        	messageText = Html.fromHtml(messageText).toString();
        	messageText = messageText.replaceAll("\\n", " ");
        	if(messageText.length() > 86)
        		messageText = messageText.substring(0, 86) + "..."; 
        	bottomtext.setText(messageText);
        }
        
        ImageView msg_icon = (ImageView) v.findViewById(U.getId("msg_icon"));
		// Status 1, which MessageView sets when a message is opened, hides the icon; any other
		// status shows it.
		if(U.getInt(message.getField("Status__c")) == 1) {
			msg_icon.setVisibility(View.GONE);
		} else {
			msg_icon.setVisibility(View.VISIBLE);
		}
		
		TextView msg_date = (TextView) v.findViewById(U.getId("msg_date"));
		String createdDate = message.getField("CreatedDate");
		String dates = U.formatDate(U.getLong(createdDate), "MMM dd");
		msg_date.setText(dates);

        return v;
    }
}
