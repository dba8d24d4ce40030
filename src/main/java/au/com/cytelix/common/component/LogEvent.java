/*
 * Wraps Localytics analytics calls in static helpers and holds string constants for event names,
 * attribute keys and screen names. Callers pass these constants in. The event overloads forward to
 * Localytics.tagEvent, and screen forwards to tagScreen. setProfile reads the stored user record
 * from CytelixApp.dbHelper and pushes its id and selected fields to Localytics as the customer id
 * and profile attributes. No state is kept here beyond the constants.
 */
package au.com.cytelix.common.component;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.freewines.FreeWines;

import com.localytics.android.Localytics;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Map;

public class LogEvent {

	// event name
    public static String ev_login = "login";
    public static String ev_logout = "logout";
    public static String ev_register = "register";
    public static String ev_select = "restaurant selected";
    /**
     * Same string as ev_wine_order, so Localytics receives one identical event name whichever of
     * the two constants a caller uses.
     */
    public static String ev_order = "wine order";
    public static String ev_profile_save = "profile saved";
    public static String ev_share = "share started";
    public static String ev_rate = "rate app started";
	public static String ev_restaurant_phone = "restaurant phone";
	public static String ev_restaurant_web = "restaurant web";
	public static String ev_wine_order = "wine order";
	public static String ev_scan = "scan";
	public static String ev_add_favourite = "favourite";
	public static String ev_select_magazine = "magazine selected";
	public static String ev_select_multi = "magazine selected multiple";
    
    // event attributes (parameters)
    public static String ev_attr1 = "total selected";
    public static String ev_attr2 = "wine";
    public static String ev_attr3 = "from";
    
    // screen includes
	public static String sc_initial = "Initial";
	public static String sc_terms = "Terms";
	public static String sc_register = "Register";
	public static String sc_login = "Login";
	
	public static String sc_nearby = "Nearby";
	public static String sc_featured = "Featured";
	public static String sc_search = "Search";
	public static String sc_search_result = "Search result";
	public static String sc_more = "More";
	
	public static String sc_restaurant = "Restaurant";
	public static String sc_restaurant_descr = "Restaurant descr";
	public static String sc_restaurant_detail = "Restaurnt detail";
	public static String sc_wine = "Wine";
	public static String sc_wine_confirm = "Wine confirm";
	public static String sc_map = "Map";
	public static String sc_webpage = "Web";
	public static String sc_video = "Video";
	public static String sc_messages = "Messages";
	public static String sc_messages_detail = "Messages detail";
	
	public static String sc_profile = "Profile";
	public static String sc_profile_fb = "Profile FB";
	public static String sc_settings = "Settings";
	
	public static String sc_mystars = "My stars";
	public static String sc_earn = "Earn";
	public static String sc_multibuy = "Multi buy";
	public static String sc_earn_scan = "Earn scan";
	public static String sc_redeem = "Redeem";
	public static String sc_redeem_scan = "Redeem scan";
	public static String sc_view_terms = "View terms";
	public static String sc_view_privacy = "View privacy policy";
	public static String sc_find_nearest = "Find nearest store";
	
	public static String sc_view_card = "View card";
	public static String sc_view_card_detail = "View card details";
	public static String sc_card_edit = "Card edit";
	public static String sc_add_card = "Add card";
	
	// log event using Localytics
	public static void event(String name) {
		Localytics.tagEvent(name);
	}
	// log event using Localytics with attributes (parameters)
	public static void event(String name, Map<String, String> data) {
		Localytics.tagEvent(name, data);
	}
	// log event using Localytics with attributes and customer value increase
	public static void event(String name, Map<String, String> data,
			long change_in_customer_value) {
		// The customer value change is passed straight through as a long, with no range or sign
		// check here.
		Localytics.tagEvent(name, data, change_in_customer_value);
	}
	// log screen flow 
	public static void screen(String name) {
		Localytics.tagScreen(name);
	}
	
	// set user profile
	public static void setProfile() {
		// Any failure, such as a null CytelixApp.dbHelper or a failing lookup, is caught below and
		// only printed. Callers never see an exception, and attributes set before the failure stay
		// set.
		try{
				// get user's information 
				SObject user = CytelixApp.dbHelper.getUser();
				// With no stored user nothing is sent, and the Localytics profile is left as it
				// was.
				if (user != null) {
					// get the info
					String id = user.getId();
					// user id
					if (!U.isNull(id)) {
						// The customer id is set before and apart from the variant checks, so it
						// is sent whichever app variant is running.
						Localytics.setCustomerId(id);
					}
										
					// Each field is checked on its own. A user with no DOB still has email and
					// postcode sent when U.isNull returns false for them.
					String emails = user.getField("Email__c");
					String dobs = user.getField("DOB__c");
					String postcode = user.getField("PostCode__c");
					
					// Only the first matching variant branch runs. Each branch writes under its
					// own suffix (_rr, _fw, _dww), so attributes from different variants never
					// share a name. If no variant matches, only the customer id is set.
					if (Bauer.isBauer()) {
						if (!U.isNull(emails)) {
							Localytics.setProfileAttribute("email_rr", emails,
									Localytics.ProfileScope.APPLICATION);
						}
						if (!U.isNull(dobs)) {
							Localytics.setProfileAttribute("dob_rr", dobs,
									Localytics.ProfileScope.APPLICATION);
						}
						if (!U.isNull(postcode)) {
							Localytics.setProfileAttribute("postcode_rr", postcode,
									Localytics.ProfileScope.APPLICATION);
						}					
					} else if (FreeWines.isFreeWines()) {
						if (!U.isNull(emails)) {
							Localytics.setProfileAttribute("email_fw", emails,
									Localytics.ProfileScope.APPLICATION);
						}
						if (!U.isNull(dobs)) {
							Localytics.setProfileAttribute("dob_fw", dobs,
									Localytics.ProfileScope.APPLICATION);
						}
						if (!U.isNull(postcode)) {
							Localytics.setProfileAttribute("postcode_fw", postcode,
									Localytics.ProfileScope.APPLICATION);
						}					
					} else if (DineWithWine.isDineWithWine()) {
						// This variant sends only the email attribute, even though DOB and
						// postcode were read above.
						if (!U.isNull(emails)) {
							Localytics.setProfileAttribute("email_dww", emails,
									Localytics.ProfileScope.APPLICATION);
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
 
	
}
