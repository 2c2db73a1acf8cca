/*
 * Static front end for DBHelper that the rest of the app calls without passing a context. initDB
 * records the application context and obtains the helper. Every other method fetches the helper
 * through DBHelper.getInstance when its own reference is null, so initDB must run first to supply
 * mContext. Store methods turn booleans into "yes"/"no", ints into decimal strings and null
 * strings into "" before passing them on, and most retrieve methods return the helper's vectors
 * unchanged. isCellularBlocked and retrieveBitrateLimit reduce the settings row to a boolean and
 * an int with fallbacks, and close shuts the helper and drops the cached reference.
 */
package com.sylaza.dbstore;

import android.content.Context;

import java.util.Vector;

public class DbStoreWrapper {

	/**
	 * Set by initDB or on first use and cleared by close; DBHelper.close alone does not reset this
	 * field.
	 */
	public static DBHelper sylaZaDBHelper;

	/**
	 * Holds the application context, so the stored context lives as long as the process rather
	 * than as long as the caller's component.
	 */
	public static Context mContext;

	public static void initDB(Context pContext) {
		
		mContext = pContext.getApplicationContext();
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
    	    	
	}
	
	
	public static void storeMunduUserCredentials(String pUsername, String pPassword)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		sylaZaDBHelper.setMunduUserInfo(pUsername, pPassword);		
	}
	
	public static void storeLastFmCredentials(String pUsername, String pPassword)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		sylaZaDBHelper.setLastFmInfo(pUsername, pPassword);		
	}
	
	public static void storeTwitterCredentials(String pUsername, String pPassword)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		sylaZaDBHelper.setTwitterInfo(pUsername, pPassword);		
	}
	
	/**
	 * Maps the arguments to the stored strings, e.g. (true, 64) is stored as ("yes", "64") and
	 * (false, 128) as ("no", "128").
	 */
	public static void storeSettingsInfo(boolean pBlock_Cellular,int pBitratelimit)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		if(pBlock_Cellular)
			sylaZaDBHelper.setSettingsInfo("yes", Integer.toString(pBitratelimit));
		else
			sylaZaDBHelper.setSettingsInfo("no", Integer.toString(pBitratelimit));
	}
	
	/**
	 * Updates the existing settings row only; it does not create one if the table is empty.
	 */
	public static void storeBlockCellular(boolean pBlock_Cellular)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
			
		if(pBlock_Cellular)
			sylaZaDBHelper.setpBlock_Cellular("yes");
		else
			sylaZaDBHelper.setpBlock_Cellular("no");
	}
	
	public static void storeBitrateLimit(int pBitratelimit)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		// The int is stored as its decimal text, e.g. 96 becomes "96", which retrieveBitrateLimit
		// parses back.
		sylaZaDBHelper.setBitrateLimit(Integer.toString(pBitratelimit));
	}
	
	
	
	public static void storeNowPlayingInfo(String pStationName, String pUrl, String pBitrate, String pRating, String pStationId, String pFeaturedOrNot)
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		//avoid NULL objects insertion into database
		if (null == pStationName){
			pStationName = "";
		}
		
		if (null == pUrl){
			pUrl = "";
		}
		
		if (null == pBitrate){
			pBitrate = "";
		}
		
		if (null == pRating){
			pRating = "";
		}
		if (null == pStationId){
			pStationId = "";
		}
		if (null == pFeaturedOrNot){
			pFeaturedOrNot = "";
		}
		
		sylaZaDBHelper.setNowPlayingInfo(pStationName, pUrl, pBitrate, pRating, pStationId, pFeaturedOrNot);		
	}
	
	public static void storeLicenseInfo(String plicenseid, String plicensestatus, String plicensetext, String plicensedistributionkey, String plicensedistributionkeytrial,
			String plicensetype, String plicenselanguageid, String pactivationdate, String pactivationdatetrial, String prevalidatedate, String prevalidatedatetrial, String pexpirydate, String pexpirydatetrial, String plicensenucd) 
	{
		
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		//avoid NULL objects insertion into database
		if (null == plicenseid){
			plicenseid = "";
		}
		
		if (null == plicensestatus){
			plicensestatus = "";
		}
		
		if (null == plicensetext){
			plicensetext = "";
		}
		
		if (null == plicensedistributionkey){
			plicensedistributionkey = "";
		}
		if (null == plicensedistributionkeytrial){
			plicensedistributionkeytrial = "";
		}
		if (null == plicensetype){
			plicensetype = "";
		}
		if (null == plicenselanguageid){
			plicenselanguageid = "";
		}
		
		if (null == pactivationdate){
			pactivationdate = "";
		}
		
		if (null == pactivationdatetrial){
			pactivationdatetrial = "";
		}
		
		if (null == prevalidatedate){
			prevalidatedate = "";
		}
		if (null == prevalidatedatetrial){
			prevalidatedatetrial = "";
		}
		if (null == pexpirydate){
			pexpirydate = "";
		}
		if (null == pexpirydatetrial){
			pexpirydatetrial = "";
		}
		if (null == plicensenucd){
			plicensenucd = "";
		}
		
		sylaZaDBHelper.setLicenseInfo(plicenseid, plicensestatus, plicensetext, plicensedistributionkey, plicensedistributionkeytrial, plicensetype, plicenselanguageid, pactivationdate, pactivationdatetrial, prevalidatedate, prevalidatedatetrial, pexpirydate, pexpirydatetrial, plicensenucd);		 
	}

	
	public static Vector<String> retrieveMunduUserCredentials()
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		return sylaZaDBHelper.getMunduUserInfo();
	}
	
	public static Vector<String> retrieveLastFmCredentials()
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		return sylaZaDBHelper.getLastFmInfo();
	}
	
	public static Vector<String> retrieveTwitterCredentials()
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		return sylaZaDBHelper.getTwitterInfo();
	}
	
	public static Vector<String> retrieveSettingsInfo()
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		return sylaZaDBHelper.getSettingsInfo();
	}
	
	public static Vector<String> retrieveLicenseInfo() 
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		return sylaZaDBHelper.getLicenseInfo();
	}
	
	/**
	 * Returns true only when the first settings value is exactly "yes". An empty table, a null
	 * value (whose equals call throws) or any other exception gives false.
	 */
	public static boolean isCellularBlocked()
	{
		
		boolean stBlocked = false;
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		try
    	{
			Vector<String> settingsInfo = sylaZaDBHelper.getSettingsInfo();				 		
    		if(null != settingsInfo){
    	    	if(settingsInfo.size()>0){
    	    		String stBlockCellular = settingsInfo.get(0);
    	    		 if(stBlockCellular.equals("yes")){
    	    			 stBlocked = true;
    	    		 }else{
    	    			 stBlocked = false;
    	    		 }
    	    	}else{
    	    		stBlocked = false;
    	    	}
    	    }else{
    	    	stBlocked = false;
    	    }
    	}
    	catch(Exception e)
    	{
    		stBlocked = false;
    	}
		
		return stBlocked;
	}
	
	/**
	 * Starts at 128 and replaces it only when index 1 parses as an int: "64" gives 64, while "abc"
	 * throws NumberFormatException, which is caught, so 128 is returned.
	 */
	public static int retrieveBitrateLimit()
	{
		
		int bitratelimit = 128; 
		try
    	{
			if (sylaZaDBHelper == null)
	    	{	    
	    		sylaZaDBHelper = DBHelper.getInstance(mContext);
	    	}			
			Vector<String> settingsInfo = sylaZaDBHelper.getSettingsInfo();				 		
    		if(null != settingsInfo){
    	    	if(settingsInfo.size()>0){
    	    		String stBitratelimit = settingsInfo.get(1);
    	    		if(null != stBitratelimit){
    	    			bitratelimit = Integer.parseInt(stBitratelimit);
    	    		}
    	    	}
    	    }

    	}
    	catch(Exception e)
    	{
    	}
		
		return bitratelimit;
	}
	
	public static Vector<String> retrieveNowPlayingInfo()
	{
		if (sylaZaDBHelper == null)
    	{	    
    		sylaZaDBHelper = DBHelper.getInstance(mContext);
    	}
		
		return sylaZaDBHelper.getNowPlayingInfo();
	}
	
	/**
	 * Exceptions from closing are swallowed, and the reference is cleared, so the next call
	 * reopens the database through getInstance.
	 */
	public static void close()
	{
		try
		{
			if (sylaZaDBHelper != null)
				sylaZaDBHelper.close();
			
			sylaZaDBHelper = null;
					
		}
		catch(Exception e)
		{			
		}
		
	}
 
}
