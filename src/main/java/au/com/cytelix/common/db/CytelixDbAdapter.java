/*
 * Stores and reads the app's local records in SQLite: offers and their per-language text, QR
 * codes, participation rows, the user profile, messages, usage and location logs, images, cached
 * strings and wine entries. A caller constructs CytelixDbAdapter, calls open() to get the writable
 * database from CytelixDatabaseHelper, and then uses the save methods and the get methods. The
 * save methods turn JSONObject or SObject input into insert-or-update statements. The get methods
 * run queries and map each cursor row back into an SObject field map. Most public methods return
 * early with null, false or 0 when open() did not set the database, and most print SQL exceptions
 * and swallow them. The row mappers read columns by position, so each one depends on the column
 * order of the query that feeds it; queryObjects uses TableType to pick the mapper.
 */
package au.com.cytelix.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class CytelixDbAdapter
{
	/**
	 * Table names used in every statement. They are joined straight into the SQL text, so each
	 * must match the database schema exactly, including spellings such as "Messages2" and
	 * "ImagesTable".
	 */
	public static final String Location_table 				    = "LocationTable";
	public static final String QRCodesUsage_table 				= "QRCodesUsage";
	public static final String Offer_table 						= "Offer";
	public static final String OfferInv_table 					= "OfferInv";
	public static final String OfferInvFav_table 				= "OfferInvFav";
	public static final String ParticipatingUsers_table         = "ParticipatingUsers";
	public static final String Users_table         				= "Users";
	public static final String Cache_table         				= "Cache";
	public static final String QRCode_table         			= "QRCode";
	public static final String ParticipatingCode_table          = "ParticipatingCode";
	public static final String Image_table         				= "ImagesTable";	
	public static final String App_table         			    = "App";
    public static final String OfferSurvey_table = "OfferSurvey";
    public static final String Log_table = "Log";
    public static final String WaitingOffers_table = "WaitingOffers";
    public static final String OfferLang_table = "OfferLang";
    public static final String Message_table = "Messages2";
    public static final String CustExtra_table = "CustExtra";
    public static final String ScanCount_table = "ScanCount";
    public static final String Wine_table = "Wine";
	
	/**
	 * Kept only so open() can build the CytelixDatabaseHelper.
	 */
	private Context context;
	/**
	 * Helper that owns the connection; close() goes through it rather than through the database
	 * field.
	 */
	private CytelixDatabaseHelper dbHelper;

	/**
	 * Null until open() succeeds. Nearly every method treats null as "no database" and returns an
	 * empty result. close() does not reset it.
	 */
	private SQLiteDatabase database;
    /**
     * Device key written into Users.udid and used to find the single user row. It is fixed at
     * construction, so a change to the apps setting only takes effect in a new adapter.
     */
    private String android_id;

	/**
	 * Builds the udid key from the Client id, appending "#" and the apps setting only when that
	 * setting is exactly "mhcw"; for example, client id "abc" becomes "abc#mhcw". The database is
	 * not touched here, so open() must still be called.
	 */
	public CytelixDbAdapter(Context context)
	{
		this.context = context;
        this.android_id = Client.getClientId();
        String apps = U.getString("apps");
        if ("mhcw".equals(apps))
            this.android_id += "#" + apps;
	}

    /**
     * Returns the key computed in the constructor, including any "#" suffix.
     */
    public String getAndroidId()
    {
        return this.android_id;
    }

	/**
	 * Must be called before any other data method. It creates the helper and opens a writable
	 * database, then rewrites udid on every Users row to this instance's key, so saveUser and
	 * getUserObj, which look rows up by udid, find the stored profile under the current key. Any
	 * failure is printed and swallowed, leaving database null; checkDB() reveals that. Returns
	 * this for chaining.
	 */
	public CytelixDbAdapter open()
	{
		try
		{
			dbHelper = new CytelixDatabaseHelper(context);	
			database = dbHelper.getWritableDatabase();
            // The UPDATE has no WHERE clause, so every Users row gets the key. The key is placed
            // inline in quotes rather than bound.
            update("update " + Users_table + " set udid='" + this.android_id +  "'");
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}

		return this;
	}

	/**
	 * True once open() has set the database. It stays true after close(), because close() leaves
	 * the field set.
	 */
	public boolean checkDB()
	{
		return (database != null);
	}

	/**
	 * Closes through the helper. Any failure, including the NullPointerException when open() never
	 * created a helper, is printed and ignored.
	 */
	public void close()
	{
		try
		{
            dbHelper.close();			
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	/**
	 * Deletes rows whose id equals rowId. The table name is joined into the SQL; only the value is
	 * bound. String.valueOf turns a null rowId into the text "null", which then matches only an id
	 * stored as that text.
	 */
	public void deleteById(String Table, String rowId)
	{
		if (database == null)
			return;

		try
		{
			database.execSQL("delete from " + Table + " WHERE id=?", new Object[] {String.valueOf(rowId)});
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	/**
	 * Single-column delete. The column name in fields is joined into the SQL, so it must be a real
	 * column name; only the value is bound.
	 */
	public void deleteByField(String Table, String fields, String values)
	{
		if (database == null)
			return;

		try
		{
			database.execSQL("delete from " + Table + " where " + fields + "=?",
					new Object[] {String.valueOf(values)});
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	/**
	 * Two-column form of deleteByField: a row is removed only when both columns match their
	 * values.
	 */
	public void deleteByField2(String Table, String fields1, String values1, String fields2, String values2)
	{
		if (database == null)
			return;

		try
		{
			database.execSQL("delete from " + Table + " where " + fields1 + "=? and " +
					 fields2 + "=?", new Object[] {String.valueOf(values1), String.valueOf(values2)});
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	/**
	 * Runs arbitrary SQL text with no bound arguments; errors are printed and ignored.
	 */
	public void exec(String sqls) {
		if (database == null)
			return;

		try {
			database.execSQL(sqls);
		}
		catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Removes every row of the table; the table itself stays.
	 */
	public void deleteAll(String Table)
	{
		if (database == null)
			return;

		try
		{
			database.execSQL("delete from " + Table);
		}catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * First half of a mark-and-sweep refresh: flags every row with Deleted='1'. The save methods
	 * for offers, offer languages, surveys, offer inventory, QR codes and participating codes all
	 * write Deleted as 0. So calling markTable, then re-saving the current records, then
	 * cleanTable keeps only the rows saved in between.
	 */
	public void markTable(String Table)
	{
		if (database == null)
			return;

		try
		{
			database.execSQL("UPDATE " + Table + " SET Deleted='1'");
		}catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Second half of the sweep: deletes rows still flagged '1'. For example, after marking three
	 * rows and re-saving two of them, only the third is removed.
	 */
	public void cleanTable(String Table)
	{
		if (database == null)
			return;

		try
		{
			database.execSQL("delete from " + Table + " where Deleted='1'");
		}catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Returns true when at least one row has fieldName equal to value. Returns false when nothing
	 * matches, when the database is not open, or when the query throws (for example on an unknown
	 * column). The cursor is closed in finally on every path.
	 */
	public boolean isExist(String table, String fieldName, String value) {
		boolean isExist = false;

		if (database == null)
			return isExist;

		Cursor c = null;

		try {
		    c = database.query(table,
					new String[]{fieldName},
					fieldName + "=?",
					new String[]{value},
					null, null, null);

			if (null == c)
				return isExist;

			// Only the row count matters; the selected column is never read.
			isExist = c.getCount() > 0;
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
			if (null != c) {
				c.close();
				c = null;
			}
		}

		return isExist;
	}

    /**
     * Same test as isExist, but a row must match both column/value pairs. It is the composite-key
     * check for participation rows (Offer plus IDX), wine rows (Id plus Lang) and locations (long
     * plus lati).
     */
    public boolean isExist2(String table, String fieldName, String value, String fieldName2, String value2) {
        boolean isExist = false;

        if (database == null)
            return isExist;

        Cursor c = null;

        try {
            c = database.query(table,
                    new String[]{fieldName, fieldName2},
                    fieldName + "=? and " + fieldName2 + "=?",
                    new String[]{value, value2},
                    null, null, null);

            if (null == c)
                return isExist;

            isExist = c.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c) {
                c.close();
                c = null;
            }
        }

        return isExist;
    }

	/**
	 * Shortcut for isExist on the id column. It drives the insert-or-update choice in most save
	 * methods.
	 */
	public boolean isExistById(String table, String id) {
		boolean isExist = false;

	    try {
		    isExist = isExist(table, "id", id);
		} catch (Exception e) {
            e.printStackTrace();
        }

		return isExist;
	}

    /**
     * Upserts one offer from a JSON record: an INSERT when no row has the record's "ID", otherwise
     * an UPDATE keyed on id. Both statements list the same columns in the same order and write
     * Deleted as the literal 0, so one binding sequence serves both. Terms lands at position 31
     * and the id at 32, which is the last value in the INSERT and the WHERE argument in the
     * UPDATE. A new column must be added at the same place in both strings and in the bindings.
     */
    public void saveOffer(JSONObject obj) {
        if (database == null)
            return;

        String sqls = null;
        // The existence check reads the same "ID" value that is later bound at position 32.
        if (!isExistById(Offer_table, U.json(obj, "ID")))
            sqls = "insert INTO " + Offer_table + " (" +
                    "OfferType" +
                    ", OfferIcon" +
                    ", OfferByline" +
                    ", Name" +
                    ", Icon" +
                    ", IconDown" +
                    ", Details" +
                    ", DetailsGraphic" +
                    ", ScanGraphic" +
                    ", RedeemGraphic" +
                    ", IconWait" +
                    ", RedeemMessage" +
                    ", StampMessage" +
                    ", ColourScheme" +
                    ", OfferLine3" +
                    ", NumStamps" +
                    ", ValidFrom" +
                    ", ValidTo" +
                    ", Deleted" +
                    ", Mem_Symbology" +
                    ", Region" +
                    ", URL" +
                    ", NoteLabel" +
                    ", NoteURL" +
                    ", NoteData" +
                    ", Note" +
                    ", Tag" +
                    ", IconFree" +
                    ", Field1" +
                    ", Field2" +
                    ", Field3" +
                    ", Terms" +
                    ", id" +
                ") VALUES(" +
                        "?, " + //OfferType
                        "?, " + //OfferIcon
                        "?, " + //OfferByline
                        "?, " + //Name
                        "?, " + //Icon
                        "?, " + //IconDown
                        "?, " + //Details
                        "?, " + //DetailsGraphic
                        "?, " + //ScanGraphic
                        "?, " + //RedeemGraphic
                        "?, " + //IconWait
                        "?, " + //RedeemMessage
                        "?, " + //StampMessage
                        "?, " + //ColourScheme
                        "?, " + //OfferLine3
                        "?, " + //NumStamps
                        "?, " + //ValidFrom
                        "?, " + //ValidTo
                        "0, " + //Deleted
                        "?, " + //Mem_Symbology
                        "?, " + //Region
                        "?, " + //URL
                        "?, " + //NoteLabel
                        "?, " + //NoteURL
                        "?, " + //NoteData
                        "?, " + //Note
                        "?, " +//Tag
                        "?, " +//IconFree
                        "?, " +//Field1
                        "?, " +//Field2
                        "?, " +//Field3
                        "?, " +//Terms
                        "?" +  //id
                ")";
        else
            sqls = "update " + Offer_table + " set " +
                    "OfferType=?" +
                    ", OfferIcon=?" +
                    ", OfferByline=?" +
                    ", Name=?" +
                    ", Icon=?" +
                    ", IconDown=?" +
                    ", Details=?" +
                    ", DetailsGraphic=?" +
                    ", ScanGraphic=?" +
                    ", RedeemGraphic=?" +
                    ", IconWait=?" +
                    ", RedeemMessage=?" +
                    ", StampMessage=?" +
                    ", ColourScheme=?" +
                    ", OfferLine3=?" +
                    ", NumStamps=?" +
                    ", ValidFrom=?" +
                    ", ValidTo=?" +
                    ", Deleted=0" +
                    ", Mem_Symbology=?" +
                    ", Region=?" +
                    ", URL=?" +
                    ", NoteLabel=?" +
                    ", NoteURL=?" +
                    ", NoteData=?" +
                    ", Note=?" +
                    ", Tag=?" +
                    ", IconFree=?" +
                    ", Field1=?" +
                    ", Field2=?" +
                    ", Field3=?" +
                    ", Terms=?" +
                    " where id=?";


        // The statement is compiled inside the try, so a malformed SQL string ends in the catch
        // just like a binding error.
        SQLiteStatement stmt = null;
        try
        {
            stmt = database.compileStatement(sqls);
            // Android's bindString rejects null, so if any looked-up string is null the method
            // stops in the catch and nothing is written for this record.
            stmt.clearBindings();

            stmt.bindString(1, U.json(obj, "OfferType__c"));
            stmt.bindString(2, U.json(obj, "OfferIcon__c"));
            stmt.bindString(3, U.json(obj, "OfferByline__c"));
            stmt.bindString(4, U.json(obj, "Name"));
            stmt.bindString(5, U.json(obj, "Icon__c"));
            stmt.bindString(6, U.json(obj, "IconDown__c"));
            stmt.bindString(7, U.json(obj, "Details__c"));
            stmt.bindString(8, U.json(obj, "DetailsGraphic__c"));
            stmt.bindString(9, U.json(obj, "ScanGraphic__c"));
            stmt.bindString(10, U.json(obj, "RedeemGraphic__c"));
            stmt.bindString(11, U.json(obj, "IconWait__c"));
            stmt.bindString(12, U.json(obj, "RedeemMessage__c"));
            stmt.bindString(13, U.json(obj, "StampMessage__c"));
            stmt.bindString(14, U.json(obj, "ColourScheme__c"));
            stmt.bindString(15, U.json(obj, "OfferLine3__c"));
            // The count and the two dates are bound as integers from U.getInt and U.getTime.
            // getOffer later reads ValidFrom and ValidTo with getLong and compares them with
            // Date.getTime().
            stmt.bindLong(16, U.getInt(U.json(obj, "NumStamps__c")));
            stmt.bindLong(17, U.getTime(U.json(obj, "ValidFrom__c")));
            stmt.bindLong(18, U.getTime(U.json(obj, "ValidTo__c")));
            stmt.bindString(19, U.json(obj, "Mem_Symbology__c"));
            stmt.bindString(20, U.json(obj, "Region__c"));
            stmt.bindString(21, U.json(obj, "URL__c"));
            stmt.bindString(22, U.json(obj, "NoteLabel__c"));
            stmt.bindString(23, U.json(obj, "NoteURL__c"));
            stmt.bindString(24, U.json(obj, "NoteData__c"));
            stmt.bindString(25, U.json(obj, "Note__c"));
            stmt.bindString(26, U.json(obj, "Tag__c"));
            stmt.bindString(27, U.json(obj, "IconFree__c"));
            stmt.bindString(28, U.json(obj, "Field1__c"));
            stmt.bindString(29, U.json(obj, "Field2__c"));
            stmt.bindString(30, U.json(obj, "Field3__c"));
            stmt.bindString(31, U.json(obj, "Terms__c"));
            stmt.bindString(32, U.json(obj, "ID"));

            stmt.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the compiled statement whether execution succeeded or
            // failed.
            if (stmt != null)
                stmt.close();
        }	
    }

    /**
     * Upserts a per-language override row for an offer, keyed by the record's "ID". getOfferSql
     * and getParticipatingCore join on its Offer and Language columns. The same layout rule as
     * saveOffer applies: the literal 0 for Deleted takes no binding, so the id is bound last at 16
     * and also serves as the UPDATE's WHERE argument.
     */
    public void saveOfferLang(JSONObject obj) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(OfferLang_table, U.json(obj, "ID")))
            sqls = "insert INTO " + OfferLang_table + " (" +
                    "Offer" +
                    ", DetailsGraphic" +
                    ", Language" +
                    ", NoteData" +
                    ", NoteLabel" +
                    ", NoteURL" +
                    ", OfferByline" +
                    ", OfferLine3" +
                    ", OfferName" +
                    ", RedeemMessage" +
                    ", StampMessage" +
                    ", URL" +
                    ", Details" +
                    ", Note" +
                    ", Tag" +
                    ", Deleted" +
                    ", ID" +
                    ") VALUES(" +
                    "?, " + //Offer
                    "?, " + //DetailsGraphic
                    "?, " + //Language
                    "?, " + //NoteData
                    "?, " + //NoteLabel
                    "?, " + //NoteURL
                    "?, " + //OfferByline
                    "?, " + //OfferLine3
                    "?, " + //OfferName
                    "?, " + //RedeemMessage
                    "?, " + //StampMessage
                    "?, " + //URL
                    "?, " + //Details
                    "?, " + //Note
                    "?, " + //Tag
                    "0, " +
                    "?" +  //ID
                    ")";
        else
            sqls = "update " + OfferLang_table + " set " +
                    "Offer=?" +
                    ", DetailsGraphic=?" +
                    ", Language=?" +
                    ", NoteData=?" +
                    ", NoteLabel=?" +
                    ", NoteURL=?" +
                    ", OfferByline=?" +
                    ", OfferLine3=?" +
                    ", OfferName=?" +
                    ", RedeemMessage=?" +
                    ", StampMessage=?" +
                    ", URL=?" +
                    ", Details=?" +
                    ", Note=?" +
                    ", Tag=?" +
                    ", Deleted=0" +
                    " where id=?";

        SQLiteStatement stmt = null;
        try
        {
            stmt = database.compileStatement(sqls);
            stmt.clearBindings();

            // Offer__c must hold the offer's id, or the left joins in getOfferSql and
            // getParticipatingCore never pick this row up.
            stmt.bindString(1, U.json(obj, "Offer__c"));
            stmt.bindString(2, U.json(obj, "DetailsGraphic__c"));
            stmt.bindString(3, U.json(obj, "Language__c"));
            stmt.bindString(4, U.json(obj, "NoteData__c"));
            stmt.bindString(5, U.json(obj, "NoteLabel__c"));
            stmt.bindString(6, U.json(obj, "NoteURL__c"));
            stmt.bindString(7, U.json(obj, "OfferByline__c"));
            stmt.bindString(8, U.json(obj, "OfferLine3__c"));
            stmt.bindString(9, U.json(obj, "OfferName__c"));
            stmt.bindString(10, U.json(obj, "RedeemMessage__c"));
            stmt.bindString(11, U.json(obj, "StampMessage__c"));
            stmt.bindString(12, U.json(obj, "URL__c"));
            stmt.bindString(13, U.json(obj, "Details__c"));
            stmt.bindString(14, U.json(obj, "Note__c"));
            stmt.bindString(15, U.json(obj, "Tag__c"));
            stmt.bindString(16, U.json(obj, "ID"));

            stmt.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Insert-only: a message whose id is already stored is left untouched, so later calls with the
     * same id change nothing. markMessage is the only method that changes a stored message, and
     * only its Status. The time and the three numeric fields are bound as integers from U.getTime
     * and U.getInt.
     */
    public void saveMessage(SObject msg) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(Message_table, msg.getId())) {
            sqls = "insert INTO " + Message_table + " (" +
                    "CreatedDate" +
                    ", Stamps" +
                    ", Redeems" +
                    ", Status" +
                    ", Customer" +
                    ", Message" +
                    ", Offer" +
                    ", QRCode" +
                    ", Title" +
                    ", id" +
                    ") VALUES(" +
                    "?, " + //CreatedDate
                    "?, " + //Stamps
                    "?, " + //Redeems
                    "?, " + //Status
                    "?, " + //Customer
                    "?, " + //Message
                    "?, " + //Offer
                    "?, " + //QRCode
                    "?, " + //Title
                    "?" +  //id
                    ")";

            SQLiteStatement stmt = null;
            try {
                stmt = database.compileStatement(sqls);
                stmt.clearBindings();

                stmt.bindLong(1, U.getTime(msg.getField("CreatedDate")));
                stmt.bindLong(2, U.getInt(msg.getField("Stamps__c")));
                stmt.bindLong(3, U.getInt(msg.getField("Redeems__c")));
                stmt.bindLong(4, U.getInt(msg.getField("Status__c")));
                stmt.bindString(5, msg.getField("Customer__c"));
                stmt.bindString(6, msg.getField("Message__c"));
                stmt.bindString(7, msg.getField("Offer__c"));
                stmt.bindString(8, msg.getField("QRCode__c"));
                stmt.bindString(9, msg.getField("Title__c"));
                stmt.bindString(10, msg.getId());

                stmt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Sets Status on an existing message; an unknown msgId does nothing. getMessages hides Status
     * 2 and getMessagesNumber counts Status 0, so the value passed here decides where the message
     * shows up.
     */
    public void markMessage(String msgId, int status) {
        if (database == null)
            return;

        String sqls = null;
        if (isExistById(Message_table, msgId)) {
            sqls = "update " + Message_table + " set " +
                    "Status=?" +
                    " where id=?";

            SQLiteStatement stmt = null;
            try {
                stmt = database.compileStatement(sqls);
                stmt.clearBindings();

                stmt.bindLong(1, status);
                stmt.bindString(2, msgId);

                stmt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
    }

    /**
     * Upserts a survey row keyed by the record's "Id" (not "ID" as in saveOffer). Unlike most
     * other records here, the JSON keys carry no "__c" suffix. Deleted is the literal 0, so the
     * ten placeholders map to bindings 1 to 10 with the id last.
     */
    public void saveOfferSurvey(JSONObject obj) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(OfferSurvey_table, U.json(obj, "Id")))
            sqls = "insert INTO " + OfferSurvey_table + " (" +
                    "NumOptions, " +
                    "Offer, " +
                    "Option1, " +
                    "Option2, " +
                    "Option3, " +
                    "Option4, " +
                    "Option5, " +
                    "Label, " +
                    "Language, " +
                    "Deleted, " +
                    "id" +
                    ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)";
        else
            sqls = "update " + OfferSurvey_table + " set " +
                    "NumOptions=?" +
                    ", Offer=?" +
                    ", Option1=?" +
                    ", Option2=?" +
                    ", Option3=?" +
                    ", Option4=?" +
                    ", Option5=?" +
                    ", Label=?" +
                    ", Language=?" +
                    ", Deleted=0" +
                    " where id=?";


        SQLiteStatement stmt = null;
        try
        {
            stmt = database.compileStatement(sqls);
            stmt.clearBindings();

            stmt.bindLong(1, U.getInt(U.json(obj, "NumOptions")));
            stmt.bindString(2, U.json(obj, "Offer"));
            stmt.bindString(3, U.json(obj, "Option1"));
            stmt.bindString(4, U.json(obj, "Option2"));
            stmt.bindString(5, U.json(obj, "Option3"));
            stmt.bindString(6, U.json(obj, "Option4"));
            stmt.bindString(7, U.json(obj, "Option5"));
            stmt.bindString(8, U.json(obj, "Label"));
            stmt.bindString(9, U.json(obj, "Language"));
            stmt.bindString(10, U.json(obj, "Id"));

            stmt.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Upserts an offer-inventory row keyed by "Id". Featured and the two count columns are stored
     * as integers from U.getInt; getOfferInv(String, int) filters on those counts.
     */
    public void saveOfferInv(JSONObject obj) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(OfferInv_table, U.json(obj, "Id")))
            sqls = "insert INTO " + OfferInv_table + " (" +
                    "Offer, " +
                    "Icon, " +
                    "Line1, " +
                    "Line2, " +
                    "Featured, " +
                    "NumValStamps, " +
                    "NumValRedeems, " +
                    "RedeemImage, " +
                    "Name, " +
                    "Deleted, " +
                    "id" +
                    ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)";
        else
            sqls = "update " + OfferInv_table + " set " +
                    "Offer=?" +
                    ", Icon=?" +
                    ", Line1=?" +
                    ", Line2=?" +
                    ", Featured=?" +
                    ", NumValStamps=?" +
                    ", NumValRedeems=?" +
                    ", RedeemImage=?" +
                    ", Name=?" +
                    ", Deleted=0" +
                    " where id=?";


        SQLiteStatement stmt = null;
        try
        {
            stmt = database.compileStatement(sqls);
            stmt.clearBindings();

            stmt.bindString(1, U.json(obj, "Offer__c"));
            stmt.bindString(2, U.json(obj, "Icon__c"));
            stmt.bindString(3, U.json(obj, "Line1__c"));
            stmt.bindString(4, U.json(obj, "Line2__c"));
            stmt.bindLong(5, U.getInt(U.json(obj, "Featured__c")));
            stmt.bindLong(6, U.getInt(U.json(obj, "NumValStamps__c")));
            stmt.bindLong(7, U.getInt(U.json(obj, "NumValRedeems__c")));
            stmt.bindString(8, U.json(obj, "RedeemImage__c"));
            stmt.bindString(9, U.json(obj, "Name"));
            stmt.bindString(10, U.json(obj, "Id"));

            stmt.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stmt != null)
                stmt.close();
        }
    }

	/**
	 * Maps one row of the getMessages query into a message SObject. Positions 0 to 9 follow that
	 * query's projection: id, CreatedDate, Stamps, Redeems, Status, Customer, Message, Offer,
	 * QRCode, Title. Stamps and Redeems are read as doubles, so a stored 3 comes back as "3.0".
	 * Returns null on a closed database or a read error.
	 */
	public SObject getMessage(Cursor cursor) {
        SObject obj = null;

        if (database == null)
            return obj;

        try {
            obj = new SObject();
            obj.setType("WaitMsg__c");
            obj.setId(cursor.getString(0));
            obj.setField("CreatedDate", "" + cursor.getLong(1));
            obj.setField("Stamps__c", "" + cursor.getDouble(2));
            obj.setField("Redeems__c", "" + cursor.getDouble(3));
            obj.setField("Status__c", "" + cursor.getInt(4));
            obj.setField("Customer__c", cursor.getString(5));
            // HTML entities in the stored text are unescaped; for example, "&amp;" becomes "&".
            obj.setField("Message__c", StringEscapeUtils.unescapeHtml3(cursor.getString(6)));
            obj.setField("Offer__c", cursor.getString(7));
            obj.setField("QRCode__c", cursor.getString(8));
            obj.setField("Title__c", cursor.getString(9));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

		return obj;
	}

    /**
     * Maps a Log row (id, str) in getLog's projection order into an SObject with no type set.
     */
    public SObject getLog(Cursor cursor)
    {
        SObject obj = null;
        if (database == null)
            return obj;

        try
        {
            obj = new SObject();
            obj.setField("Id__c", cursor.getString(0));
            obj.setField("Log__c", cursor.getString(1));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

	/**
	 * Maps a QR code row from getQRCode's projection and returns null unless its validity window
	 * contains the current time; queryObjects then leaves it out of the list. Both bounds are
	 * inclusive. The database-open check is not done here.
	 */
	public SObject getQRcode(Cursor cursor) {
		SObject obj = null;

		try {
			obj = new SObject();
			obj.setType("QRcode__c");
			obj.setId(cursor.getString(0));
			obj.setField("Type__c", cursor.getString(1));
			obj.setField("Outlet__c", cursor.getString(2));

			//check date
			Date now = new Date();
			long validFrom = cursor.getLong(3);
			long validTo = cursor.getLong(4);
			// Example: with ValidFrom 1000 and ValidTo 2000, a current time of 1500 keeps the
			// code, while 2500 makes validTo < now true and returns null.
			if ((validFrom > now.getTime()) || (validTo < now.getTime())) {
				obj = null;
			}
			else {
                obj.setField("ValidFrom__c", U.formatTime(validFrom));
                obj.setField("ValidTo__c", U.formatTime(validTo));
            }
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}	
		
		return obj;
	}

    /**
     * Maps an (id, Offer, QRCode) link row with no date check.
     */
    public SObject getParticipatingCode(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("ParticipatingCode__c");
            obj.setId(cursor.getString(0));
            obj.setField("Offer__c", cursor.getString(1));
            obj.setField("QRCode__c", cursor.getString(2));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Maps a ParticipatingUsers row in getParticipatingTab's column order: id, Offer, Num, Opt_in,
     * Favourite, Deleted, AcceptPushMsg, Field1, Field2, Field3, IDX, LastMedia, InitLat,
     * InitLong. Num holds the packed string that saveParticipatingUsers stores after U.encrypt;
     * here it goes through U.decrypt and is split on "|".
     */
    public SObject getParticipatingUserObj(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("ParticipatingUser__c");
            obj.setId(cursor.getString(0));
            obj.setField("Offer__c", cursor.getString(1));
            String nums = U.decrypt(cursor.getString(2));
            if (null != nums) {
                // The pipe is escaped because split takes a regex. Six parts, for example
                // "5|2|1|0|2.5|5.0", set all six fields. Four or five parts set the counts and
                // default both decimals to "0". Fewer than four parts set only those decimal
                // defaults. A null result sets none of the six.
                String[] temp = nums.split("\\|");
                if (temp.length >= 4) {
                    obj.setField("NumToBeRedeemed__c", temp[0]);
                    obj.setField("NumStamped__c", temp[1]);
                    obj.setField("NumRedeemedSoFar__c", temp[2]);
                    obj.setField("Answered__c", temp[3]);
                }

                if (temp.length >= 6) {
                    obj.setField("DecimalStamped__c", temp[4]);
                    obj.setField("DecimalToBeRedeemed__c", temp[5]);
               } else {
                    obj.setField("DecimalStamped__c", "0");
                    obj.setField("DecimalToBeRedeemed__c", "0");
                }
            }

            // Each flag becomes the text "true" or "false" from U.getBoolean's result, whatever
            // form the column holds.
            obj.setField("Opt_in__c", U.getBoolean(cursor.getString(3)) ? "true" : "false");//Opt In
            obj.setField("Favourite__c", U.getBoolean(cursor.getString(4)) ? "true" : "false");//Fav
            obj.setField("Deleted__c", U.getBoolean(cursor.getString(5)) ? "true" : "false");//Del
            obj.setField("AcceptPushMsg__c", U.getBoolean(cursor.getString(6)) ? "true" : "false");//Msg
            obj.setField("Field1__c", cursor.getString(7));
            obj.setField("Field2__c", cursor.getString(8));
            obj.setField("Field3__c", cursor.getString(9));
            // The table's LastMedia column appears as OfferMedia__c, the same key
            // saveParticipatingUsers reads when writing LastMedia back.
            obj.setField("IDX__c", cursor.getString(10));
            obj.setField("OfferMedia__c", cursor.getString(11));
            obj.setField("InitLat__c", cursor.getString(12));
            obj.setField("InitLong__c", cursor.getString(13));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Maps the Users row selected by getUserObj, using that query's positions. The query puts
     * ShareGPS at 11 and Updated at 25, and neither is copied into the object. udid__c comes from
     * this adapter's key, not from the row.
     */
    public SObject getUser(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("Customer__c");
            obj.setId(cursor.getString(0));
            obj.setField("udid__c", android_id);
            obj.setField("FirstName__c", cursor.getString(1));
            obj.setField("LastName__c", cursor.getString(2));
            // Email and Mobile go through U.decrypt only under the same flag check that saveUser
            // uses to pass them through U.encrypt, so the two places must stay in step.
            obj.setField("Email__c", Citibank.isCitibank() ? U.decrypt(cursor.getString(3)) : cursor.getString(3));
            obj.setField("Mobile__c", Citibank.isCitibank() ? U.decrypt(cursor.getString(4)) : cursor.getString(4));
            obj.setField("Gender__c", cursor.getString(5));
            obj.setField("DOB__c", cursor.getString(6));
            obj.setField("PostCode__c", cursor.getString(7));
            obj.setField("Region__c", cursor.getString(8));
            obj.setField("Country__c", cursor.getString(9));
            obj.setField("City__c", cursor.getString(10));
            obj.setField("FavLocation__c", U.getBoolean(cursor.getString(12)) ? "true" : "false");
            obj.setField("Search_radius__c", "" + cursor.getInt(13));
            obj.setField("Enabled__c", U.getBoolean(cursor.getString(14)) ? "true" : "false");
            obj.setField("Name", "" + cursor.getString(15));
            // Password always goes through U.decrypt, matching the unconditional U.encrypt in
            // saveUser.
            obj.setField("Password__c", U.decrypt(cursor.getString(16)));
            obj.setField("State__c", cursor.getString(17));
            obj.setField("WorkPostCode__c", cursor.getString(18));
            obj.setField("Address__c", cursor.getString(19));
            obj.setField("ReceiveComms__c", U.getBoolean(cursor.getString(20)) ? "true" : "false");
            obj.setField("Tag__c", cursor.getString(21));
            obj.setField("BIN__c", cursor.getString(22));
            obj.setField("FacebookLogin__c", cursor.getString(23));
            obj.setField("WorkCity__c", cursor.getString(24));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Maps a survey row in the column order of getOfferSurvey(String, String). NumOptions is
     * returned as the text of the stored value.
     */
    public SObject getOfferSurvey(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("OfferSurvey__c");
            obj.setId(cursor.getString(0));
            obj.setField("NumOptions__c", cursor.getString(1));
            obj.setField("Offer__c", cursor.getString(2));
            obj.setField("Option1__c", cursor.getString(3));
            obj.setField("Option2__c", cursor.getString(4));
            obj.setField("Option3__c", cursor.getString(5));
            obj.setField("Option4__c", cursor.getString(6));
            obj.setField("Option5__c", cursor.getString(7));
            obj.setField("Label__c", cursor.getString(8));
            obj.setField("Language__c", cursor.getString(9));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Both getCustExtra queries put idx first and id second, and this method reads them in that
     * order as IDX__c and then the record id.
     */
    public SObject getCustExtra(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("CustExtra__c");
            obj.setField("IDX__c", cursor.getString(0));
            obj.setId(cursor.getString(1));
            obj.setField("Customer__c", cursor.getString(2));
            obj.setField("Field1__c", cursor.getString(3));
            obj.setField("Field2__c", cursor.getString(4));
            obj.setField("Field3__c", cursor.getString(5));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Maps a usage row in getQRCodesUsage's column order. The local integer id becomes the SObject
     * id, and Time is rendered with U.formatTime. Position 9 is the DecimalValidated column,
     * returned as DecimalStamped__c.
     */
    public SObject getQRCodesUsage(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("QRCodesUsage__c");
            obj.setId("" + cursor.getLong(0));
            obj.setField("Time__c", U.formatTime(cursor.getLong(1)));
            obj.setField("QRCode__c", cursor.getString(2));
            obj.setField("Offer__c", cursor.getString(3));
            obj.setField("ParticipatingUser__c", cursor.getString(4));
            obj.setField("ParticipatingCode__c", cursor.getString(5));
            obj.setField("UsageType__c", cursor.getString(6));
            obj.setField("NumValidated__c", "" + cursor.getInt(7));
            obj.setField("NumRedeemed__c", "" + cursor.getInt(8));
            obj.setField("DecimalStamped__c", cursor.getString(9));
            obj.setField("DecimalRedeemed__c", cursor.getString(10));
            obj.setField("Rating__c", "" + cursor.getInt(11));
            obj.setField("Latitude__c", "" + cursor.getString(12));
            obj.setField("Longitude__c", "" + cursor.getString(13));
            obj.setField("Field1__c", cursor.getString(14));
            obj.setField("Field2__c", cursor.getString(15));
            obj.setField("Field3__c", cursor.getString(16));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Maps a location row (id, updated, long, lati, Offer); getLocation and both findLocation
     * forms project the columns in this order.
     */
    public SObject getLocation(Cursor cursor) {
        SObject obj = null;

        try {
            obj = new SObject();
            obj.setType("Location__c");
            obj.setId("" + cursor.getLong(0));
            obj.setField("update__c", U.formatTime(cursor.getLong(1)));
            obj.setField("long__c", cursor.getString(2));
            obj.setField("lati__c", cursor.getString(3));
            obj.setField("Offer__c", cursor.getString(4));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

	/**
	 * Turns every row of a cursor into SObjects with the mapper chosen by tab, skipping rows whose
	 * mapper returns null, such as expired QR codes or rows that failed to read. A null cursor
	 * gives an empty list. The cursor is closed after the loop, so callers must not reuse it.
	 * OfferTab and WineTab have no case here; they reach the default branch and yield no objects.
	 */
	public ArrayList<SObject> queryObjects(TableType tab, Cursor cursor)
	{
		ArrayList<SObject> objs = new ArrayList<SObject>();

        int rows_num = 0;
		try
		{
			if (null != cursor)
			{
                rows_num = cursor.getCount();
				// The loop walks the rows by count from the first one, so each pass must advance
				// the cursor exactly once, at the end.
				cursor.moveToFirst();

				for (int i = 0;i < rows_num;i++)
				{
                    SObject obj = null;
					switch (tab)
					{
						case QRCodeTab:
						{
							obj = getQRcode(cursor);
							break;
						}
                        case ParticipatingCodeTab:
						{
							obj = getParticipatingCode(cursor);
							break;
						}
						case ParticipatingUserSelfTab:
						{
							obj = getParticipatingUserObj(cursor);
							break;
						}
						case UserTab:
						{
							obj = getUser(cursor);
							break;
						}
						case QRCodesUsageTab:
						{
							obj = getQRCodesUsage(cursor);
							break;
						}
						case LocationTab:
						{
							obj = getLocation(cursor);
							break;
						}
						case OfferSurveyTab:
						{
							obj = getOfferSurvey(cursor);
							break;
						}
                        case CustExtraTab:
						{
							obj = getCustExtra(cursor);
							break;
						}
                        case MessageTab:
                        {
                            obj = getMessage(cursor);
                            break;
                        }
                        case LogTab:
                        {
                            obj = getLog(cursor);
                            break;
                        }
						// Any unmapped table type is reported through Client.error and its row is
						// skipped.
						default:
						{
							Client.error("Invalid type:" + tab);
							break;
						}
					}

					if (null != obj)
						objs.add(obj);

					cursor.moveToNext();
				}
				
				cursor.close();
			}
		}catch (Exception e)
        {
            e.printStackTrace();
        }
		
		return objs;
	}

    /**
     * Builds the offer SELECT used by getOffers and getOffersByType. Each Offer row is left-joined
     * to its OfferLang row for the U.getLang() language. Each translatable column takes the
     * OfferLang value when it is non-null and the base value otherwise, so with no matching
     * language row every column falls back to Offer. The column order here is exactly the index
     * order getOffer reads (0 for id through 31 for Terms), so both must change together.
     */
    private String getOfferSql(String wheres) {
        String sqls = "select " + Offer_table + ".id, " +
                "OfferType, " +
                "OfferIcon, " +
                "Icon, " +
                "IconDown, " +
                "ScanGraphic, " +
                "RedeemGraphic, " +
                "IconWait, " +
                "ColourScheme, " +
                "NumStamps, " +
                "ValidFrom, " +
                "ValidTo, " +
                "Mem_Symbology, " +
                "Region, " +
                "case when l.OfferName is not null then l.OfferName else " + Offer_table + ".Name end as Name, " +
                "case when l.OfferByline is not null then l.OfferByline else " + Offer_table + ".OfferByline end as OfferByline, " +
                "case when l.Details is not null then l.Details else " + Offer_table + ".Details end as Details, " +
                "case when l.DetailsGraphic is not null then l.DetailsGraphic else " + Offer_table + ".DetailsGraphic end as DetailsGraphic, " +
                "case when l.RedeemMessage is not null then l.RedeemMessage else " + Offer_table + ".RedeemMessage end as RedeemMessage, " +
                "case when l.StampMessage is not null then l.StampMessage else " + Offer_table + ".StampMessage end as StampMessage, " +
                "case when l.OfferLine3 is not null then l.OfferLine3 else " + Offer_table + ".OfferLine3 end as OfferLine3, " +
                "case when l.URL is not null then l.URL else " + Offer_table + ".URL end as URL, " +
                "case when l.NoteLabel is not null then l.NoteLabel else " + Offer_table + ".NoteLabel end as NoteLabel, " +
                "case when l.NoteURL is not null then l.NoteURL else " + Offer_table + ".NoteURL end as NoteURL, " +
                "case when l.NoteData is not null then l.NoteData else " + Offer_table + ".NoteData end as NoteData, " +
                "case when l.Note is not null then l.Note else " + Offer_table + ".Note end as Note, " +
                "case when l.Tag is not null then l.Tag else " + Offer_table + ".Tag end as Tag, " +
                "IconFree, " +
                "Field1, " +
                "Field2, " +
                "Field3, " +
                "Terms " +
                " from " + Offer_table +
                " left join " + OfferLang_table + " l" +
                " on " + Offer_table + ".Id = l.Offer" +
                " and l.Language = " + "'" + U.getLang() + "'";

        // wheres is appended without binding; callers put "?" placeholders in it and pass the
        // values to rawQuery. An empty or null wheres selects all offers.
        if (!U.isNull(wheres))
            sqls += " where " + wheres;

        // Name here is the alias produced by the CASE, so results sort by the language-resolved
        // name.
        sqls += " ORDER BY Name";

        return sqls;
    }

	/**
	 * Maps one getOfferSql row and returns null unless ValidFrom <= now <= ValidTo. Columns after
	 * index 11 are read only for offers inside that window. Rejected offers are reported through
	 * Client.dump with their dates.
	 */
	public SObject getOffer(Cursor cursor) {
		SObject obj = null;

		if (database == null)
			return obj;

		try {
		    obj = new SObject();
			obj.setType("Offer__c");
			obj.setId(cursor.getString(0));
			obj.setField("OfferType__c", cursor.getString(1));
			obj.setField("OfferIcon__c", cursor.getString(2));
			obj.setField("Icon__c", cursor.getString(3));
			obj.setField("IconDown__c", cursor.getString(4));
			obj.setField("ScanGraphic__c", cursor.getString(5));
			obj.setField("RedeemGraphic__c", cursor.getString(6));
			obj.setField("IconWait__c", cursor.getString(7));
			obj.setField("ColourScheme__c", cursor.getString(8));
			obj.setField("NumStamps__c", "" + cursor.getLong(9));

			//check date
			Date now = new Date();
			long validFrom = cursor.getLong(10);
			long validTo = cursor.getLong(11);
			// Example: with ValidFrom 1000 and ValidTo 2000, a current time of exactly 2000 still
			// passes because both bounds are inclusive, whereas getParticipatingCore's strict test
			// would reject it.
			if ((validFrom <= now.getTime()) && (validTo >= now.getTime())) {
				obj.setField("ValidFrom__c", U.formatTime(validFrom));
				obj.setField("ValidTo__c", U.formatTime(validTo));
                obj.setField("Mem_Symbology__c", cursor.getString(12));
                obj.setField("Region__c", cursor.getString(13));
                obj.setField("Name", cursor.getString(14));
                obj.setField("OfferByline__c", cursor.getString(15));
                obj.setField("Details__c", cursor.getString(16));
                obj.setField("DetailsGraphic__c", cursor.getString(17));
                obj.setField("RedeemMessage__c", cursor.getString(18));
                obj.setField("StampMessage__c", cursor.getString(19));
                obj.setField("OfferLine3__c", cursor.getString(20));
                obj.setField("URL__c", cursor.getString(21));
                obj.setField("NoteLabel__c", cursor.getString(22));
                obj.setField("NoteURL__c", cursor.getString(23));
                obj.setField("NoteData__c", cursor.getString(24));
                obj.setField("Note__c", cursor.getString(25));
                obj.setField("Tag__c", cursor.getString(26));
                obj.setField("IconFree__c", cursor.getString(27));
                obj.setField("Field1__c", cursor.getString(28));
                obj.setField("Field2__c", cursor.getString(29));
                obj.setField("Field3__c", cursor.getString(30));
                obj.setField("Terms__c", cursor.getString(31));
			}
			else {
				Client.dump("validFrom=" + U.formatDate(validFrom) + " validTo=" + U.formatDate(validTo) +
						" now=" + U.formatDate(now.getTime()));
				obj = null;
			}
		}catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

		return obj;
	}

    /**
     * Returns the currently valid offers, or only the one matching offerId when it is given. The
     * id test also accepts an argument equal to the first 15 characters of the stored id, so a
     * 15-character id finds a row stored under a longer id with that prefix. Returns null on a
     * closed database or a read error; getOffer drops expired offers without notice.
     */
    public ArrayList<SObject> getOffers(String offerId)
    {
        if (database == null)
            return null;

        String wheres = "";
        String[] args = null;
        // A null offerId leaves wheres empty, so getOfferSql adds no WHERE clause and args stays
        // null.
        if (offerId != null) {
            wheres = Offer_table + ".id=?" + " or substr(" + Offer_table + ".id, 1, 15)=?";
            args = new String[] {offerId, offerId};
        }

        String sqls = getOfferSql(wheres);
        // rawQuery runs outside the try, so an error in the SQL is thrown to the caller rather
        // than printed.
        Cursor cursor = database.rawQuery(sqls, args);

        ArrayList<SObject> objs = new ArrayList<SObject>();

        try
        {
            while (cursor.moveToNext())
            {
                SObject o = getOffer(cursor);
                if (null != o)
                    objs.add(o);
            }

            cursor.close();
        }catch (Exception e)
        {
            e.printStackTrace();
            objs = null;
        }

        return objs;
    }

    /**
     * Returns messages newest first. With msgId, that message is returned only if its Status is
     * not 2. Without msgId, allt false also hides Status 2, and allt true returns every row.
     */
    public ArrayList<SObject> getMessages(String msgId, boolean allt) {
        if (database == null)
            return null;

        String where = null;
        String[] args = null;
        if (msgId != null) {
            where = "Status != 2 and id=?";
            args = new String[] {msgId};
        } else if (!allt)
            where = "Status != 2";

        Cursor cursor = database.query(Message_table,
                new String[]{"id",
                        "CreatedDate",
                        "Stamps",
                        "Redeems",
                        "Status",
                        "Customer",
                        "Message",
                        "Offer",
                        "QRCode",
                        "Title"},
                where,
                args,
                null, null,
                "CreatedDate desc");

        ArrayList<SObject> objs = queryObjects(TableType.MessageTab, cursor);
        return objs;
    }

    /**
     * Counts messages whose Status is 0; returns 0 on any error or a closed database.
     */
    public int getMessagesNumber() {
        int num = 0;
        if (database == null)
            return num;

        Cursor cursor = null;

        try {
            cursor = database.query(Message_table,
                    new String[]{"id"},
                    "Status=0",
                    null, null, null, null);

            if (cursor != null) {
                num = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return num;
    }
	
	/**
	 * Returns offers filtered by OfferType and Region, both bound; String.valueOf turns a null
	 * argument into the text "null". Validity and language handling are the same as in getOffers.
	 */
	public ArrayList<SObject> getOffersByType(String type, String region)
	{
		if (database == null)
			return null;

        String wheres = Offer_table + ".OfferType=? and " + Offer_table + ".region=?";
        String sqls = getOfferSql(wheres);
		Cursor cursor = database.rawQuery(sqls, new String[] {String.valueOf(type), String.valueOf(region)});
		
		ArrayList<SObject> objs = new ArrayList<SObject>();
		
		try
		{
			while (cursor.moveToNext()) {
				SObject o = getOffer(cursor);
                if (null != o)
                    objs.add(o);
            }
			
			cursor.close();
		}catch (Exception e)
        {
            e.printStackTrace();
            objs = null;
        }
		
		return objs;
	}

    /**
     * Looks for the survey in the U.getLang() language first and falls back to "EN" when none
     * exists.
     */
    public SObject getOfferSurvey(String offerId) {
        if (database == null)
            return null;

        SObject obj = getOfferSurvey(offerId, U.getLang());
        if (obj == null)
            obj = getOfferSurvey(offerId, "EN");
        return obj;
    }

    /**
     * Returns the first survey row for the offer and language, or null. No ORDER BY is given, so
     * which row comes first when several match is not defined.
     */
    public SObject getOfferSurvey(String offerId, String lang) {
        if (database == null)
            return null;

        String where = "Offer=? and Language=?";
        String[] args = new String[] {offerId, lang};

        Cursor cursor = database.query(OfferSurvey_table,
                new String[]{"id", "NumOptions", "Offer", "Option1", "Option2", "Option3",
                "Option4", "Option5", "Label", "Language"}, where, args, null, null, null);

        ArrayList<SObject> objs = queryObjects(TableType.OfferSurveyTab, cursor);

        if (objs.size() > 0)
            return objs.get(0);

        return null;
    }
	
	/**
	 * Returns the currently valid QR codes, or all of them when qrcodeId is null. As in getOffers,
	 * a 15-character prefix of the stored id also matches.
	 */
	public ArrayList<SObject> getQRCode(String qrcodeId) {
		if (database == null)
			return null;

        String where = null;
        String[] args = null;
        if (qrcodeId != null) {
            where = "id=? or substr(id, 1, 15)=?";
            args = new String[] {qrcodeId, qrcodeId};
        }
		
		Cursor cursor = database.query(QRCode_table,
				new String[]{"id", "Type", "Outlet", "ValidFrom", "ValidTo"}, 
				where,
				args, 
				null, null, null); 
		
		ArrayList<SObject> objs = queryObjects(TableType.QRCodeTab, cursor);
		return objs;
	}

	/**
	 * Writes a QR code with REPLACE, which SQLite handles as delete-then-insert when a uniqueness
	 * constraint conflicts, and resets Deleted to '0'. Every value goes through String.valueOf, so
	 * a missing field is stored as the text "null". The two dates pass through U.getDate first.
	 */
	public void saveQRCode(SObject qrcode) {
		if (database == null)
			return;
		
		try {
			String sqls = "replace INTO " + QRCode_table + " (id, Type, Outlet, ValidFrom, ValidTo, Deleted) VALUES("
					+ "?, ?, ?, ?, ?, '0'"
					+ ")";
			
			database.execSQL(sqls, new Object[] {
					String.valueOf(qrcode.getId()),
					String.valueOf(qrcode.getField("Type__c")),
					String.valueOf(qrcode.getField("Outlet__c")),
					String.valueOf(U.getDate(qrcode.getField("ValidFrom__c"))),
					String.valueOf(U.getDate(qrcode.getField("ValidTo__c")))});
		}catch (Exception e)
        {
            e.printStackTrace();
        }
	}

    /**
     * Same write as the SObject overload, reading the values from the JSON keys "Id", "Type__c"
     * and "Outlet__c" and the two date keys.
     */
    public void saveQRCode(JSONObject qrcode) {
        if (database == null)
            return;

        try {
            String sqls = "replace INTO " + QRCode_table + " (id, Type, Outlet, ValidFrom, ValidTo, Deleted) VALUES("
                    + "?, ?, ?, ?, ?, '0'"
                    + ")";

            database.execSQL(sqls, new Object[] {
                    String.valueOf(U.json(qrcode, "Id")),
                    String.valueOf(U.json(qrcode, "Type__c")),
                    String.valueOf(U.json(qrcode, "Outlet__c")),
                    String.valueOf(U.getDate(U.json(qrcode, "ValidFrom__c"))),
                    String.valueOf(U.getDate(U.json(qrcode, "ValidTo__c")))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores an offer-to-QR-code link from an SObject with REPLACE, writing Deleted as '0' so the
     * mark-and-sweep refresh keeps it.
     */
    public void saveParticipatingCode(SObject code) {
        if (database == null)
            return;

        try {
            String sqls = "replace INTO " + ParticipatingCode_table + " (id, Offer, QRCode, Deleted) VALUES("
                    + "?, ?, ?, '0'"
                    + ")";

            database.execSQL(sqls, new Object[] {
                    String.valueOf(code.getId()),
                    String.valueOf(code.getField("Offer__c")),
                    String.valueOf(code.getField("QRCode__c"))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JSON form of saveParticipatingCode with the same column mapping, reading the id from "Id".
     */
    public void saveParticipatingCode(JSONObject code) {
        if (database == null)
            return;

        try {
            String sqls = "replace INTO " + ParticipatingCode_table + " (id, Offer, QRCode, Deleted) VALUES("
                    + "?, ?, ?, '0'"
                    + ")";

            database.execSQL(sqls, new Object[] {
                    String.valueOf(U.json(code, "Id")),
                    String.valueOf(U.json(code, "Offer__c")),
                    String.valueOf(U.json(code, "QRCode__c"))});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the first link row for this offer and QR code pair, or null when there is
     * none or the query fails.
     */
    public String getParticipatingCodeId(String offerId, String qrcodeId) {
        if (database == null)
            return null;

        String objs = null;
        try {
            String sqls = "SELECT id, Offer, QRCode FROM " + ParticipatingCode_table + " where Offer=? and QRCode=?";
            Cursor cursor = database.rawQuery(sqls, new String[] {offerId, qrcodeId});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    objs = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            objs = null;
        }

        return objs;
    }

	/**
	 * Stores image bytes under id with REPLACE. Compiling and binding happen before the try, so a
	 * null id, null bytes or a compile error is thrown to the caller; only execution errors are
	 * caught.
	 */
	public void saveImage(String id, byte[] image) {
		if (database == null)
			return;

		String sql = "replace into " + Image_table + " (id, img) values (?,?);";
		SQLiteStatement insertStmt = database.compileStatement(sql);

		insertStmt.clearBindings();
		insertStmt.bindString(1, id);
		insertStmt.bindBlob(2, image);

		try {
			insertStmt.execute();
		}catch (Exception e) {
            e.printStackTrace();
        }
		finally {
			if (insertStmt != null)
				insertStmt.close();
		}
	}

	/**
	 * Returns the stored blob for id, or null when it is absent or the read fails.
	 */
	public byte[] queryImage(String id) {
		if (database == null)
			return null;

		byte[] objs = null;
		try {
			String sqls = "SELECT img FROM " + Image_table + " where id=?";
			Cursor cursor = database.rawQuery(sqls, new String[] {id});

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					objs = cursor.getBlob(0);
				}
				cursor.close();
			}
		}catch (Exception e)
        {
            e.printStackTrace();
            objs = null;
        }

		return objs;
	}

	/**
	 * Saves one participation record. The four counts and two decimals are packed in the order
	 * NumToBeRedeemed, NumStamped, NumRedeemedSoFar, Answered, DecimalStamped,
	 * DecimalToBeRedeemed, joined with "|", passed through U.encrypt and stored in Num; the
	 * readers split it back in that order. Without IDX__c the row is keyed by Offer alone. With
	 * IDX__c it is keyed by Offer and IDX together, so one offer can hold several rows that differ
	 * by IDX. The updated flag is stored as 1 or 0.
	 */
	public void saveParticipatingUsers(SObject participatingUser, boolean updated)
	{			
		if (database == null)
			return;

		String sql = null;
		boolean isUpdate = false;

		// For example, counts 5, 2, 1 and 0 give a string that begins "5|2|1|0|" and ends with the
		// two U.getDouble values. Reordering the parts would break getParticipatingUser and
		// getParticipatingUserObj.
		String nums = "" + U.getInt(participatingUser.getField("NumToBeRedeemed__c")) + "|"
				+ U.getInt(participatingUser.getField("NumStamped__c")) + "|"
				+ U.getInt(participatingUser.getField("NumRedeemedSoFar__c")) + "|"
				+ U.getInt(participatingUser.getField("Answered__c"))
                + "|" + U.getDouble(participatingUser.getField("DecimalStamped__c"))
                + "|" + U.getDouble(participatingUser.getField("DecimalToBeRedeemed__c"));

		String encrypters = U.encrypt(nums);
        String idx = participatingUser.getField("IDX__c");
        // Keyed by Offer alone: the UPDATE in this branch rewrites every row for that offer, IDX
        // included.
        if (U.isNull(idx)) {
            if (!isExist(ParticipatingUsers_table, "Offer", participatingUser.getField("Offer__c"))) {
                sql = "insert INTO " + ParticipatingUsers_table + " (Num, " +
                        "Opt_in, " +
                        "Favourite, " +
                        "Deleted, " +
                        "Updated, " +
                        "AcceptPushMsg, " +
                        "id, " +
                        "Field2, " +
                        "Field3, " +
                        "Field1, " +
                        "LastMedia, " +
                        "IDX, " +
                        "Offer, " +
                        "InitLat, " +
                        "InitLong) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            } else {
                isUpdate = true;
                sql = "update " + ParticipatingUsers_table + " set Num=?, " +
                        "Opt_in=?, " +
                        "Favourite=?, " +
                        "Deleted=?, " +
                        "Updated=?, " +
                        "AcceptPushMsg=?, " +
                        "id=?, " +
                        "Field2=?, " +
                        "Field3=?, " +
                        "Field1=?, " +
                        "LastMedia=?, " +
                        "IDX=? " +
                        "where Offer=?";
            }
        } else {
            // Composite key: IDX moves into the WHERE clause, but bindings 12 and 13 still carry
            // IDX and Offer in the same positions as in the other branch.
            if (!isExist2(ParticipatingUsers_table, "Offer", participatingUser.getField("Offer__c"), "IDX", idx)) {
                sql = "insert INTO " + ParticipatingUsers_table + " (Num, " +
                        "Opt_in, " +
                        "Favourite, " +
                        "Deleted, " +
                        "Updated, " +
                        "AcceptPushMsg, " +
                        "id, " +
                        "Field2, " +
                        "Field3, " +
                        "Field1, " +
                        "LastMedia, " +
                        "IDX, " +
                        "Offer, " +
                        "InitLat, " +
                        "InitLong) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            } else {
                isUpdate = true;
                sql = "update " + ParticipatingUsers_table + " set Num=?, " +
                        "Opt_in=?, " +
                        "Favourite=?, " +
                        "Deleted=?, " +
                        "Updated=?, " +
                        "AcceptPushMsg=?, " +
                        "id=?, " +
                        "Field2=?, " +
                        "Field3=?, " +
                        "Field1=?, " +
                        "LastMedia=? " +
                        "where IDX=?" +
                        " and Offer=? ";
            }

        }
	  
	  SQLiteStatement stmt = null;	
		try
		{     	
            // All four statements take the same thirteen values at positions 1 to 13, so one
            // binding sequence fits whichever statement was chosen.
            stmt = database.compileStatement(sql);
            stmt.clearBindings();
			
	    stmt.bindString(1, encrypters);
			
	    stmt.bindLong(2, U.getBoolInt(participatingUser.getField("Opt_in__c"))); // Opt In
	    stmt.bindLong(3, U.getBoolInt(participatingUser.getField("Favourite__c"))); // Fav
	    stmt.bindLong(4, U.getBoolInt(participatingUser.getField("Deleted__c"))); // Del

	    stmt.bindLong(5, updated ? 1:0);
	    stmt.bindLong(6, U.getBoolInt(participatingUser.getField("AcceptPushMsg__c"))); // Msg
	    stmt.bindString(7, participatingUser.getId());
	    stmt.bindString(8, participatingUser.getField("Field2__c"));
	    stmt.bindString(9, participatingUser.getField("Field3__c"));
	    stmt.bindString(10, participatingUser.getField("Field1__c"));
	    stmt.bindString(11, participatingUser.getField("OfferMedia__c"));
			stmt.bindString(12, participatingUser.getField("IDX__c"));
            stmt.bindString(13, participatingUser.getField("Offer__c"));
            // the update statements have no InitLat/InitLong columns
            if (!isUpdate) {
                stmt.bindString(14, participatingUser.getField("InitLat__c"));
                stmt.bindString(15, participatingUser.getField("InitLong__c"));
            }

		    stmt.execute();
		}
		catch (Exception e)
        {
            e.printStackTrace();
        }
	  finally
	  {
	    if (stmt != null)
	      stmt.close();
	  }
	}
	
	/**
	 * Deletes every participation row for the offer, whatever its IDX.
	 */
	public void delParticipatingUsers(String offerId) {
		try {
			deleteByField(ParticipatingUsers_table, "Offer", offerId);
		}catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Maps one row of getParticipatingCore. Positions 0 to 4 are offer display columns from the
	 * join (resolved name, byline, icon, colour scheme, type); positions 5 to 18 are the
	 * participation columns. Num is decoded the same way as in getParticipatingUserObj.
	 */
	public SObject getParticipatingUser(Cursor cursor)
	{
		SObject p = null;
		try
		{
			p = new SObject();
			p.setType("ParticipatingUser__c");
			p.setField("Name", cursor.getString(0));
			p.setField("OfferByline__c", cursor.getString(1));
			p.setField("OfferIcon__c", cursor.getString(2));
			p.setField("ColourScheme__c", cursor.getString(3));
			p.setField("OfferType__c", cursor.getString(4));
			
			p.setId(cursor.getString(5));
			p.setField("Offer__c", cursor.getString(6));
			
			String nums = U.decrypt(cursor.getString(7));
			if (null != nums) {
			  String[] temp = nums.split("\\|");
			  if (temp.length >= 4) {
          p.setField("NumToBeRedeemed__c", temp[0]);
          p.setField("NumStamped__c", temp[1]);
          p.setField("NumRedeemedSoFar__c", temp[2]);
          p.setField("Answered__c", temp[3]);
        }

                if (temp.length >= 6) {
                    p.setField("DecimalStamped__c", temp[4]);
                    p.setField("DecimalToBeRedeemed__c", temp[5]);
                } else {
                    p.setField("DecimalStamped__c", "0");
                    p.setField("DecimalToBeRedeemed__c", "0");
                }
      }

			p.setField("Opt_in__c", U.getBoolean(cursor.getString(8)) ? "true" : "false"); //Opt In
			p.setField("Favourite__c", U.getBoolean(cursor.getString(9)) ? "true" : "false"); //Fav
			p.setField("Deleted__c", U.getBoolean(cursor.getString(10)) ? "true" : "false"); //Del
			p.setField("AcceptPushMsg__c", U.getBoolean(cursor.getString(11)) ? "true" : "false"); //Msg
			p.setField("Field1__c", cursor.getString(12));
			p.setField("Field2__c", cursor.getString(13));
			p.setField("Field3__c", cursor.getString(14));
			p.setField("OfferMedia__c", cursor.getString(15));
			p.setField("IDX__c", cursor.getString(16));
            p.setField("InitLat__c", cursor.getString(17));
            p.setField("InitLong__c", cursor.getString(18));
		}
		catch (Exception e)
        {
            e.printStackTrace();
            p = null;
        }
		
		return p;
	}
	
	/**
	 * Runs the joined participation query behind getParticipatingNew, getParticipatingAll,
	 * getParticipatingFav, getParticipatingNoFav and the getParticipatingUsers forms. _wheres,
	 * which may be null, is ANDed with a strict validity test against the current time, and its
	 * "?" placeholders are filled from args in order. Rows sort case-insensitively by resolved
	 * name, then by Field1.
	 */
	private ArrayList<SObject> getParticipatingCore(String _wheres, String... args) {
		if (database == null)
			return null;

        String wheres = "";
        if (_wheres == null) {
            wheres = "";
        } else {
            wheres = _wheres + " and ";
        }

        Date now = new Date();
        // These bounds are exclusive (ValidFrom < now < ValidTo), unlike getOffer's inclusive
        // ones. Because the WHERE clause tests o columns, participation rows with no matching
        // Offer row drop out despite the LEFT JOIN.
        wheres += "o.ValidFrom<" + now.getTime() + " and o.ValidTo>" + now.getTime();

        // Display name: for 'Member' offers whose name starts with "(Other", the participation
        // row's Field1 is shown; otherwise the OfferLang name for U.getLang() when present, else
        // the base name.
        String sqls = "SELECT CASE WHEN o.OfferType = 'Member' and o.Name like '(Other%' THEN p.Field1 " +
                "WHEN l.OfferName is not null THEN l.OfferName " +
                "ELSE o.Name END AS Names, " +
                "CASE WHEN l.OfferByline is not null then l.OfferByline ELSE " +
                "o.OfferByline END AS OfferByline, o.OfferIcon, o.ColourScheme, o.OfferType, p.id, p.Offer, p.Num, " +
                "p.Opt_in, p.Favourite, p.Deleted, p.AcceptPushMsg, p.Field1, p.Field2, p.Field3, p.LastMedia, p.IDX, p.InitLat, p.InitLong from " +
                ParticipatingUsers_table + " p " +
                "left join " + Offer_table + " o on o.id=p.Offer " +
                "left join " + OfferLang_table + " l on o.Id = l.Offer" +
                " and l.Language='" + U.getLang() + "'" +
                " where " + wheres + " order by UPPER(Names), UPPER(p.Field1) ";
		Cursor cursor = database.rawQuery(sqls, args);
		ArrayList<SObject> ps = new ArrayList<SObject>();
		try
		{
			while (cursor.moveToNext())
			{
				SObject p = getParticipatingUser(cursor);

                ps.add(p);
			}
			cursor.close();
		}catch (Exception e)
        {
            e.printStackTrace();
            ps = null;
        }
		
		return ps;		
	}

    /**
     * Maps an OfferInv row; Featured and the two counts are rewritten as text from U.getInt.
     */
    public SObject getOfferInv(Cursor cursor) {
        SObject p = null;
        try
        {
            p = new SObject();
            p.setType("OfferInv__c");
            p.setId(cursor.getString(0));
            p.setField("Offer__c", cursor.getString(1));
            p.setField("Icon__c", cursor.getString(2));
            p.setField("Line1__c", cursor.getString(3));
            p.setField("Line2__c", cursor.getString(4));
            p.setField("Featured__c", "" + U.getInt(cursor.getString(5)));
            p.setField("NumValStamps__c", "" + U.getInt(cursor.getString(6)));
            p.setField("NumValRedeems__c", "" + U.getInt(cursor.getString(7)));
            p.setField("RedeemImage__c", cursor.getString(8));
            p.setField("Name", cursor.getString(9));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            p = null;
        }

        return p;
    }

    /**
     * Returns offer-inventory rows sorted by UPPER(Line1); wheres is raw SQL with nothing bound.
     * type narrows the result only when wheres is non-empty: 0 keeps rows with NumValStamps above
     * 0, 1 keeps rows with NumValRedeems of 0 or more, and any other value adds nothing.
     */
    public ArrayList<SObject> getOfferInv(String wheres, int type) {
        if (database == null)
            return null;

        String sqls = "SELECT id, " +
                "Offer, " +
                "Icon, " +
                "Line1, " +
                "Line2, " +
                "Featured, " +
                "NumValStamps, " +
                "NumValRedeems, " +
                "RedeemImage, " +
                "Name " +
                "from " + OfferInv_table;
        if (!U.isNull(wheres)) {
            sqls += " where " + wheres;
            if (type == 0) {
                sqls += " and NumValStamps > 0";
            } else if (type == 1) {
                sqls += " and NumValRedeems >= 0";
            }
        }

        sqls += " order by UPPER(Line1)";

        Cursor cursor = database.rawQuery(sqls, null);

        ArrayList<SObject> ps = new ArrayList<SObject>();
        try
        {
            while (cursor.moveToNext())
            {
                SObject p = getOfferInv(cursor);

                ps.add(p);
            }

            cursor.close();
        }catch (Exception e)
        {
            e.printStackTrace();
            ps = null;
        }

        return ps;
    }

	/**
	 * Reads raw participation rows, or all of them when offerId is null or empty, and maps them
	 * with getParticipatingUserObj. Unlike getParticipatingCore, there is no join with Offer and
	 * no validity filter.
	 */
	public ArrayList<SObject> getParticipatingTab(String offerId) {
		if (database == null)
			return null;

		String where = null;
		String[] args = null;
		if (!U.isNull(offerId)) {
			where = "Offer=?";
			args = new String[] {offerId};
		}
		Cursor cursor = database.query(ParticipatingUsers_table,
				new String[]{"id", 
				"Offer", "Num", 
				"Opt_in", "Favourite", "Deleted", 
				"AcceptPushMsg", "Field1", "Field2", 
				"Field3", "IDX", "LastMedia",
					"InitLat", "InitLong"},
				where,
				args, 
				null, null, null); 
		
		ArrayList<SObject> objs = queryObjects(TableType.ParticipatingUserSelfTab, cursor);
		return objs;
	}
	
	/**
	 * Builds a "|"-joined list of Offer ids from participation rows not marked deleted, skipping
	 * null or empty ids. With includeMessage it also appends the Offer of every message whose
	 * Status is not 2. Example: participation offers A and B plus a message for C give "A|B|C";
	 * duplicates are not removed. Returns "" when nothing matches and null on an error or a closed
	 * database.
	 */
	public String getParticipatingUserId(boolean includeMessage) {
		String results = null;
		if (database == null)
			return null;
		
		try
		{
			String sqls = "SELECT Offer FROM " + ParticipatingUsers_table + " where Deleted!=1";
			results = "";
			Cursor cursor = database.rawQuery(sqls, null);
			
			while (cursor.moveToNext())
			{
				String ids = cursor.getString(0);
				
				if (null != ids && !"".equals(ids))
				{
					// The separator goes before every id except the first, so the list has no
					// leading or trailing "|".
					if (!"".equals(results))
						results += "|";
					results += ids;
				}
			}
			
			cursor.close();

            if (includeMessage) {
                sqls= "SELECT Offer FROM " + Message_table + " where Status != 2";
                cursor = database.rawQuery(sqls, null);
			
                while (cursor.moveToNext())
                {
                    String ids = cursor.getString(0);

                    if (null != ids && !"".equals(ids))
                    {
                        if (!"".equals(results))
                            results += "|";
                        results += ids;
                    }
                }
			
                cursor.close();
            }
		}catch (Exception e)
        {
            e.printStackTrace();
            results = null;
        }
		
		return results;		
	}
	
	/**
	 * Participation rows not yet opted in and not deleted, with a currently valid offer.
	 */
	public ArrayList<SObject> getParticipatingNew()
	{
		return getParticipatingCore("p.Opt_in!=1 and p.Deleted!=1");
	}
	
	/**
	 * Opted-in, non-deleted participation rows with a currently valid offer.
	 */
	public ArrayList<SObject> getParticipatingAll()
	{
		return getParticipatingCore("p.Opt_in=1 and p.Deleted!=1");
	}
	
	/**
	 * Opted-in, non-deleted favourites, excluding 'StampInv' offers; memberOnly narrows the result
	 * to 'Member' offers.
	 */
	public ArrayList<SObject> getParticipatingFav(boolean memberOnly)
	{
		String sqls = "p.Opt_in=1 and p.Deleted!=1 and p.Favourite=1 and o.OfferType!='StampInv'";

        if (memberOnly)
            sqls += " and OfferType = 'Member'";

		return getParticipatingCore(sqls);
	}
	
	/**
	 * Same filter as getParticipatingFav, but for rows not marked favourite.
	 */
	public ArrayList<SObject> getParticipatingNoFav(boolean memberOnly)
	{
		String sqls = "p.Opt_in=1 and p.Deleted!=1 and p.Favourite!=1 and o.OfferType!='StampInv'";

        if (memberOnly)
            sqls += " and OfferType = 'Member'";

		return getParticipatingCore(sqls);
	}
	
	/**
	 * Every participation row whose offer is currently valid, deleted or not.
	 */
	public ArrayList<SObject> getParticipatingUsers() {	
		return getParticipatingCore(null);
	}
    /**
     * Non-deleted rows for one offer, and only the given IDX when idx is non-empty. String.valueOf
     * turns a null offerId into the text "null".
     */
    public ArrayList<SObject> getParticipatingUsers(String offerId, String idx) {
        return U.isNull(idx) ? getParticipatingCore("p.Deleted!=1 and p.Offer=?", String.valueOf(offerId)) :
                getParticipatingCore("p.Deleted!=1 and p.Offer=? and p.IDX=?", String.valueOf(offerId), idx);
    }

    /**
     * Same as the previous overload, but deleted rows are included.
     */
    public ArrayList<SObject> getParticipatingUsersAll(String offerId, String idx) {
        return U.isNull(idx) ? getParticipatingCore("p.Offer=?", String.valueOf(offerId)) :
                getParticipatingCore("p.Offer=? and p.IDX=?", String.valueOf(offerId), idx);
    }

	/**
	 * Saves the profile row keyed by this adapter's udid: an INSERT when no row has it, otherwise
	 * an UPDATE. Both statements take the 27 values in the same order, with id at 26 and udid at
	 * 27, the WHERE argument in the UPDATE. Updated is always written as 0. Email and Mobile go
	 * through U.encrypt only under the same flag check that getUser(Cursor) uses to decrypt them.
	 */
	public void saveUser(SObject user) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExist(Users_table, "udid", android_id))
            sqls = "insert INTO " + Users_table + " (" +
                    "FirstName, " +
                    "LastName, " +
                    "Email, " +
                    "Mobile, " +
                    "Gender, " +
                    "DOB, " +
                    "Postcode, " +
                    "Region, " +
                    "Country, " +
                    "City, " +
                    "Updated, " +
                    "ShareGPS, " +
                    "FavLocation, " +
                    "Search_radius, " +
                    "Enabled, " +
                    "Name, " +
                    "Password, " +
                    "State, " +
                    "WorkPostCode, " +
                    "Address, " +
                    "ReceiveComms, " +
                    "Tag, " +
                    "BIN, " +
                    "FacebookLogin, " +
                    "WorkCity, " +
                    "id, " +
                    "udid) VALUES (?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, " +
                    "?, ?, ?, ?, ?)";
        else
            sqls = "update " + Users_table + " set FirstName=?, " +
                    "LastName=?, " +
                    "Email=?, " +
                    "Mobile=?, " +
                    "Gender=?, " +
                    "DOB=?, " +
                    "Postcode=?, " +
                    "Region=?, " +
                    "Country=?, " +
                    "City=?, " +
                    "Updated=?, " +
                    "ShareGPS=?, " +
                    "FavLocation=?, " +
                    "Search_radius=?, " +
                    "Enabled=?, " +
                    "Name=?, " +
                    "Password=?, " +
                    "State=?, " +
                    "WorkPostCode=?, " +
                    "Address=?, " +
                    "ReceiveComms=?, " +
                    "Tag=?, " +
                    "BIN=?, " +
                    "FacebookLogin=?, " +
                    "WorkCity=?, " +
                    "id=? where udid=?";

        SQLiteStatement stmt = null;
        try {
            stmt = database.compileStatement(sqls);
            stmt.clearBindings();

            stmt.bindString(1, user.getField("FirstName__c"));
            stmt.bindString(2, user.getField("LastName__c"));
            stmt.bindString(3, Citibank.isCitibank() ? U.encrypt(user.getField("Email__c")) : user.getField("Email__c"));
            stmt.bindString(4, Citibank.isCitibank() ? U.encrypt(user.getField("Mobile__c")) : user.getField("Mobile__c"));
            stmt.bindString(5, user.getField("Gender__c"));
            stmt.bindString(6, user.getField("DOB__c"));
            stmt.bindString(7, user.getField("PostCode__c"));
            stmt.bindString(8, user.getField("Region__c"));
            stmt.bindString(9, user.getField("Country__c"));
            stmt.bindString(10, user.getField("City__c"));
            stmt.bindLong(11, 0);
            stmt.bindLong(12, U.getBoolInt(user.getField("ShareGPS__c")));
            stmt.bindLong(13, U.getBoolInt(user.getField("FavLocation__c")));
            stmt.bindLong(14, U.getInt(user.getField("Search_radius__c")));
            stmt.bindLong(15, U.getBoolInt(user.getField("Enabled__c")));
            stmt.bindString(16, user.getField("Name"));
            // Password always goes through U.encrypt; getUser(Cursor) applies U.decrypt without
            // any condition.
            stmt.bindString(17, U.encrypt(user.getField("Password__c")));
            stmt.bindString(18, user.getField("State__c"));
            stmt.bindString(19, user.getField("WorkPostCode__c"));
            stmt.bindString(20, user.getField("Address__c"));
            stmt.bindLong(21, U.getBoolInt(user.getField("ReceiveComms__c")));
            stmt.bindString(22, user.getField("Tag__c"));
            stmt.bindString(23, user.getField("BIN__c"));
            stmt.bindString(24, user.getField("FacebookLogin__c"));
            stmt.bindString(25, user.getField("WorkCity__c"));
            stmt.bindString(26, user.getId());
            stmt.bindString(27, android_id);

            stmt.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
	}

    // first idx value not yet used in the given table
    public String findIdx(String table) {
        // With no open database, isExist is false, so "0" is returned at once. Example: with idx
        // values 0, 1 and 3 in use, the result is "2". The loop ends only by returning.
        int i = 0;
        for ( ; ; i++)
            if (!isExist(table, "idx", "" + i))
                return "" + i;
    }

    /**
     * Copies the JSON keys into an SObject with U.get and passes it to the SObject overload; any
     * exception is printed.
     */
    public void saveCustExtra(JSONObject obj) {
        try {
            SObject custExtra = new SObject();
            custExtra.setId(U.get(obj, "Id"));
            custExtra.setField("Customer__c", U.get(obj, "Customer__c"));
            custExtra.setField("Field1__c", U.get(obj, "Field1__c"));
            custExtra.setField("Field2__c", U.get(obj, "Field2__c"));
            custExtra.setField("Field3__c", U.get(obj, "Field3__c"));
            custExtra.setField("IDX__c", U.get(obj, "IDX__c"));

            saveCustExtra(custExtra);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Updates the row with the given IDX__c when one exists; otherwise inserts a new row. Both
	 * statements bind in the same order, with the id fifth and idx last.
	 */
	public void saveCustExtra(SObject custExtra) {
		if (database == null)
			return;

        String sqls = null;
        String idx = custExtra.getField("IDX__c");
        if (!U.isNull(idx) && isExist(CustExtra_table, "idx", idx)) {
            sqls = "update " + CustExtra_table + " set Customer=?, " +
                    "Field1=?, " +
                    "Field2=?, " +
                    "Field3=?, " +
                    "id=? where idx=?";
        } else {
            // Only an empty idx gets the lowest free value from findIdx. It is written back into
            // the caller's SObject, so the caller can read the assigned idx after the call. A
            // non-empty idx not yet stored is inserted under that value.
            if (U.isNull(idx))
                custExtra.setField("IDX__c", findIdx(CustExtra_table));

            sqls = "insert INTO " + CustExtra_table + " (Customer, " +
                    "Field1, " +
                    "Field2, " +
                    "Field3, " +
                    "id, " +
                    "idx) VALUES (?, ?, ?, ?, ?, ?)";
        }

		SQLiteStatement stmt = null;	
		try
		{
			stmt = database.compileStatement(sqls);

            stmt.clearBindings();

            stmt.bindString(1, custExtra.getField("Customer__c"));
            stmt.bindString(2, custExtra.getField("Field1__c"));
            stmt.bindString(3, custExtra.getField("Field2__c"));
            stmt.bindString(4, custExtra.getField("Field3__c"));
            stmt.bindString(5, custExtra.getId());
            stmt.bindString(6, custExtra.getField("IDX__c"));

		    stmt.execute();
		}
		catch (Exception e)
       {
            e.printStackTrace();
       }
		finally
		{	
			if (stmt != null)
				stmt.close();
		} 
	}

    /**
     * Upserts a wine entry keyed by ExRef1 and Language, so the same wine can have one row per
     * language. The UPDATE's WHERE lists Lang before Id, keeping bindings 7 and 8 the same as in
     * the INSERT.
     */
    public void saveWine(JSONObject obj) {
        if (database == null)
            return;

        String sqls = null;
        // "ExRef1" supplies the stored Id and "Language" the stored Lang; the same U.get lookups
        // are bound at 8 and 7.
        if (!isExist2(Wine_table, "Id", U.get(obj, "ExRef1"), "Lang", U.get(obj, "Language"))) {
            sqls = "insert INTO " + Wine_table + " (Name, " +
                    "Descr, " +
                    "ImageURL, " +
                    "CriticsName, " +
                    "CriticsRating, " +
                    "WineRegion, " +
                    "Lang, " +
                    "Id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
            sqls = "update " + Wine_table + " set Name=?, " +
                    "Descr=?, " +
                    "ImageURL=?, " +
                    "CriticsName=?, " +
                    "CriticsRating=?, " +
                    "WineRegion=? " +
                    "where Lang=? and Id=?";
        }

        SQLiteStatement stmt = null;
        try
        {
            stmt = database.compileStatement(sqls);

            stmt.clearBindings();

            stmt.bindString(1, U.get(obj, "Name"));
            stmt.bindString(2, U.get(obj, "Descr"));
            stmt.bindString(3, U.get(obj, "ImageURL"));
            stmt.bindString(4, U.get(obj, "CriticsName"));
            stmt.bindString(5, U.get(obj, "CriticsRating"));
            stmt.bindString(6, U.get(obj, "WineRegion"));
            stmt.bindString(7, U.get(obj, "Language"));
            stmt.bindString(8, U.get(obj, "ExRef1"));

            stmt.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * All CustExtra rows, in no set order.
     */
    public ArrayList<SObject> getCustExtra() {
        if (database == null)
            return null;

        Cursor cursor = database.query(CustExtra_table,
                new String[]{"idx", "id", "Customer", "Field1", "Field2", "Field3"},
                null,
                null,
                null, null, null);

        ArrayList<SObject> objs = queryObjects(TableType.CustExtraTab, cursor);
        return objs;
    }

    /**
     * Returns a wine entry as JSON: the row in the U.getLang() language when one exists, otherwise
     * the first row with that id in any language. Returns null when nothing matches, on an error,
     * or with a closed database.
     */
    public JSONObject getWine(String _id) {
        if (database == null)
            return null;

        JSONObject obj = null;
        try {
            Cursor cursor = null;
            String sqls = "SELECT Name, Descr, ImageURL, CriticsName, CriticsRating, WineRegion, Lang, Id FROM " + Wine_table;
            // The language check runs first, so the narrower query is used only when it will find
            // a row.
            if (isExist2(Wine_table, "Lang", U.getLang(), "id", _id)) {
                sqls += " where Lang=? and id=?";
                cursor = database.rawQuery(sqls, new String[] {U.getLang(), _id});
            } else {
                sqls += " where id=?";
                cursor = database.rawQuery(sqls, new String[] {_id});
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    obj = new JSONObject();
                    obj.put("Name", cursor.getString(0));
                    obj.put("Descr", cursor.getString(1));
                    obj.put("ImageURL", cursor.getString(2));
                    obj.put("CriticsName", cursor.getString(3));
                    obj.put("CriticsRating", cursor.getString(4));
                    obj.put("WineRegion", cursor.getString(5));
                    obj.put("Lang", cursor.getString(6));
                    obj.put("Id", cursor.getString(7));
                }

                cursor.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * The CustExtra row with the given idx, or null.
     */
    public SObject getCustExtra(String idx) {
        SObject custExtra = null;
        if (database == null)
            return custExtra;

        Cursor cursor = database.query(CustExtra_table,
                new String[]{"idx", "id", "Customer", "Field1", "Field2", "Field3"},
                "idx=?",
                new String[] {idx},
                null, null, null);

        ArrayList<SObject> objs = queryObjects(TableType.CustExtraTab, cursor);

        if (objs.size() > 0)
            custExtra = objs.get(0);

        return custExtra;
    }

    /**
     * Loads the profile row whose udid equals this adapter's key. The projection order is what
     * getUser(Cursor) reads by index. Returns null when there is no such row.
     */
    public SObject getUserObj() {
        SObject user = null;
        if (database == null)
            return user;

        Cursor cursor = database.query(Users_table,
                new String[]{"id",
                        "FirstName",
                        "LastName",
                        "Email",
                        "Mobile",
                        "Gender",
                        "DOB",
                        "Postcode",
                        "Region",
                        "Country",
                        "City",
                        "ShareGPS",
                        "FavLocation",
                        "Search_radius",
                        "Enabled",
                        "Name",
                        "Password",
                        "State",
                        "WorkPostCode",
                        "Address",
                        "ReceiveComms",
                        "Tag",
                        "BIN",
                        "FacebookLogin",
                        "WorkCity",
                        "Updated"},
                "udid=?",
                new String[] {android_id},
                null, null, null);

        ArrayList<SObject> objs = queryObjects(TableType.UserTab, cursor);

        if (objs.size() > 0)
            user = objs.get(0);

        return user;
    }

	/**
	 * Returns the stored profile. When none exists, it builds one with defaults (region and
	 * country from Client, enabled, search radius 20000000, favourite location and communications
	 * on) and saves it through saveUser. Apps__c is set on the returned object only; saveUser
	 * writes no such column.
	 */
	public SObject getUser() {
		SObject user = null;
		if (database == null)
			return null;

		user = getUserObj();

		if (user == null)
		{
            user = new SObject();
			user.setType("Customer__c");
            user.setField("udid__c", getAndroidId());
			user.setField("Region__c", Client.gpsRegion());
			user.setField("Country__c", Client.getCountry(Client.gpsRegion()));
			user.setField("Enabled__c", "true");
			user.setField("Search_radius__c", "20000000");
			user.setField("FavLocation__c", "true");
			user.setField("ReceiveComms__c", "true");
      String apps = U.getString("apps");
			user.setField("Apps__c", apps);
			saveUser(user);
		}

		return user;
	}

    /**
     * Upserts the xml text for an app id. Compiling and binding are outside the try, so a null
     * value or an SQL error is thrown to the caller.
     */
    public void saveApp(String id, String vaules) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(App_table, id))
            sqls = "insert into " + App_table + " (xml, id) values (?,?);";
        else
            sqls = "update " + App_table + " set xml=? where id=?";

        SQLiteStatement stmt = database.compileStatement(sqls);
        stmt.clearBindings();
        stmt.bindString(1, vaules);
        stmt.bindString(2, id);

        try {
            stmt.execute();
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Upserts a cached string under id, following the same pattern and throwing behaviour as
     * saveApp.
     */
    public void saveCache(String id, String strs) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(Cache_table, id))
            sqls = "insert into " + Cache_table + " (str, id) values (?, ?);";
        else
            sqls = "update " + Cache_table + " set str=? where id=?";

        SQLiteStatement stmt = database.compileStatement(sqls);
        stmt.clearBindings();
        stmt.bindString(1, strs);
        stmt.bindString(2, id);

        try {
            stmt.execute();
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Returns the xml stored for id, or null when it is absent or the read fails.
     */
    public String getApp(String id) {
        if (database == null)
            return null;

        String objs = null;
        try {
            String sqls = "SELECT xml FROM " + App_table + " where id=?";
            Cursor cursor = database.rawQuery(sqls, new String[] {id});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    objs = cursor.getString(0);
                }
                cursor.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            objs = null;
        }

        return objs;
    }

    /**
     * Returns the cached string for id, or null when it is absent or the read fails.
     */
    public String getCache(String id) {
        if (database == null)
            return null;

        String objs = null;
        try {
            String sqls = "SELECT str FROM " + Cache_table + " where id=?";
            Cursor cursor = database.rawQuery(sqls, new String[] {id});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    objs = cursor.getString(0);
                }
                cursor.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            objs = null;
        }

        return objs;
    }

    /**
     * Adds stamp to the running Num for offerId; a new row starts at stamp. Example: Num 3 and
     * stamp 2 give 5. stamp is placed in the SQL as text; only the id is bound.
     */
    public void addScanCount(String offerId, int stamp) {
        if (database == null)
            return;

        String sqls = null;
        if (!isExistById(ScanCount_table, offerId))
            sqls = "insert INTO " + ScanCount_table + " (id, Num) VALUES(?, " + stamp + ")";
        else
            sqls = "update " + ScanCount_table + " set Num=Num+" + stamp + " where id=?";

        SQLiteStatement stmt = database.compileStatement(sqls);
        stmt.clearBindings();
        stmt.bindString(1, offerId);

        try {
            stmt.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Returns the stored count for offerId, or 0 when it is absent, the read fails, or the
     * database is closed.
     */
    public int getScanCount(String offerId) {
        if (database == null)
            return 0;

        int num = 0;
        try {
            String sqls = "SELECT Num FROM " + ScanCount_table + " where id=?";
            Cursor cursor = database.rawQuery(sqls, new String[] {offerId});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    num = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            num = 0;
        }

        return num;
    }
	
	/**
	 * Appends one usage row with the current time, storing null ids and fields as "". For offer
	 * type "Prepaid2" (case-insensitive), the integer columns get 0 and the decimal columns get
	 * U.formatDouble of the value divided by 100.0; for example, stamp 250 passes 2.5. For any
	 * other type the integers are stored as given and the decimal columns are "".
	 */
	public void saveQRCodesUsage(String offerId, String qrcode, String partid, String partcode, String type,
								 int stamp, int redemm, int rating, String offerType, String field1, String field2, String field3) {
		if (database == null)
			return;

        String sqls = "INSERT INTO " + QRCodesUsage_table + " (Time, " +
                "QRCode, " +
                "Offer, " +
                "ParticipatingUser, " +
                "ParticipatingCode, " +
                "UsageType, " +
                "NumValidated, " +
                "NumRedeemed, " +
                "DecimalValidated, " +
                "DecimalRedeemed, " +
                "Rating, " +
                "Latitude, " +
                "Longitude, " +
							  "Field1, " +
							  "Field2, " +
							  "Field3) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		SQLiteStatement stmt = database.compileStatement(sqls);
		stmt.clearBindings();
		stmt.bindLong(1, (new Date()).getTime());
		stmt.bindString(2, qrcode == null ? "":qrcode);
		stmt.bindString(3, offerId == null ? "":offerId);
		stmt.bindString(4, partid == null ? "":partid);
        stmt.bindString(5, partcode == null ? "":partcode);
		stmt.bindString(6, type);
        if ("Prepaid2".equalsIgnoreCase(offerType)) {
            stmt.bindLong(7, 0);
            stmt.bindLong(8, 0);
            stmt.bindString(9, U.formatDouble(stamp / 100.0));
            stmt.bindString(10, U.formatDouble(redemm / 100.0));
        } else {
            stmt.bindLong(7, stamp);
            stmt.bindLong(8, redemm);
            stmt.bindString(9, "");
            stmt.bindString(10, "");
        }
		stmt.bindLong(11, rating);
      // Latitude and longitude come from GPS.getGps() at the moment of saving, and are "" when it
      // returns null.
      Location loc = GPS.getGps();
      if (loc != null) {
        stmt.bindString(12, "" + loc.getLatitude());
        stmt.bindString(13, "" + loc.getLongitude());
      } else {
        stmt.bindString(12, "");
        stmt.bindString(13, "");
      }
			stmt.bindString(14, field1 == null ? "":field1);
			stmt.bindString(15, field2 == null ? "":field2);
			stmt.bindString(16, field3 == null ? "":field3);
		
		try {
			stmt.execute();
		}catch (Exception e) {
            e.printStackTrace();
        }
		finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns all usage rows in the column order getQRCodesUsage(Cursor) reads.
	 */
	public ArrayList<SObject> getQRCodesUsage() {
		if (database == null)
			return null;

        Cursor cursor = database.query(QRCodesUsage_table,
                new String[]{"id",
                        "Time",
                        "QRCode",
                        "Offer",
                        "ParticipatingUser",
                        "ParticipatingCode",
                        "UsageType",
                        "NumValidated",
                        "NumRedeemed",
                        "DecimalValidated",
                        "DecimalRedeemed",
                        "Rating",
                        "Latitude",
                        "Longitude",
                        "Field1",
                        "Field2",
                        "Field3"},
                null,
                null,
                null, null, null);
		
		ArrayList<SObject> objs = queryObjects(TableType.QRCodesUsageTab, cursor);
		return objs;
	}

	/**
	 * Records a location keyed by its exact long and lati strings. An existing pair gets a new
	 * timestamp, uploaded flag and offer; otherwise a row is inserted. Both statements take
	 * updated, uploaded, offer, long and lati in that order, so one binding sequence fits either.
	 */
	public void saveLocation(String offerId, String longs, String latis, int uploaded) {
		if (database == null)
			return;

		String sqls = null;
		SQLiteStatement stmt = null;

		if (isExist2(Location_table, "long", longs, "lati", latis)) {
			sqls = "UPDATE " + Location_table + " SET updated=?, uploaded=?, offer=? where long=? and lati=?";
			stmt = database.compileStatement(sqls);
		}
		else {
			sqls = "INSERT INTO " + Location_table + " (updated, uploaded, Offer, long, lati) VALUES(?, ?, ?, ?, ?)";
			stmt = database.compileStatement(sqls);
		}

		stmt.clearBindings();

		stmt.bindLong(1, (new Date()).getTime());
		stmt.bindLong(2, uploaded);
		stmt.bindString(3, offerId);
		stmt.bindString(4, longs);
		stmt.bindString(5, latis);

		try {
			stmt.execute();
		}catch (Exception e) {
            e.printStackTrace();
        }
		finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns location rows with uploaded=0, that is, rows updateLocation has not yet flagged.
	 */
	public ArrayList<SObject> getLocation() {
		if (database == null)
			return null;

		Cursor cursor = database.query(Location_table,
				new String[]{"id",
				"updated", 
				"long", 
				"lati", 
				"Offer"},
				"uploaded=0", 
				null, 
				null, null, null); 

		ArrayList<SObject> objs = queryObjects(TableType.LocationTab, cursor);	
		return objs;	
	}

	/**
	 * True when the Location table has any row at all.
	 */
	public boolean isLocationExist() {
		boolean isExist = false;

		if (database == null)
			return isExist;

		try {
			String sqls = "SELECT id from " + Location_table;
			Cursor c = database.rawQuery(sqls, null);
			if (c != null) {
				int rows = c.getCount();
				c.close();
				isExist = (rows > 0);
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

		return isExist;
	}

	/**
	 * Sets uploaded=1 on one row, so getLocation no longer returns it.
	 */
	public void updateLocation(String id) {
		if (database == null)
			return;

		String sqls = "UPDATE " + Location_table + " SET uploaded=1 where id=?";
		SQLiteStatement stmt = database.compileStatement(sqls);
		stmt.clearBindings();
		stmt.bindString(1, id);
		
		try {
			stmt.execute();
		}catch (Exception e) {
            e.printStackTrace();
        }
		finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns the Offer stored for an exact long/lati pair, or null; null inputs return null at
	 * once.
	 */
	public String findLocation(String longs, String latis) {
		String offer = null;

		if ((database == null) || (longs == null) || (latis == null))
			return offer;

		Cursor cursor = database.query(Location_table,
				new String[]{"id",
				"updated",
				"long",
				"lati",
				"Offer"},
				"long=? and lati=?",
				new String[] {longs, latis},
				null, null, null);

		ArrayList<SObject> objs = queryObjects(TableType.LocationTab, cursor);

		if (objs.size() > 0)
			offer = objs.get(0).getField("Offer__c");

		return offer;
	}

	/**
	 * Returns offerId itself when at least one location row references it, and null otherwise,
	 * because the matched row's Offer equals the argument.
	 */
	public String findLocation(String offerId) {
		String offer = null;

		if ((database == null) || (offerId == null))
			return offer;

		Cursor cursor = database.query(Location_table,
				new String[]{"id",
				"updated",
				"long",
				"lati",
				"Offer"},
				"Offer=?",
				new String[] {offerId},
				null, null, null);

		ArrayList<SObject> objs = queryObjects(TableType.LocationTab, cursor);

		if (objs.size() > 0)
			offer = objs.get(0).getField("Offer__c");

		return offer;
	}

    /**
     * Executes an arbitrary statement. compileStatement is outside the try, so bad SQL throws to
     * the caller; open() calls this method inside its own try.
     */
    public void update(String sqls) {
        if (database == null)
            return;

        SQLiteStatement stmt = database.compileStatement(sqls);

        try {
            stmt.execute();
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Appends a log line. A null str throws from bindString before the try is reached.
     */
    public void saveLog(String str) {
		if (database == null)
			return;

		String sqls = "insert INTO " + Log_table + " (str) VALUES(?)";
		SQLiteStatement stmt = database.compileStatement(sqls);
		stmt.clearBindings();
		stmt.bindString(1, str);

		try {
			stmt.execute();
		}catch (Exception e) {
            e.printStackTrace();
        }
		finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns all log rows, mapped by getLog(Cursor).
	 */
	public ArrayList<SObject> getLog() {
        if (database == null)
            return null;

        Cursor cursor = database.query(Log_table,
                new String[]{"id", "str"},
                null,
                null,
                null, null, null);

        ArrayList<SObject> objs = queryObjects(TableType.LogTab, cursor);
        return objs;
	}

	/**
	 * Selects the row mapper in queryObjects; OfferTab and WineTab have no case there.
	 */
	public enum TableType
	{
        OfferTab,
		QRCodeTab,
        ParticipatingCodeTab,
		ParticipatingUserSelfTab,
		UserTab,
		QRCodesUsageTab,
		LocationTab,
		OfferSurveyTab,
		CustExtraTab,
		MessageTab,
        WineTab,
        LogTab
	}
}
