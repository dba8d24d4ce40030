/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper. The
 * helper calls onCreate when no database file exists, and onUpgrade when the stored schema version
 * is below DATABASE_VERSION. Both paths share the same CREATE strings, so a fresh install and an
 * upgraded install reach the same columns. onCreate runs every CREATE string. onUpgrade runs only
 * the blocks whose version test matches oldVersion, top to bottom, adding whatever tables and
 * columns the older schema lacks. Two tables exist only when Bauer.isBauer() is true.
 */
package au.com.cytelix.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.com.cytelix.common.bauer.Bauer;

public class CytelixDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Written into the App table under the id 'APP_BUILD_NO'; only onCreate writes it, so an
	 * upgraded database keeps whatever value it already had.
	 */
	public static final int APP_BUILD_NO = 20120704;

	// This number is all that's needed to trigger the database update
	public static final int DATABASE_VERSION = 34;
	/**
	 * File name the helper opens or creates in the app's database directory.
	 */
	private static final String DATABASE_NAME = "cytelix";

	/**
	 * udid, not id, is the primary key here. Each column list must equal the final state after all
	 * onUpgrade blocks, so a new column goes both here and in an ALTER block.
	 */
	private static final String Users_table =

	"CREATE TABLE IF NOT EXISTS Users (id TEXT, udid TEXT PRIMARY KEY, FirstName TEXT,LastName TEXT,Email TEXT,Mobile TEXT,Gender TEXT, DOB TEXT, Postcode TEXT, Region TEXT, Country TEXT, City TEXT, Updated INTEGER,ShareGPS INTEGER,FavLocation INTEGER,Search_radius INTEGER, Enabled INTEGER, Name TEXT, Password TEXT, State TEXT, WorkPostCode TEXT, Address TEXT, ReceiveComms INTEGER, Tag TEXT, BIN TEXT, FacebookLogin TEXT, WorkCity TEXT)";

	private static final String ParticipatingUsers_table =

	"CREATE TABLE IF NOT EXISTS ParticipatingUsers (id TEXT, Offer TEXT, Num TEXT, Opt_in INTEGER, Favourite INTEGER, Deleted INTEGER, Updated INTEGER, Field1 TEXT, Field2 TEXT, Field3 TEXT, IDX TEXT, AcceptPushMsg INTEGER, LastMedia TEXT, InitLat TEXT, InitLong TEXT)";

	private static final String ParticipatingCode_table =

	"CREATE TABLE IF NOT EXISTS ParticipatingCode (id TEXT PRIMARY KEY, Offer TEXT, QRCode TEXT, Deleted INTEGER)";

	private static final String Offer_table =

	"CREATE TABLE IF NOT EXISTS Offer (id TEXT PRIMARY KEY, OfferType TEXT, OfferIcon TEXT, OfferByline TEXT, Name TEXT collate nocase, Icon TEXT, IconDown TEXT, Details TEXT, DetailsGraphic TEXT, ScanGraphic TEXT, IconWait TEXT, RedeemMessage TEXT, StampMessage TEXT, ColourScheme TEXT, OfferLine3 TEXT, NumStamps INTEGER, ValidFrom INTEGER, ValidTo INTEGER, Deleted INTEGER, Mem_Symbology TEXT, Region TEXT, RedeemGraphic TEXT, URL TEXT, NoteLabel TEXT, NoteURL TEXT, NoteData TEXT, Note TEXT, Tag TEXT, IconFree TEXT, Field1 TEXT, Field2 TEXT, Field3 TEXT, Terms TEXT)";

	/**
	 * Uses the same nocase collation as the Name column, so case-insensitive ordering or lookup on
	 * Name can use this index.
	 */
	private static final String Offer_index = "CREATE INDEX IF NOT EXISTS OfferName ON Offer (Name collate nocase ASC)";

	private static final String OfferLang_table =

	"CREATE TABLE IF NOT EXISTS OfferLang (ID TEXT PRIMARY KEY, Deleted INTEGER, Offer TEXT, DetailsGraphic TEXT, Language TEXT, NoteData TEXT, NoteLabel TEXT, NoteURL TEXT, OfferByline TEXT, OfferLine3 TEXT, OfferName TEXT, RedeemMessage TEXT, StampMessage TEXT, URL TEXT, Details TEXT, Note TEXT, Tag TEXT)";

	private static final String QRCode_table =

	"CREATE TABLE IF NOT EXISTS QRCode (id TEXT PRIMARY KEY, Type TEXT, Outlet TEXT, ValidFrom INTEGER, ValidTo INTEGER, Deleted INTEGER)";

	private static final String ScanCount_table =

	"CREATE TABLE IF NOT EXISTS ScanCount (id TEXT PRIMARY KEY, Num INTEGER)";

	/**
	 * INTEGER PRIMARY KEY makes id an alias of the rowid, so an insert that leaves id out gets the
	 * next number.
	 */
	private static final String QRCodesUsage_table =

	"CREATE TABLE IF NOT EXISTS QRCodesUsage (id INTEGER PRIMARY KEY, Time INTEGER, QRCode TEXT, Offer TEXT, ParticipatingUser TEXT, ParticipatingCode TEXT, UsageType TEXT, NumValidated INTEGER, NumRedeemed INTEGER, DecimalValidated TEXT, DecimalRedeemed TEXT, Rating INTEGER,Latitude TEXT, Longitude TEXT, Field1 TEXT, Field2 TEXT, Field3 TEXT)";

	/**
	 * Has no key, so the same Offer value can be stored more than once.
	 */
	private static final String WaitingOffers_table =

	"CREATE TABLE IF NOT EXISTS WaitingOffers (Offer TEXT)";

	private static final String App_table =

	"CREATE TABLE IF NOT EXISTS App (id TEXT PRIMARY KEY, xml TEXT)";

	private static final String Image_table =

	"CREATE TABLE IF NOT EXISTS ImagesTable (id TEXT PRIMARY KEY, img BLOB)";

	private static final String Location_table =

	"CREATE TABLE IF NOT EXISTS LocationTable (id INTEGER PRIMARY KEY, updated INTEGER, uploaded INTEGER, long TEXT, lati TEXT, Offer TEXT)";

	private static final String OfferSurvey_table =

	"CREATE TABLE IF NOT EXISTS OfferSurvey (id TEXT PRIMARY KEY, NumOptions INTEGER, Offer TEXT, Label TEXT, Language TEXT, Option1 TEXT, Option2 TEXT, Option3 TEXT, Option4 TEXT, Option5 TEXT, Deleted INTEGER)";

	private static final String CustExtra_table =

	"CREATE TABLE IF NOT EXISTS CustExtra (idx TEXT PRIMARY KEY, id TEXT, Customer TEXT, Field1 TEXT, Field2 TEXT, Field3 TEXT) ";

	private static final String Message_table2 =

	"CREATE TABLE IF NOT EXISTS Messages2 (id TEXT, CreatedDate INTEGER, Stamps DOUBLE, Redeems DOUBLE, Status INTEGER, Customer TEXT, Message TEXT, Offer TEXT, Title TEXT, QRCode TEXT)";

	/**
	 * Has no key, so several rows may share an id.
	 */
	private static final String Cache_table = "CREATE TABLE IF NOT EXISTS Cache (id TEXT, str TEXT)";

	private static final String Wine_table =

	"CREATE TABLE IF NOT EXISTS Wine (Id TEXT, Deleted INTEGER, Lang TEXT, Name TEXT, Descr TEXT, ImageURL TEXT, CriticsName TEXT, CriticsRating TEXT, WineRegion TEXT)";

	/**
	 * AUTOINCREMENT means ids of deleted rows are never handed out again.
	 */
	private static final String Log_table = "CREATE TABLE IF NOT EXISTS Log (id INTEGER PRIMARY KEY AUTOINCREMENT, str TEXT)";

	private static final String OfferInv_table =

	"CREATE TABLE IF NOT EXISTS OfferInv (id TEXT PRIMARY KEY, Name TEXT, Offer TEXT, Icon TEXT, Line1 TEXT, Line2 TEXT, Featured INTEGER, NumValStamps INTEGER, NumValRedeems INTEGER, RedeemImage TEXT, Deleted INTEGER)";

	/**
	 * The single column is the key, so a plain INSERT of an OfferInv already present fails.
	 */
	private static final String OfferInvFav_table = "CREATE TABLE IF NOT EXISTS OfferInvFav (OfferInv TEXT PRIMARY KEY)";

	public CytelixDatabaseHelper(Context context) {
		// The helper compares this version with the one stored in the file to choose between
		// onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(this.getClass().getName(), "SQLiteDatabase onCreate ");
		db.execSQL(Users_table);
		db.execSQL(ParticipatingUsers_table);
		db.execSQL(ParticipatingCode_table);

		db.execSQL(Offer_table);
		// Must follow Offer_table, because the index needs the table to exist.
		db.execSQL(Offer_index);

		db.execSQL(OfferLang_table);

		db.execSQL(QRCode_table);
		db.execSQL(ScanCount_table);
		db.execSQL(QRCodesUsage_table);
		db.execSQL(WaitingOffers_table);
		db.execSQL(App_table);

		db.execSQL(Image_table);
		db.execSQL(Location_table);
		db.execSQL(OfferSurvey_table);

		db.execSQL(CustExtra_table);

		db.execSQL(Message_table2);

		db.execSQL(Cache_table);

		db.execSQL(Wine_table);

		db.execSQL(Log_table);

		// Only builds where this flag is true get these two tables; other builds have neither.
		if (Bauer.isBauer()) {
			db.execSQL(OfferInv_table);
			db.execSQL(OfferInvFav_table);
		}

		// App.id is a primary key, so removing any existing row first keeps the INSERT from
		// failing on a duplicate id. The number is concatenated inside quotes and is stored as
		// text.
		db.execSQL("DELETE FROM App where id='APP_BUILD_NO'");
		db.execSQL("INSERT INTO App (id, xml) VALUES('APP_BUILD_NO', '"
				+ APP_BUILD_NO + "')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(this.getClass().getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion);

		// Each block applies to every older version, so upgrades run in sequence

		if (oldVersion == 1) {
			// Only version 1 lacks these three columns; every later version already has them.
			db.execSQL("ALTER TABLE Users ADD ShareGPS INTEGER");
			db.execSQL("ALTER TABLE Users ADD FavLocation INTEGER");
			db.execSQL("ALTER TABLE Users ADD Search_radius INTEGER");
		}

		// Creates OfferSurvey with its current full column list, Label and Language included.
		if (oldVersion <= 2) {
			db.execSQL(OfferSurvey_table);
			db.execSQL("ALTER TABLE QRCodesUsage ADD Rating INTEGER");
			db.execSQL("ALTER TABLE QRCodesUsage ADD Latitude TEXT");
			db.execSQL("ALTER TABLE QRCodesUsage ADD Longitude TEXT");
		}

		if (oldVersion <= 3) {
			db.execSQL("ALTER TABLE ParticipatingUsers ADD Field1 TEXT");
			db.execSQL("ALTER TABLE ParticipatingUsers ADD Field2 TEXT");
			db.execSQL("ALTER TABLE ParticipatingUsers ADD Field3 TEXT");
		}

		if (oldVersion <= 4) {
			db.execSQL("ALTER TABLE ParticipatingUsers ADD IDX TEXT");
			db.execSQL("ALTER TABLE Offer ADD Mem_Symbology TEXT");
		}

		if (oldVersion <= 5) {
			db.execSQL("ALTER TABLE Offer ADD Region TEXT");
		}

		if (oldVersion <= 6) {
			db.execSQL("ALTER TABLE Users ADD Enabled INTEGER");
			// Rows that existed before the column are null in Enabled, so every existing user is
			// set to 1.
			db.execSQL("UPDATE Users set Enabled=1");
		}

		if (oldVersion <= 7) {
			db.execSQL("ALTER TABLE Users ADD Name TEXT");
		}

		if (oldVersion <= 8) {
			db.execSQL("ALTER TABLE ParticipatingUsers ADD LastMedia TEXT");
		}

		if (oldVersion <= 9) {
			db.execSQL("ALTER TABLE Offer ADD RedeemGraphic TEXT");
		}

		if (oldVersion <= 10) {
			db.execSQL("ALTER TABLE QRCodesUsage ADD DecimalValidated TEXT");
			db.execSQL("ALTER TABLE QRCodesUsage ADD DecimalRedeemed TEXT");
		}

		// No block tests version 11, so a database at 11 or 12 starts its run here.
		if (oldVersion <= 12) {
			db.execSQL("ALTER TABLE Users ADD Password TEXT");
		}

		if (oldVersion <= 13) {
			db.execSQL(CustExtra_table);
			db.execSQL("ALTER TABLE Users ADD State TEXT");
			db.execSQL("ALTER TABLE Users ADD WorkPostCode TEXT");
			db.execSQL("ALTER TABLE Users ADD Address TEXT");
		}

		if (oldVersion <= 15) {
			db.execSQL(Message_table2);
		}

		if (oldVersion <= 16) {
			db.execSQL("ALTER TABLE Users ADD ReceiveComms INTEGER");
		}

		if (oldVersion <= 17) {
			db.execSQL("ALTER TABLE Users ADD Tag TEXT");
		}

		// Messages2 is built with Redeems at the <=15 block, so the ALTER runs only for versions
		// 16 to 18, whose table predates the column. For example, 17 adds Redeems, while 10
		// creates the table with Redeems already present, and adding it again would fail on a
		// duplicate column.
		if (oldVersion <= 18 && oldVersion > 15) {
			db.execSQL("ALTER TABLE Messages2 ADD Redeems DOUBLE");
		}

		if (oldVersion <= 19) {
			db.execSQL("ALTER TABLE ParticipatingUsers ADD InitLat TEXT");
			db.execSQL("ALTER TABLE ParticipatingUsers ADD InitLong TEXT");
		}

		// Same guard as the Redeems block: versions up to 15 got QRCode when Messages2 was
		// created.
		if (oldVersion <= 20 && oldVersion > 15) {
			db.execSQL("ALTER TABLE Messages2 ADD QRCode TEXT");
		}

		if (oldVersion <= 23) {
			db.execSQL("ALTER TABLE Offer ADD URL TEXT");
			db.execSQL("ALTER TABLE Offer ADD NoteLabel TEXT");
			db.execSQL("ALTER TABLE Offer ADD NoteURL TEXT");
			db.execSQL("ALTER TABLE Offer ADD NoteData TEXT");
			db.execSQL("ALTER TABLE Offer ADD Note TEXT");
			db.execSQL("ALTER TABLE Offer ADD Tag TEXT");
			// A database at version 2 or lower created OfferSurvey with Label and Language in the
			// <=2 block, so adding them again would fail on a duplicate column.
			if (oldVersion > 2) {
				db.execSQL("ALTER TABLE OfferSurvey ADD Label TEXT");
				db.execSQL("ALTER TABLE OfferSurvey ADD Language TEXT");
			}
			db.execSQL("ALTER TABLE Users ADD BIN TEXT");
			// OfferLang is new at this step, so its full definition is created here and needs no
			// ALTER.
			db.execSQL(OfferLang_table);
		}

		if (oldVersion <= 24) {
			db.execSQL("ALTER TABLE QRCodesUsage ADD Field1 TEXT");
			db.execSQL("ALTER TABLE QRCodesUsage ADD Field2 TEXT");
			db.execSQL("ALTER TABLE QRCodesUsage ADD Field3 TEXT");
		}

		if (oldVersion <= 25) {
			db.execSQL(Cache_table);
		}

		if (oldVersion <= 26) {
			db.execSQL("ALTER TABLE Offer ADD IconFree TEXT");

			// Same flag test as in onCreate, so an upgraded database gets the OfferInv tables only
			// when onCreate would also have made them.
			if (Bauer.isBauer()) {
				db.execSQL(OfferInv_table);
				db.execSQL(OfferInvFav_table);
			}
		}

		// Only version 27 needs the Name column; versions up to 26 got OfferInv with Name in the
		// block above.
		if (oldVersion <= 27 && oldVersion > 26) {
			if (Bauer.isBauer()) {
				db.execSQL("ALTER TABLE OfferInv ADD Name TEXT");
			}
		}

		if (oldVersion <= 28) {
			db.execSQL("ALTER TABLE Offer ADD Field1 TEXT");
			db.execSQL("ALTER TABLE Offer ADD Field2 TEXT");
			db.execSQL("ALTER TABLE Offer ADD Field3 TEXT");
			db.execSQL(Wine_table);
		}

		if (oldVersion <= 29) {
			db.execSQL("ALTER TABLE Users ADD FacebookLogin TEXT");
		}

		if (oldVersion <= 30) {
			db.execSQL("ALTER TABLE Users ADD WorkCity TEXT");
		}

		if (oldVersion <= 31) {
			db.execSQL("ALTER TABLE Offer ADD Terms TEXT");
		}

		// Wine is created with WineRegion in the <=28 block, so only versions 29 to 32 add it. For
		// example, an upgrade from 30 runs WorkCity, Terms, WineRegion and then Log, in that
		// order.
		if (oldVersion <= 32 && oldVersion > 28) {
			db.execSQL("ALTER TABLE Wine ADD WineRegion TEXT");
		}

		// Log_table uses IF NOT EXISTS, so running it again on a database that already has Log
		// does no harm.
		if (oldVersion <= 33) {
			db.execSQL(Log_table);
		}

		// Remember kidiies, to add new fields, you need to do 2 things:
		// - add the field to the create string
		// - add an alter table code block

		// and another escaped tip: increase above DATABASE_VERSION
	}
}
