package au.com.cytelix.common.bauer;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

/**
 * Helpers for the PrivoNix app variant and its offer ids stored in app settings.
 */
public class Bauer {

	public static String app_name = "PrivoNix";
	public static Boolean isBauert = null;

	public static boolean isBauer() {
		// Cached after the first call; U.getApps is compared to app_name ignoring case.
		if (isBauert == null) {
			isBauert = app_name.equalsIgnoreCase(U.getApps());
		}
		return isBauert;
	}

	/**
	 * True only when PrivoNix_Offer1 resolves to an offer and a participating user exists or
	 * gets created. Config is refreshed once if the id is missing.
	 */
	public static boolean updateBauer() {
		boolean result = false;
		String PrivoNix_Offer1 = CytelixApp.dbHelper.getApp("PrivoNix_Offer1");
		if (U.isNull(PrivoNix_Offer1)) {
			CytelixApp.updateConfig();
			PrivoNix_Offer1 = CytelixApp.dbHelper.getApp("PrivoNix_Offer1");
		}
		if ((!U.isNull(PrivoNix_Offer1)) && updateOffer(PrivoNix_Offer1)) {
			SObject part = CytelixApp.getParticipatingUser(PrivoNix_Offer1);
			// With no participant, participants are refreshed from the server before falling back
			// to an upgrade from the older offer.
			if (part == null)
				if (CytelixApp.updateParticipatingUser()) {
					part = CytelixApp.getParticipatingUser(PrivoNix_Offer1);
					if (part == null)
						part = createParticipatingUser(PrivoNix_Offer1); //upgrade
				}
			if (part != null)
				result = true;
		}
		return result;
	}

	private static boolean updateOffer(String PrivoNix_Offer1) {
		boolean result = false;
		SObject offer = CytelixApp.getOffersOne(PrivoNix_Offer1);
		if (offer == null) {
			CytelixApp.updateOfferByOffer(PrivoNix_Offer1, false);
			offer = CytelixApp.getOffersOne(PrivoNix_Offer1);
		}
		if (offer != null) {
			// Re-fetches the offer only when PrivoNix_Update differs from the saved marker,
			// then saves the marker so each new value triggers one refresh.
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					String PrivoNix_Update = CytelixApp.dbHelper.getApp("PrivoNix_Update");
					if (!U.isNull(PrivoNix_Update)) {
						String PrivoNix_Update_Save = CytelixApp.dbHelper.getApp("PrivoNix_Update_Save");
						if (!PrivoNix_Update.equals(PrivoNix_Update_Save)) {
							CytelixApp.updateOfferByOffer(PrivoNix_Offer1, false);
							CytelixApp.dbHelper.saveApp("PrivoNix_Update_Save", PrivoNix_Update);
						}
					}
				}
			});
			result = true;
		}
		return result;
	}

	/**
	 * Moves progress from the PrivoNix_Offer participant to a new PrivoNix_Offer1
	 * participant.
	 */
	public static SObject createParticipatingUser(String PrivoNix_Offer1) {
		String PrivoNix_Offer = CytelixApp.dbHelper.getApp("PrivoNix_Offer");
		SObject part = CytelixApp.getParticipatingUser(PrivoNix_Offer);
		SObject part1 = CytelixApp.createParticipating(PrivoNix_Offer1, null, true, false);
		if ((part != null) && (part1 != null)) {
			int NumToBeRedeemed__c = U.getInt(part.getField("NumToBeRedeemed__c"));
			int NumStamped__c = U.getInt(part.getField("NumStamped__c"));
			// calculate whether can redeem a product
			NumToBeRedeemed__c += (NumStamped__c / 5);
			NumStamped__c %= 5;
			part1.setField("NumToBeRedeemed__c", (NumToBeRedeemed__c + ""));
			part1.setField("NumStamped__c", (NumStamped__c + ""));
			CytelixApp.dbHelper.saveParticipatingUsers(part1, true);
			String PrivoNix_QRCode_Upgrade = CytelixApp.dbHelper.getApp("PrivoNix_QRCode_Upgrade");
			CytelixApp.dbHelper.saveQRCodesUsage(PrivoNix_Offer1, PrivoNix_QRCode_Upgrade, "", "", "PreLoad", NumStamped__c, NumToBeRedeemed__c, 0, part1.getField("OfferType__c"), "", "", "");
			// The old record is flagged Deleted__c and saved, not removed.
			part.setField("Deleted__c", "true");
			CytelixApp.dbHelper.saveParticipatingUsers(part, true);
		}
		// The upload runs even when nothing was created, and part1 may be null.
		CytelixApp.upload();
		return part1;
	}

	public static String getBauerOfferId() {
		String PrivoNix_Offer1 = CytelixApp.dbHelper.getApp("PrivoNix_Offer1");
		return PrivoNix_Offer1;
	}

	/**
	 * Matches either offer id; an empty or null id gives false.
	 */
	public static boolean isBauerOffer(String offerId) {
		boolean result = false;
		if (!U.isNull(offerId)) {
			String PrivoNix_Offer = CytelixApp.dbHelper.getApp("PrivoNix_Offer");
			if (offerId.equals(PrivoNix_Offer))
				result = true;
			else {
				String PrivoNix_Offer1 = CytelixApp.dbHelper.getApp("PrivoNix_Offer1");
				if (offerId.equals(PrivoNix_Offer1))
					result = true;
			}
		}
		return result;
	}
}
