/*
 * Checks CytelixDbAdapter's queue of locations not yet sent.
 */
package au.com.cytelix.common.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sforce.android.soap.partner.sobject.SObject;

import au.com.cytelix.common.CytelixApp;

@RunWith(RobolectricTestRunner.class)
public class CytelixDbAdapterTest {

	/** A location waits in getLocation until it is marked sent. */
	@Test
	public void aLocationMarkedSentIsNotReturnedAgain() {
		CytelixDbAdapter db = CytelixApp.dbHelper;
		db.saveLocation("a01000000000002AAA", "151.2093", "-33.8688", 0);
		ArrayList<SObject> unsent = db.getLocation();
		// The row saved above is the only unsent one, and its id is what updateLocation takes to
		// mark it sent.
		assertEquals(1, unsent.size());
		db.updateLocation(unsent.get(0).getId());
		assertEquals(0, db.getLocation().size());
	}
}
