/*
 * Holds the offer, location and outlet state that subclasses read after getOfferLocation, which
 * reports its outcome through alertMessage.
 */
package au.com.cytelix.common.page;

import android.location.Location;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferListFragment extends BaseListFragment {
	/**
	 * Zero means success; any other value is a string id to alert with.
	 */
	protected int alertMessage;
	protected SObject offer = null;
	protected JSONObject location = null;
	protected AtomicBoolean isNeedGPS = new AtomicBoolean(false);
	protected JSONObject outlet = null;
	
	/**
	 * With a null offer, nothing changes except alertMessage being reset to 0. Without a GPS fix,
	 * isNeedGPS is set and location is cleared. Otherwise the JSON is cached under the offer id
	 * and the first result is kept as outlet; an empty result gives no_gps_information while
	 * location stays set.
	 */
	protected void getOfferLocation(){
		try{
			alertMessage = 0;
			if(offer != null){
				Location loc = GPS.getLocation();
				if(loc == null){
					isNeedGPS.set(true);
					location = null;
		   			alertMessage = U.strId("need_gps") ;
		   			return;
				}
				
				isNeedGPS.set(false);
				
				location = JsonClient.getOfferLocation(offer.getId(), loc.getLongitude(), loc.getLatitude(), false);
				if(location == null){
					alertMessage = U.strId("need_internet");
				} else{
					CytelixApp.dbHelper.saveCache(offer.getId(), location.toString());
					JSONArray array = U.getResult(location);
					if(array != null && array.length() > 0){
						outlet = (JSONObject)array.get(0);
					}else{
						alertMessage = U.strId("no_gps_information");
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
