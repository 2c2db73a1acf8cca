/*
 * Keeps a private on-device SQLite database with six tables: Mundu user, Last.fm and Twitter
 * credentials, the now-playing station, settings and license data. The constructor opens or
 * creates the database, creates any missing table and writes the settings row "no" and "128" when
 * that row is absent or blank. Each set method first empties its table and then inserts one row,
 * so a successful write replaces whatever was stored. Each get method returns the first row's
 * columns as strings in column order, or an empty vector when the table has no rows. Callers reach
 * the shared instance through getInstance, and close releases the database and clears that
 * instance so the next getInstance reopens it.
 */
package com.sylaza.dbstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

public class DBHelper {
	
	private static final String DATABASE_NAME = "SylaZaDB";
	private static final String USERINFO_TABLE = "userinfo";
	private static final String TWITINFO_TABLE = "twitinfo";
	private static final String LASTFM_TABLE = "lastfminfo";
	private static final String NOWPLAYINGINFO_TABLE = "nowplaying";
	private static final String SETTINGS_TABLE = "settings"; 
	private static final String LICENSE_TABLE = "licenseinfo";
	
	/**
	 * Every CREATE statement uses IF NOT EXISTS, so running all of them on each construction
	 * leaves existing tables and rows untouched. The three credential tables share the same
	 * two-column layout.
	 */
	private static final String DB_MUNDU_CREATE =
			"CREATE TABLE IF NOT EXISTS userinfo (userid varchar(64) not null, password varchar(64));";
	
	private static final String DB_NOWPLAYING_CREATE =
			"CREATE TABLE IF NOT EXISTS nowplaying (stationname varchar(1024) not null," +
					"stationurl varchar(1024) not null," +
					"bitrate varchar(256)," +
					"favrating varchar(256)," +
					"stationid varchar(256)," +
					" featured varchar(1));";
	
	private static final String DB_LASTFM_CREATE =
			"CREATE TABLE IF NOT EXISTS lastfminfo (userid varchar(64) not null, password varchar(64));";
	
	private static final String DB_TWIT_CREATE =
			"CREATE TABLE IF NOT EXISTS twitinfo (userid varchar(64) not null, password varchar(64));";
	/**
	 * The column defaults apply only to columns left out of an insert; setSettingsInfo always
	 * supplies both values, which is why the constructor writes "no" and "128" explicitly.
	 */
	private static final String DB_SETTINGS_CREATE =
			"CREATE TABLE IF NOT EXISTS settings (blockcellular  varchar(64) DEFAULT ('no'), bitratelimit  varchar(64) DEFAULT ('128'));";
	
	/**
	 * The column order here, the 14 placeholders in setLicenseInfo and the vector indexes in
	 * getLicenseInfo all follow the same sequence, so a change to one must be made in all three.
	 */
	private static String DB_LICENSE_CREATE =
			"CREATE TABLE IF NOT EXISTS licenseinfo (licenseid varchar(24),licensestatus varchar(1),licensetext varchar(256),licensedistributionkey varchar(24),licensedistributionkeytrial varchar(24),licensetype varchar(1),licenselanguageid varchar(24),activationdate varchar(12),activationdatetrial varchar(12),revalidatedate varchar(12),revalidatedatetrial varchar(12),expirydate varchar(12),expirydatetrial varchar(12),licensenucd varchar(24));";


	/**
	 * Stays null until the constructor opens the database and is set back to null by close; the
	 * other methods use it without a null check, so they must not run after close.
	 */
	private SQLiteDatabase db = null;
	
	/**
	 * Cached by getInstance and cleared by close; it is a separate reference from the one
	 * DbStoreWrapper keeps.
	 */
	public static DBHelper sylaZaDBHelper;
	
	/**
	 * The first call builds the helper with the given context; later calls ignore ctx and return
	 * the cached helper until close clears it.
	 */
	public static DBHelper getInstance(Context ctx)
	{
		if (sylaZaDBHelper == null)
		{
			sylaZaDBHelper = new DBHelper(ctx);
		}
		return sylaZaDBHelper;
	}

	
	public DBHelper(Context ctx) {		
		try {
			
			// Any exception from opening, creating tables or seeding settings is caught at the end
			// of the constructor and only logged, so the object still exists, possibly with db
			// null or with some tables missing.
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			db.execSQL(DB_MUNDU_CREATE);
			db.execSQL(DB_NOWPLAYING_CREATE);
			db.execSQL(DB_LASTFM_CREATE);
			db.execSQL(DB_TWIT_CREATE);
			db.execSQL(DB_SETTINGS_CREATE);
			db.execSQL(DB_LICENSE_CREATE);
			
			// Reads the current settings so that seeding happens only when the row is missing or
			// blank.
			Vector<String>settingsInfo = getSettingsInfo();
			
			// an empty settings table makes get() throw, which also falls back to the defaults
			if(null != settingsInfo){
				try{
					// Reseeds only when both values are empty: ["", ""] becomes ("no", "128"), but
					// ["yes", ""] is kept as it is.
					if(("".equals(settingsInfo.get(0))) && ("".equals(settingsInfo.get(1)))){
						setSettingsInfo("no", "128");
					}
				}catch(Exception e){
					setSettingsInfo("no", "128");
				}
			}else{
				setSettingsInfo("no", "128");
			}
			
		} catch(Exception e) {
			Log.e("DBHelper-DBHelper()", "database error", e);
		}		
	}
	
	/**
	 * Empties the table first, so the REPLACE leaves this pair as the only row; the values are
	 * bound as arguments rather than written into the SQL text.
	 */
	public void setMunduUserInfo(String pUsername, String pPassword)
	{
		try{
			deleteMunduUserInfo();
			db.execSQL("REPLACE INTO " + USERINFO_TABLE + " (userid, password) VALUES " +
					"(?, ?);", new Object[] {pUsername, pPassword});
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}		
	}
	
	public void setTwitterInfo(String pUsername, String pPassword)
	{
		try{
			deleteTwitterInfo();
			db.execSQL("REPLACE INTO " + TWITINFO_TABLE +" (userid, password) VALUES " +
					"(?, ?);", new Object[] {pUsername, pPassword});
			
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}		
	}
	
	public void setLastFmInfo(String pUsername, String pPassword)
	{
		try{
			deleteLastFmInfo();
			db.execSQL("REPLACE INTO "+LASTFM_TABLE+" (userid, password) VALUES " +
					"(?, ?);", new Object[] {pUsername, pPassword});
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}		
	}
	
	/**
	 * Follows the same delete-then-insert pattern with six bound values; stationname and
	 * stationurl are NOT NULL, so null for either makes the insert fail and only a log entry
	 * remains.
	 */
	public void setNowPlayingInfo(String pStationName, String pUrl, String pBitrate, String pRating, String pStationId, String pFeaturedOrNot)
	{
		try{
			deleteNowPlayingInfo();
			db.execSQL("REPLACE INTO "+NOWPLAYINGINFO_TABLE+" (stationname, stationurl, bitrate, favrating, stationid, featured) VALUES " +
					"(?, ?, ?, ?, ?, ?);", new Object[] {pStationName, pUrl, pBitrate, pRating, pStationId, pFeaturedOrNot});
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}		
	}
	
	public void setSettingsInfo(String pBlock_Cellular, String pBitratelimit)
	{
		try{
			// The two values are written into the SQL text between single quotes instead of being
			// bound, so a quote character inside a value changes the statement. The wrapper passes
			// only "yes"/"no" and decimal digits here.
			deleteSettingsInfo();
			db.execSQL("REPLACE INTO "+SETTINGS_TABLE+" (blockcellular, bitratelimit) VALUES " +
					"('"+pBlock_Cellular+"', '"+pBitratelimit+"');");
			
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}		
	}
	
	/**
	 * The UPDATE has no WHERE clause, so it changes every row. On an empty table it changes
	 * nothing, which is why the constructor makes sure a settings row exists.
	 */
	public void setpBlock_Cellular(String pBlock_Cellular)
	{
		try{
			db.execSQL("UPDATE "+SETTINGS_TABLE+" SET blockcellular = '"+pBlock_Cellular+"';");			
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}
	}
	
	public void setBitrateLimit(String pBitratelimit)
	{
		try{
			db.execSQL("UPDATE "+SETTINGS_TABLE+" SET bitratelimit = '"+pBitratelimit+"';");			
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}
	}
	
	/**
	 * The 14 values are bound positionally, so their order must match the column list in the
	 * statement.
	 */
	public void setLicenseInfo(String plicenseid, String plicensestatus, String plicensetext, String plicensedistributionkey, String plicensedistributionkeytrial,
			String plicensetype, String plicenselanguageid, String pactivationdate, String pactivationdatetrial, String prevalidatedate, String prevalidatedatetrial, String pexpirydate, String pexpirydatetrial, String plicensenucd) 
	{
		try{
			deleteLicenseInfo();
			db.execSQL("REPLACE INTO "+LICENSE_TABLE+" (licenseid, licensestatus, licensetext, licensedistributionkey, licensedistributionkeytrial," +
					" licensetype, licenselanguageid, activationdate, activationdatetrial, revalidatedate, revalidatedatetrial, expirydate, expirydatetrial," +
					"licensenucd  ) VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
					new Object[] {plicenseid, plicensestatus, plicensetext, plicensedistributionkey, plicensedistributionkeytrial,
							plicensetype, plicenselanguageid, pactivationdate, pactivationdatetrial, prevalidatedate,
							prevalidatedatetrial, pexpirydate, pexpirydatetrial, plicensenucd});
		}catch(Exception e){
			Log.e("DBHelper-DBHelper()", "error while inserting element", e);
		}

		
	}
	
	/**
	 * The distinct query merges identical rows, and only the first row is read, e.g. ["user",
	 * "secret"]. An empty table yields an empty vector, and a NULL password comes back as a null
	 * element. Unlike the setters, an exception from the query reaches the caller.
	 */
	public Vector<String> getMunduUserInfo() 
	{				
		Cursor c = db.query(true, USERINFO_TABLE, new String[] {"userid", "password"}, 
										null, null, null, null, null, null);
		 Vector <String>userInfo = new Vector<String>();		
		 if (c.getCount() > 0)
		 {
			 c.moveToFirst();
			 String t_username = c.getString(0);
			 String t_password = c.getString(1);
			 userInfo.add(t_username);
			 userInfo.add(t_password);
			 
		 }
		 // Deactivating and closing the cursor releases it before returning; the vector holds
		 // plain strings, so it stays valid afterwards.
		 c.deactivate();
		 c.close();		 
		 return userInfo;		 	
	}
	
	/**
	 * Same query and two-element layout as getMunduUserInfo, read from the Twitter table.
	 */
	public Vector<String> getTwitterInfo() 
	{
		Cursor c = db.query(true, TWITINFO_TABLE, new String[] {"userid", "password"}, 
										null, null, null, null, null, null);		 
		 Vector <String>userInfo = new Vector<String>();		
		 if (c.getCount() > 0)
		 {
			 c.moveToFirst();
			 String t_username = c.getString(0);
			 String t_password = c.getString(1);
			 userInfo.add(t_username);
			 userInfo.add(t_password);
		 }
		 c.deactivate();
		 c.close();		 
		 return userInfo;		 	
	}

	
	/**
	 * Same query and two-element layout as getMunduUserInfo, read from the Last.fm table.
	 */
	public Vector<String> getLastFmInfo() 
	{
		Cursor c = db.query(true, LASTFM_TABLE, new String[] {"userid", "password"}, 
										null, null, null, null, null, null);		 
		 Vector <String>userInfo = new Vector<String>();		
		 if (c.getCount() > 0)
		 {
			 c.moveToFirst();
			 String t_username = c.getString(0);
			 String t_password = c.getString(1);
			 userInfo.add(t_username);
			 userInfo.add(t_password);
		 }
		 c.deactivate();
		 c.close();		 
		 return userInfo;		 	
	}
	
	/**
	 * This is the only getter that catches exceptions. On failure it prints the stack trace and
	 * returns the vector built so far, usually empty.
	 */
	public Vector<String> getNowPlayingInfo() 
	{
		Vector <String>nowplayingInfo = new Vector<String>();		
		try
		{
			Cursor c = db.query(true, NOWPLAYINGINFO_TABLE, new String[] {"stationname", "stationurl", "bitrate", "favrating", "stationid", "featured"}, 
					null, null, null, null, null, null);		 
				
			 if (c.getCount() > 0)
			 {
				 c.moveToFirst();
				 String t_stationname = c.getString(0);
				 String t_stationurl = c.getString(1);
				 String t_bitrate = c.getString(2);
				 String t_favrating = c.getString(3);
				 String t_stationid = c.getString(4);
				 String t_featured = c.getString(5);
				 
				 nowplayingInfo.add(t_stationname);
				 nowplayingInfo.add(t_stationurl);
				 nowplayingInfo.add(t_bitrate);
				 nowplayingInfo.add(t_favrating);
				 nowplayingInfo.add(t_stationid);
				 nowplayingInfo.add(t_featured);
			 }
			 c.deactivate();
			 c.close();		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		 return nowplayingInfo;		 	
	}
	
	/**
	 * Returns [blockcellular, bitratelimit], e.g. ["no", "128"] after seeding. The constructor and
	 * the wrapper's isCellularBlocked and retrieveBitrateLimit read index 0 and index 1 of this
	 * result.
	 */
	public Vector<String> getSettingsInfo() 
	{				
		Cursor c = db.query(true, SETTINGS_TABLE, new String[] {"blockcellular", "bitratelimit"}, 
										null, null, null, null, null, null);		 
		
		 Vector <String>settingsInfo = new Vector<String>();		
		 if (c.getCount() > 0)
		 {
			 c.moveToFirst();
			 String t_Block_Cellular = c.getString(0);
			 String t_Bitratelimit = c.getString(1);
			 			 
			 settingsInfo.add(t_Block_Cellular);
			 settingsInfo.add(t_Bitratelimit);
			 
		 }
		 c.deactivate();
		 c.close();		 
		 return settingsInfo;		 	
	}
	
	/**
	 * Returns 14 elements, from licenseid at index 0 to licensenucd at index 13, in the order of
	 * the licenseinfo columns.
	 */
	public Vector<String> getLicenseInfo() {
		
		Cursor c = db.query(true, LICENSE_TABLE, new String[] {"licenseid", "licensestatus", "licensetext", "licensedistributionkey", "licensedistributionkeytrial",
				"licensetype", "licenselanguageid", "activationdate", "activationdatetrial", "revalidatedate", "revalidatedatetrial", "expirydate", "expirydatetrial",
				"licensenucd"}, 
										null, null, null, null, null, null);
		 Vector <String>licenseInfo = new Vector<String>();		
		 if (c.getCount() > 0)
		 {
			 c.moveToFirst();
			 String t_licenseid = c.getString(0);
			 String t_licensestatus = c.getString(1);
			 String t_licensetext = c.getString(2);
			 String t_licensedistributionkey = c.getString(3);
			 String t_licensedistributionkeytrial = c.getString(4);
			 String t_licensetype = c.getString(5);
			 String t_licenselanguageid = c.getString(6);
			 String t_activationdate = c.getString(7);
			 String t_activationdatetrial = c.getString(8);
			 String t_revalidatedate = c.getString(9);
			 String t_revalidatedatetrial = c.getString(10);
			 String t_expirydate = c.getString(11);
			 String t_expirydatetrial = c.getString(12);
			 String t_licensenucd = c.getString(13);
			 			 
			 licenseInfo.add(t_licenseid);
			 licenseInfo.add(t_licensestatus);
			 licenseInfo.add(t_licensetext);
			 licenseInfo.add(t_licensedistributionkey);
			 licenseInfo.add(t_licensedistributionkeytrial);
			 licenseInfo.add(t_licensetype);
			 licenseInfo.add(t_licenselanguageid);
			 licenseInfo.add(t_activationdate);
			 licenseInfo.add(t_activationdatetrial);
			 licenseInfo.add(t_revalidatedate);
			 licenseInfo.add(t_revalidatedatetrial);
			 licenseInfo.add(t_expirydate);
			 licenseInfo.add(t_expirydatetrial);
			 licenseInfo.add(t_licensenucd);
			 
		 }
		 c.deactivate();
		 c.close();		 
		 return licenseInfo;		 	
	}
	
	/**
	 * Every delete method prints a failure and carries on, so the set method that calls it still
	 * inserts, and the table can then hold more than one row.
	 */
	public void deleteMunduUserInfo(){
		try{
			db.execSQL("delete from "+USERINFO_TABLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteTwitterInfo(){
		try{
			db.execSQL("delete from "+TWITINFO_TABLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteLastFmInfo(){
		try{
			db.execSQL("delete from "+LASTFM_TABLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteNowPlayingInfo(){
		try{
			db.execSQL("delete from "+NOWPLAYINGINFO_TABLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteSettingsInfo(){
		try{
			db.execSQL("delete from "+SETTINGS_TABLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void deleteLicenseInfo() {
		try{
			db.execSQL("delete from "+LICENSE_TABLE);
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Clears both the connection and the cached instance, so a later getInstance builds a new
	 * helper and opens the database again.
	 */
	public void close()
	{
		if (db != null)
			db.close();
		db = null;
		sylaZaDBHelper = null;
	}

}
