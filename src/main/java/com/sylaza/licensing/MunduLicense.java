/*
 * Handles license activation, validation, deactivation and upgrade checks against a license server
 * using HTTP GET query strings. The server answers with pipe-separated fields, and the results are
 * kept in a single stored license row through DbStoreWrapper. The operation field chooses both the
 * endpoint and how processResponse handles the reply, so it must be set before connecting.
 * loadSylaZa first runs activateValidate, where setOperation reads the stored row to decide
 * whether the server is contacted at all, and then an upgrade check once the next-upgrade-check
 * date is reached. "Today" is taken from the server's HTTP Date header, cached statically and
 * compared as a yyyyMMdd integer.
 */
package com.sylaza.licensing;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class MunduLicense 
{
	// Attributes
	// byte attributes
	private final byte ACTIVATION 	= 1, VALIDATION 	= 2, DEACTIVATION 	= 3,  UPGRADE = 4;
	/**
	 * Status codes read from the first field of an activation, validation or deactivation reply.
	 */
	private final byte SUCCESS 		= 0, WARNING 		= 1, MESSAGE 		= 2,  FATAL = 3;
	/**
	 * Cached server date. The constructor clears it, so each new instance fetches the date again
	 * on its first getCurrentDate call.
	 */
	private static Date mServerDate	= null;
	/**
	 * Dates are stored as yyyyMMdd integers. Year, month and day digits go from most to least
	 * significant, so comparing two such integers with < or <= matches calendar order.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	// String attributes
	private String distributionKeyInput = "", text = "", languageIdInput = "en", languageIdOutput = "", distributionKeyOutPut = "";
	/**
	 * The constructor always replaces deviceId or throws, and replaces buildId from the
	 * build_version resource.
	 */
	private String buildId = "12298", deviceId = ":A:351699030014752:";
    public String upgradeURL = "", upgradeBuildId = "", upgradeBuildSize = "";
    public boolean showUpgrade = false;
	
	// Numeric attributes
	private byte status = 0, operation = 1;
	private char licenseType = 'E';
	
	private int activationDate = 1, revalidateDate = 1, expiryDate = 1;
	private int activationDateTrial = 1, revalidateDateTrial = 1, expiryDateTrial = 1;
	/**
	 * Compared with getCurrentDate in upgrade(). A stored value of 0 makes a check due at once.
	 */
	private int NUCD = 1; // Next upgrade check date
    public String upgradeMsg = "";
    public byte upgradeStatus = 0;
	
	// Others 
	private boolean isLive = true;
	private Context context;
	
	/**
	 * The device id is the telephony id, or else the Wi-Fi MAC address, wrapped as ":A:<id>:". If
	 * neither exists, a plain Exception is thrown.
	 */
	public MunduLicense(Context argContext) throws Exception
	{
		context = argContext;
		
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)
		context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String uid =  mTelephonyMgr.getDeviceId(); 
		
		if(uid != null)
		{
			deviceId = ":A:" + uid + ":";
		}
		else 
		{
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = wifi.getConnectionInfo();
		    uid = info.getMacAddress();
		    
		    if(uid == null)
		    {
		    	throw new Exception(); 
		    }
		    else 
		    {
		    	deviceId = ":A:" + uid + ":";
		    }
		}
		
		String versionStr = context.getString(R.string.build_version);
		// buildId is the text between the first '(' and the first ')'. For example, "1.0 (123)"
		// gives "123". Without both characters, substring throws.
		buildId = versionStr.substring(versionStr.indexOf('(')+1, versionStr.indexOf(')'));
		Log.d("MunduLicense-MunduLicense() ", "[deviceid]" + deviceId + " [buildid]" + buildId);
		mServerDate = null;		
	}
	
	/**
	 * Returns true without any network call when setOperation decides no contact is needed. On a
	 * failed reply, the server's text is shown as a toast.
	 */
	public boolean activateValidate() throws Exception
	{
		boolean success = true;
		boolean proceed = setOperation();
		
		if(proceed){
			String response = connetToLicenseServer();
			Log.d("MunduLicense-activateValidate()", "Response: " + response);
			success = processResponse(response);
			if(!success){
			    if(text != null&& text.trim().length() > 0)
			    {
					Log.d("MunduLicense-activateValidate()", "TOAST: " + context);
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			    }
			}
		}	
		return success;
	}
	
	
	public String getText(){return text;}
	public byte getStatus(){return status;}
	
	/**
	 * Loads only if activation or validation succeeds and upgrade() reports no pending upgrade. A
	 * pending upgrade sets showUpgrade instead.
	 */
	public boolean loadSylaZa() throws Exception{
	    boolean load = false;
		if(activateValidate()){
		    if(!upgrade()){
		        showUpgrade = true;
		    }
		    else{
	            showUpgrade = false;
	            load = true;
		    }
		}
		return load;
	}
	
	/**
	 * Unlike upgrade(), this checks for an upgrade regardless of the stored next-check date. A
	 * non-numeric status or date field gives a NumberFormatException and returns false.
	 */
	public boolean doUpgradeRequest(){
        try{
            operation = UPGRADE;
            populateData();
            String response = connetToLicenseServer();
            return processUpgradeResponse(response);
        }
        catch (NumberFormatException e){
            Log.d("MunduLicense-doUpgradeRequest()", "Number format exception as no upgrade is available");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
	}
	
	
	// If upgrade available return false;
	private boolean upgrade(){
		try{
            if(NUCD <= getCurrentDate()){
			    operation = UPGRADE;
			    populateData();
			    String response = connetToLicenseServer();
			    return processUpgradeResponse(response);
            }
		}
		catch (NumberFormatException e){
		    Log.d("MunduLicense-upgrade()", "Number format exception as no upgrade is available");
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * The reply layout is status|url|buildId|size|nextCheckDate|message. The fields are saved
	 * through upgradeDB before the status is examined. Statuses 1–4 return false, meaning an
	 * upgrade exists; 5 is only logged; any other value returns true. For example, "2|..." returns
	 * false. The local status hides the field of the same name.
	 */
	private boolean processUpgradeResponse(String argResponse){
	    boolean status = true;
		// The character class makes '|' a literal separator instead of regex alternation.
		String[] responseElements = argResponse.split("[|]");
		if(responseElements.length >= 2){
		    upgradeStatus 		= Byte.parseByte(responseElements[0]);
		    upgradeURL 			= responseElements[1];
		    upgradeBuildId 		= responseElements[2];
		    upgradeBuildSize 	= responseElements[3];
		    NUCD 				= Integer.parseInt(responseElements[4]);
		    upgradeMsg			= responseElements[5];
            upgradeDB();
		    switch(upgradeStatus){
		        case 1:
		        case 2:
		        case 3:
		        case 4:
		            status = false;
		            break;
		        case 5:
		            Log.d("MunduLicense-processUpgradeResponse()", "some error while upgrading");
		            break;
		        default:
		    }
		}
		return status;
	}
	
	/**
	 * Status and text are updated only when the reply has at least two fields. SUCCESS, WARNING
	 * and MESSAGE blank the stored license and return true, while FATAL or an unknown status
	 * returns false.
	 */
	private boolean processDeactivationResponse(String argResponse)
	{
		boolean success 		= false;
		String[] responseElements = argResponse.split("[|]");
		if (responseElements.length >= 2) 
		{
			status = Byte.parseByte(responseElements[0]);
			text   = responseElements[1];

			switch(status)
			{
			        case SUCCESS:
			        case WARNING:
			        case MESSAGE:
			        	deleteLicenseDB();
			        	success  = true;
			        	break;
			        case FATAL:
				        break;
			        default:
			}
		}
		
		return success;
	}
	
	/**
	 * The reply layout is status|text|key|type|language|activation|revalidate|expiry. On a
	 * non-fatal status the fields are stored, with an insert when no license row exists and an
	 * update otherwise. ACTIVATION then succeeds. VALIDATION shows the text and succeeds only if
	 * expiry is not before today. Any other operation leaves the result false.
	 */
	private boolean processResponse(String argResponse) throws Exception
	{
		boolean success 		= false;
		String[] responseElements = argResponse.split("[|]");
		if (responseElements.length >= 2) 
		{
			status = Byte.parseByte(responseElements[0]);
			text   = responseElements[1];

			switch(status)
			{
			        case SUCCESS:
			        case WARNING:
			        case MESSAGE:
				        distributionKeyOutPut 	= responseElements[2];
				        licenseType 			= responseElements[3].charAt(0);
				        languageIdOutput 		= responseElements[4];
				        activationDate 			= Integer.parseInt(responseElements[5]);
				        revalidateDate 			= Integer.parseInt(responseElements[6]);
				        expiryDate 				= Integer.parseInt(responseElements[7]);
				        boolean insert = false;
				        
				        Vector<String> licensinginfo = DbStoreWrapper.retrieveLicenseInfo();
				        if(licensinginfo.size() == 0)
				        {
				        	insert = true;
				        }
						
						switch(operation)
						{
						case ACTIVATION: 
							if(insert)
							{
								//insert
								Log.d("MunduLicense-processResponse()", "activation insert");
								insertLicenseDB();
							}
							else
							{
								//update
								Log.d("MunduLicense-processResponse()", "activation update");
								updateLicenseDB();
							}
							success = true;							
							break;
							
						case VALIDATION :
							
						   if(insert)
						   {
							   //insert
							   Log.d("MunduLicense-processResponse()", "validation insert");
							   insertLicenseDB();
						   }
						   else
						   {
							   //update
							   Log.d("MunduLicense-processResponse()", "validation update");							   
							   updateLicenseDB();
						   }
						   
						   if(text != null&& text.trim().length() > 0)
						   {
							   	Log.d("MunduLicense-processResponse()", "TOAST: " + context);
								Toast.makeText(context, text, Toast.LENGTH_LONG).show();
						   }
						   
						   // Equal dates still pass, and an expiry one day before today's integer
						   // fails.
						   if(expiryDate < getCurrentDate())
						   {
							   Log.d("MunduLicense-processResponse()", "expirydate " + expiryDate + " current date " + getCurrentDate());
							   success = false;
						   }
						   else
						   {
							   success = true;
						   }
						   break;
						   
						default:
						}
				        break;
			        case FATAL:
				        break;
			        default:
			}
		}
		
		return success;
	} 
	
	/**
	 * Starts from ACTIVATION with type 'V', so with no stored row (populateData leaves the fields
	 * alone) it proceeds to activate. Type 'E' validates only once revalidateDate is reached. 'R'
	 * never contacts the server. Any other type, such as 'M' written by deleteLicenseDB, proceeds
	 * with ACTIVATION.
	 */
	private boolean setOperation() throws Exception
	{
		boolean proceed = false;
		int currentDateInt;
		operation = ACTIVATION;
		licenseType = 'V'; 
		populateData();
		
		Log.d("MunduLicense-setOperation()", "License info from db " + status + "|" + text + "|" + distributionKeyOutPut + "|" + licenseType + "|" +
				languageIdOutput + "|" + activationDate + "|" + revalidateDate + "|" + expiryDate);
		switch (licenseType)
		{
		       case 'V': // Validate
					proceed = true;
			        break;
		       case 'E': // Expiring
			        currentDateInt = getCurrentDate();
			        
			        if(revalidateDate <= currentDateInt)
			        {
			        	operation = VALIDATION;
				    proceed = true;
			        	break;
			        }
			        else 
			        {
			        	Log.d("MunduLicense-setOperation()", "The user is using trial version is its not expired");
			        	break;
			        }
			    
		        case 'R':
		        	break;
		        default:
		        	proceed = true;
		}
		
		return proceed;
	}
	
	private void populateData()
	{
		// Fields are taken only when at least 14 values exist. Indexes 0 and 4 are not read, and
		// the order matches the arguments written by the store methods below.
		Vector<String> licenseinfo = DbStoreWrapper.retrieveLicenseInfo();
		if(licenseinfo.size() >= 14)
		{
			status = Byte.parseByte(licenseinfo.get(1));
			text = licenseinfo.get(2);
			distributionKeyOutPut = licenseinfo.get(3);
			licenseType = licenseinfo.get(5).charAt(0);
			languageIdInput = licenseinfo.get(6);
			activationDate = Integer.parseInt(licenseinfo.get(7));
			activationDateTrial = Integer.parseInt(licenseinfo.get(8));
			revalidateDate = Integer.parseInt(licenseinfo.get(9));
			revalidateDateTrial = Integer.parseInt(licenseinfo.get(10));
			expiryDate = Integer.parseInt(licenseinfo.get(11));
			expiryDateTrial = Integer.parseInt(licenseinfo.get(12));
			NUCD = Integer.parseInt(licenseinfo.get(13));
		}
	}
	
	/**
	 * On the first call it connects to the activation script and parses the Date header with the
	 * Date(String) constructor. mServerDate is set to the local time before connecting, so if the
	 * request throws, later calls use that local time.
	 */
	public static int getCurrentDate() throws Exception
	{
		if(mServerDate == null)
		{
			mServerDate = new Date();
			URL url;
			url = new URL("http://licensing.radiovendor.example:80/LKM/Webapp/public_html/activatelicense.php");
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			
			// The server's Date header is used as the current date
			String date = conn.getHeaderField("Date");
			mServerDate = new Date(date);
		}
		
		return Integer.parseInt(dateFormat.format(mServerDate));
	}

	/**
	 * The upgrade query sends the stored key and UPID=1, while the activation query sends the
	 * given key and PRID=3.
	 */
	private String getUpgradeQueryString(){
        String query = "?BLID=" + buildId + "&DSTK=" + distributionKeyOutPut +
                                                   "&DVCI=" + deviceId + "&UPID=1&LNID=" + languageIdInput;
        Log.d("MunduLicense-getUpgradeQueryString()", "QUERY : " + query);
        return query;
	}
	
	private String getQueryString(String argDSTK)
	{
		String query = "?BLID=" + buildId + "&DSTK=" + argDSTK +
						   "&DVCI=" + deviceId + "&PRID=3&LNID=" + languageIdInput;
		return query;
	}
	
	public boolean activateLicense(String argDSTK) throws Exception
	{
		// VALIDATION makes processResponse show the text and check expiry, even though the
		// activation script is called.
		operation = VALIDATION;
		String strURL;
		
		if(isLive)
		{
			strURL = "http://licensing.radiovendor.example:80/LKM/Webapp/public_html/activatelicense.php";  
		}
		else
		{
			strURL = "http://s-licensing.radiovendor.example:80/LKM/Webapp/public_html/activatelicense.php";
		}

		strURL += getQueryString(argDSTK);
		String response = getResponse(strURL); 
		Log.d("MunduLicense-activateLicense()", "Response: " + response);
		return processResponse(response);
	}
	
	/**
	 * The base URL depends on isLive, and the script depends on operation. VALIDATION first copies
	 * the stored key into distributionKeyInput, while ACTIVATION sends distributionKeyInput as it
	 * stands. Deactivation is sent by deactivate instead.
	 */
	private String connetToLicenseServer() throws Exception
	{
		String strURL;
		if(isLive)
		{
			strURL = "http://licensing.radiovendor.example:80/LKM/Webapp/public_html/";  
		}
		else
		{
			strURL = "http://s-licensing.radiovendor.example:80/LKM/Webapp/public_html/";
		}
		Log.d("MunduLicense-connetToLicenseServer()", "URL : " + strURL);
        
		switch(operation){
			case ACTIVATION:
				strURL += "activatelicense.php";
			
			    break;
			
			case VALIDATION:
				distributionKeyInput = distributionKeyOutPut;
				strURL += "activatelicense.php";
				break;
			
			case UPGRADE:
                strURL += "getupgradeinfo.php";
                break;
		}
		
		Log.d("MunduLicense-connetToLicenseServer()", "URL : " + strURL);
	
		 String queryString = null;
		 
		 switch(operation) {
		 case ACTIVATION:
			 case VALIDATION:
				 queryString = getQueryString(distributionKeyInput);
				 break;
			 case UPGRADE:
				 queryString = getUpgradeQueryString();
			 default:
		 }
		 
		
		return getResponse(strURL + queryString);
	}
	
	/**
	 * Reads the body one byte at a time and decodes it with the platform default charset.
	 */
	private String getResponse(String argQuery) throws Exception
	{
		URL url = new URL(argQuery);
		Log.d("MunduLicense-getResponse()", "URL : " + url);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.connect();
		
		InputStream inputStream = conn.getInputStream();
		int ch;
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		
		while( (ch = inputStream.read()) != -1)
		{
			arrayOutputStream.write(ch);
		}
		String str = new String( arrayOutputStream.toByteArray());
		Log.d("MunduLicense-getResponse()", "Response: " + str);
		if(operation == UPGRADE){
		    
		}
		return str;
	}
	
	/**
	 * Writes 14 values in the order populateData reads them back. Each date fills both its own
	 * slot and its trial slot, and the final "0" makes an upgrade check due immediately.
	 */
	private void insertLicenseDB()
	{
		DbStoreWrapper.storeLicenseInfo(
    			"1",
    			Byte.toString(status),
    			text,
    			distributionKeyOutPut,
    			distributionKeyOutPut,
    			String.valueOf(licenseType),
    			languageIdOutput,
    			String.valueOf(activationDate),
    			String.valueOf(activationDate),
    			String.valueOf(revalidateDate),
    			String.valueOf(revalidateDate),
    			String.valueOf(expiryDate),
    			String.valueOf(expiryDate),
    			"0"
    	);
	}
	
	/**
	 * Same values as insertLicenseDB, except the next-upgrade-check date from the reply is kept,
	 * so the following check waits until that date.
	 */
	private void upgradeDB(){
        DbStoreWrapper.storeLicenseInfo(
                "1",
                Byte.toString(status),
                text,
                distributionKeyOutPut,
                distributionKeyOutPut,
                String.valueOf(licenseType),
                languageIdOutput,
                String.valueOf(activationDate),
                String.valueOf(activationDate),
                String.valueOf(revalidateDate),
                String.valueOf(revalidateDate),
                String.valueOf(expiryDate),
                String.valueOf(expiryDate),
                String.valueOf(NUCD)
        );
	}
	
	/**
	 * Passes exactly the same arguments as insertLicenseDB, including the "0" next-check date.
	 */
	private void updateLicenseDB()
	 {
	    	DbStoreWrapper.storeLicenseInfo(
	    			"1",
	    			Byte.toString(status),
	    			text,
	    			distributionKeyOutPut,
	    			distributionKeyOutPut,
	    			String.valueOf(licenseType),
	    			languageIdOutput,
	    			String.valueOf(activationDate),
	    			String.valueOf(activationDate),
	    			String.valueOf(revalidateDate),
	    			String.valueOf(revalidateDate),
	    			String.valueOf(expiryDate),
	    			String.valueOf(expiryDate),
	    			"0"
	    	);
	 }
	
	/**
	 * Clears the key and dates and sets type "M". setOperation's default branch then leads to a
	 * fresh activation.
	 */
	private void deleteLicenseDB()
	{
		
		DbStoreWrapper.storeLicenseInfo(
    			"1",
    			Byte.toString(status),
    			text,
    			"",
    			"",
    			"M",
    			languageIdOutput,
    			"0",
    			"0",
    			"0",
    			"0",
    			"0",
    			"0",
    			"0"
    	);
		
	}
	
	public boolean deactivate(String argDSTK) throws Exception
	{
		operation = DEACTIVATION;
		// Loads the stored fields so the query uses the saved language id. The key sent is the
		// argument, not the stored key.
		populateData();
		String strURL;
		
		if(isLive)
		{
			strURL = "http://licensing.radiovendor.example:80/LKM/Webapp/public_html/deactivatelicense.php";  
		}
		else
		{
			strURL = "http://s-licensing.radiovendor.example:80/LKM/Webapp/public_html/deactivatelicense.php";
		}

		strURL += getQueryString(argDSTK);
		String response = getResponse(strURL);
		Log.d("MunduLicense-deactivate()", "Response: " + response);
		return processDeactivationResponse(response);
	}
}
