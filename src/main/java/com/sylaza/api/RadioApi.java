/*
 * Builds GET requests for a radio directory service and turns the replies into data for an
 * IRadioApi callback. Each public request method first stores a parse tag, and for account calls a
 * raw header holding a cookie, then sends the URL through Connect over plain HTTP, or through
 * SecuredHttp for login. The HTTP helpers call back into OnNWResponse or OnNWError. The plain HTTP
 * variant picks its handling from the stored tag: XML lists through Parse, hand-sliced artist
 * info, a cached image file, lyrics, or trimmed raw text. Because the tag and cookie are single
 * fields, a reply is handled according to whichever request most recently set them.
 */
package com.sylaza.api;

import android.content.Context;

import com.sylaza.http.PlainHttp;
import com.sylaza.http.SecuredHttp;
import com.sylaza.interfaces.INWCallback;
import com.sylaza.interfaces.IRadioApi;
import com.sylaza.parser.ParseHandler;
import com.sylaza.utility.RadioApiDefinitions;
import com.sylaza.utility.Use;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Class to Construct API calls to the server
*/
public class RadioApi implements INWCallback {

	//Defines Callback Object for communications to the server
	private IRadioApi            mRadioApi;

	//Current Parse tag deciding how the response is handled
	private RadioApiDefinitions.PARSE_TG  mParse_TAG;
	
	/**
	 * Full response header text saved by the caller, containing a Set-Cookie entry; Connect turns
	 * it into a Cookie header for the next request and then clears it, so it applies to one
	 * request only.
	 */
	private String mHeader = null;

	//downloaded file to be retrieved
	private File                           downloadingMediaFile;
	/**
	 * Passed to both HTTP helpers and supplies the cache directory where GETPIC responses are
	 * written.
	 */
	private Context iContext;

    /** Constructor
	 */
	public RadioApi(IRadioApi aCallback, Context aContext) {
		iContext = aContext;
		mRadioApi = aCallback;
		// Starts with no pending cookie, so requests go out without a Cookie header until an
		// account method stores one.
		this.mHeader =  null;
	}

	/** Fetch List of Countries
	 */
	public void getCountryList() {
		// The tag must be set before Connect because the plain HTTP response callback reads it to
		// decide how the body is handled; COUNTRY routes the body through Parse.
		mParse_TAG = RadioApiDefinitions.PARSE_TG.COUNTRY;
        Connect(RadioApiDefinitions.SERVER_RADIO+RadioApiDefinitions.GET_ALLCOUNTRY_LIST);
	}

	/** Fetch List of News Stations
	*/
	public void getNewsList(int pOffset, int pBitrate) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.STATION;
        Connect(RadioApiDefinitions.SERVER_RADIO+ String.format(RadioApiDefinitions.GET_CHANNELSBY_CATEGORY, RadioApiDefinitions.NEWS, pOffset, pBitrate));
	}

	/** Fetch List of Sports Stations
	*/
	public void getSportsList(int pOffset, int pBitrate) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.STATION;
        Connect(RadioApiDefinitions.SERVER_RADIO+ String.format(RadioApiDefinitions.GET_CHANNELSBY_CATEGORY, RadioApiDefinitions.SPORTS, pOffset, pBitrate));
	}

	/** Fetch List of Genres
	*/
	public void getGenreList(int pOffset) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.GENRE;
        Connect(RadioApiDefinitions.SERVER_RADIO+ String.format(RadioApiDefinitions.GET_GENRE_LIST, pOffset));
	}
	
	/** Search Stations by a keyword
	*/
	public void getStationByKey(String pSearchKey, int pBitrate) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.SEARCH;
        // URLEncoder encodes spaces as "+", which is then rewritten to %20, so "hip hop" becomes
        // "hip%20hop"; a literal plus in the input is already %2B and is left alone.
        Connect(RadioApiDefinitions.SERVER_RADIO+ String.format(RadioApiDefinitions.GET_CHANNELSBY_WORD, URLEncoder.encode(pSearchKey).replace("+", "%20"), pBitrate));
	}

	/** Fetch List of Stations By Genre
	*/
	public void getStationByGenre(String pGenre, int pOffset, int pBitrate) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.STATION;
        // Offset comes before the genre in these format arguments, unlike getStationByCountry
        // where the country comes first.
        Connect(RadioApiDefinitions.SERVER_RADIO+ String.format(RadioApiDefinitions.GET_CHANNELSBY_GENRE, pOffset, URLEncoder.encode(pGenre).replace("+", "%20"), pBitrate));
	}
	
	/** Fetch List of Stations By Country
	*/
	public void getStationByCountry(String pCountry, int pOffset, int pBitrate) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.STATION;
        Connect(RadioApiDefinitions.SERVER_RADIO+ String.format(RadioApiDefinitions.GET_CHANNELSBY_COUNTRY, URLEncoder.encode(pCountry).replace("+", "%20"),pOffset, pBitrate));
	}

	/** Register a MunduUser
	*/
	public void registerMunduUser(String pUsername, String pPassword, String pEmailId, String pCountry) {

		/* pick a key index above 10 using Random */
		final Random rnd_gen = new Random();
		// nextInt(100) yields 0 to 99 and the loop redraws anything up to 10, so value ends in the
		// range 11 to 99.
		int value = rnd_gen.nextInt(100);
		while (value <=10) {
			value = rnd_gen.nextInt(100);
		}
			
		// NOTAG makes the reply arrive as trimmed plain text instead of a parsed list.
		mParse_TAG = RadioApiDefinitions.PARSE_TG.NOTAG;
       // The registration fields are RC4-encoded with a key built from value, and value itself is
       // sent in the URL next to the encoded data.
       String encRc4 = Use.RC4encode(String.format(RadioApiDefinitions.KEY_REG,value), String.format(RadioApiDefinitions.REG_FORMAT, pUsername, pPassword, pEmailId, pCountry));
       String regData = RadioApiDefinitions.SERVER_REGISTER+String.format(RadioApiDefinitions.GET_MUNDU_REGISTER, encRc4, value);

       Connect(regData);
	}

	/** Sign In Munduuser
	*/
	public void loginMunduUser(String pUsername, String pPassword) {
		// LOGIN replies come back through the HttpsURLConnection callback, which does not consult
		// the tag; it parses the XML and passes every response header, so the caller can keep the
		// Set-Cookie line for later calls.
		mParse_TAG = RadioApiDefinitions.PARSE_TG.LOGIN;
		// Send Https 'Get' request to the server.
        SecuredHttp sh = new SecuredHttp(this, iContext);
        // Username and password are URL-encoded but keep "+" for spaces, without the %20 rewrite
        // used elsewhere.
        sh.get(RadioApiDefinitions.SECURED_SERVER_RADIO+String.format(RadioApiDefinitions.GET_MUNDU_LOGIN, URLEncoder.encode(pUsername), URLEncoder.encode(pPassword)));
	}

	/** Add Stations to a List
	*/
	public void addUserStation(String pStationName, String pGenrename, String pBitrate, String pUrl, String pHeader) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.ADDSTATION;
		// The saved header supplies the session cookie for this one request; Connect clears it
		// afterwards.
		mHeader = pHeader;
		if(!pUrl.startsWith("http://"))
			pUrl="http://"+pUrl;
		Connect(RadioApiDefinitions.SERVER_RADIO + String.format(RadioApiDefinitions.GET_ADD_STATION, URLEncoder.encode(pStationName).replace("+", "%20"), URLEncoder.encode(pGenrename).replace("+", "%20"), URLEncoder.encode(pBitrate), URLEncoder.encode(pUrl).replace("+", "%20")));
	}

	/** Delete Stations From a List
	*/
	public void deleteUserStation(String pStationId, String pHeader) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.DELETESTATION;
		mHeader=pHeader;
		Connect(RadioApiDefinitions.SERVER_RADIO + String.format(RadioApiDefinitions.GET_DELETE_STATION, pStationId));
	}

	/** Get  All User List Stations
	*/
	public void getAllUserStations(String pHeader) {
		// User station lists reuse the STATION tag, so they are parsed exactly like public station
		// lists.
		mParse_TAG = RadioApiDefinitions.PARSE_TG.STATION;
		mHeader=pHeader;
		Connect(RadioApiDefinitions.SERVER_RADIO+RadioApiDefinitions.GET_USER_STATIONS);
	}

	/** Add Stations to Mundu Favorites
	*/
	public void addToFavorites(String pStationId, String pHeader) {
		// Favorites reuse the ADDSTATION and DELETESTATION tags of user lists, so their replies go
		// through the same XML path.
		mParse_TAG = RadioApiDefinitions.PARSE_TG.ADDSTATION;
		this.mHeader=pHeader;
		Connect(RadioApiDefinitions.SERVER_RADIO + String.format(RadioApiDefinitions.GET_ADDTO_FAVORITES, URLEncoder.encode(pStationId)));
	}

	/** Delete Stations From Mundu Favorites
	*/
	public void deleteFromFavorites(String pStationId, String pHeader) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.DELETESTATION;
		this.mHeader=pHeader;
		Connect(RadioApiDefinitions.SERVER_RADIO + String.format(RadioApiDefinitions.GET_DELETEFROM_FAVORITES, URLEncoder.encode(pStationId)));
	}

	/** Get Artist Information, Bio, Image etc..
	*/
	public void getArtistInformation(String pArtist) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.ARTISTINFO;
        Connect(RadioApiDefinitions.SERVER_RADIO+String.format(RadioApiDefinitions.GET_ARTISTINFORMATION, URLEncoder.encode(pArtist).replace("+", "%20")));
	}

	/** Get a Piture resource
	*/
	public void requestArtistPic(String pUrl) {
		// GETPIC makes the response body be written to a cache file rather than parsed; pUrl is
		// used as given, without a server prefix.
		mParse_TAG = RadioApiDefinitions.PARSE_TG.GETPIC;
        Connect(pUrl);
	}

	/** Return a Picture resource which has valid absolute file path
	*/
	public String getArtistPic() {
		// Only valid after a GETPIC response has been handled; before that downloadingMediaFile is
		// null and this throws NullPointerException.
		return downloadingMediaFile.getAbsolutePath();
	}

	/** Get Lyrics
	*/
	public void getTrackLyrics(String pArtistName, String pTrackName) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.LYRICS;
        Connect(RadioApiDefinitions.SERVER_RADIO+String.format(RadioApiDefinitions.GET_LYRICS, URLEncoder.encode(pArtistName).replace("+", "%20"), URLEncoder.encode(pTrackName).replace("+", "%20")));
	}

	/** get TWIT
	*/
	public void gettwit(String pUsername, String pPassWord, String pMessage) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.TWIT;
        // Only the message gets the %20 rewrite; username and password keep "+" for spaces.
        Connect(RadioApiDefinitions.SERVER_TWIT+String.format(RadioApiDefinitions.GET_TWIT_NOWPLAYING, URLEncoder.encode(pUsername), URLEncoder.encode(pPassWord), URLEncoder.encode(pMessage).replace("+", "%20")));
	}

	/** Get Forgotpassword
	*/
	public void getForgotPassword(String pUserId) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.FORGOTPASSWORD;
        Connect(RadioApiDefinitions.SERVER_FORGOTPASSWORD+String.format(RadioApiDefinitions.GET_FORGOT_PASSWORD, URLEncoder.encode(pUserId)));
	}

	/** Get List of all Featured list
	*/
	public void getFeaturedList(String pID) {
		mParse_TAG = RadioApiDefinitions.PARSE_TG.FEATUREDLIST;
        Connect(RadioApiDefinitions.SERVER_RADIO + String.format(RadioApiDefinitions.GET_FEATURED_LIST, pID));
	}

	/** Connect to Server
	*/
	private void Connect(String pUrl) {
        // Send plain Http 'Get' request.
        PlainHttp iGet = new PlainHttp(this, iContext);
        BasicHeader bheader = null;

        // Without a pending header the request goes out with a null header argument.
        if (mHeader != null) {
        	// Take the cookie value out of the stored Set-Cookie header
        	String cook = mHeader.substring((mHeader.toLowerCase().indexOf("set-cookie:")+11), mHeader.indexOf(";path=/\n"));
            bheader = new BasicHeader("Cookie", cook);
            mHeader = null;
        }
		iGet.get(pUrl, bheader);
    }


	@Override
	public void OnNWError(String error) {
		// Network failures are passed straight through to the IRadioApi callback.
		mRadioApi.onError(error);
	}

	/**
	 * Callback method for Https Response Message
	 *
	 * @param httpsUrlConnection
	 */
	@Override
	public void OnNWResponse(HttpsURLConnection httpsUrlConnection) {

        // Get the headers associated with the response message.
        Map<String, List<String>> headerset = httpsUrlConnection.getHeaderFields();
        String aWholeHeader = "";
        // Iterates by index up to the number of header names; a null key, as HttpURLConnection
        // gives for the status line, leaves a line holding just the value.
        for (int i=0; i<headerset.size(); ++i) {
           String name = httpsUrlConnection.getHeaderFieldKey(i);
           String value = httpsUrlConnection.getHeaderField(i);
           name = ((name==null) ? "" : name + ":");
           aWholeHeader = aWholeHeader + name + value +"\n";
        }

        try {
            // Get the data content associated with the response message and assign it,
	        // to the InputStream.
        	InputStream mInputStream = httpsUrlConnection.getInputStream();
            // Parse the response into a list of HashMaps
            ArrayList<HashMap<String, String>> mlist1 = Parse(mInputStream);
            ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
            //Parse returns null when parsing failed
            if(mlist1 != null) {
                // Copying into a fresh list means a failed Parse, which already reported onError,
                // still ends in onResponse with an empty list.
                mlist.addAll(mlist1);
            }

            if (mInputStream != null)
                mInputStream.close();
            if (httpsUrlConnection != null)
	            httpsUrlConnection.disconnect();

            if(mlist != null)
	            mRadioApi.onResponse(mlist, aWholeHeader);

        } catch (Exception e) {
            // Failures while reading, closing or inside the callback are all reported as the
            // exception message.
            mRadioApi.onError(e.getMessage());
        }   
	}
	

	/**
	 * Callback method for Http Response Message
	 *
	 * @param rp
	 */
	@Override
	public void OnNWResponse(HttpResponse rp) {

        InputStream mInputStream = null;
        String iWholeHeader = "";
    	int streamFlag = 0;

        // Get the headers associated with the response message.
        try {
           Header[] iHead = rp.getAllHeaders();
           for(int idx=0; idx<iHead.length; ++idx) {
              String name = iHead[idx].getName();
              String value = iHead[idx].getValue();
              // Headers are flattened to "Name:value" lines, the same text that later calls can
              // pass back as pHeader for cookie extraction.
              iWholeHeader = iWholeHeader + name +":" + value +"\n";
           }
        } catch (Exception e) {
        	iWholeHeader = "";
        }

	    // Dispatch uses the tag of the most recent request; switching on a null tag, before any
	    // request method has run, throws NullPointerException.
	    switch (mParse_TAG) {

	      // All these tags expect an XML body that ParseHandler turns into a list of maps.
	      case COUNTRY:
	      case LOGIN:
	      case STATION:
	      case SEARCH:
	      case ADDSTATION:
	      case GENRE:
	      case DELETESTATION:
	      case FEATUREDLIST:
	         try {
	             mInputStream = rp.getEntity().getContent();
                 ArrayList<HashMap<String, String>> mlist1 = Parse(mInputStream);
                 ArrayList<HashMap<String, String>> mlist;
                 mlist = new ArrayList<HashMap<String, String>>();
                 if(mlist1 != null) {
                     mlist.addAll(mlist1);
                 }
                 if (mInputStream != null)
                     mInputStream.close();

                 if(mlist != null)
                     mRadioApi.onResponse(mlist, iWholeHeader);
	         } catch (Exception e) {
	             mRadioApi.onError(e.getMessage());
	         }
	        break;

	    case ARTISTINFO:
	    	try {
	    		
	    		String stResp= EntityUtils.toString(rp.getEntity());
	    		// Takes the text between the first <artistinfo> and </artistinfo>; if either is
	    		// missing, substring throws and the catch reports a fixed message.
	    		String dataResp = stResp.substring(stResp.indexOf("<artistinfo>")+("<artistinfo>").length(), stResp.indexOf("</artistinfo>"));
	    		
	    		ArrayList<HashMap<String, String>> mlist;
	    		mlist = new ArrayList<HashMap<String, String>>();
	    		
	    		HashMap<String, String> artistDetails = new HashMap<String, String>();
	    		// The not-found reply is passed on under the key artistinfo with no other fields,
	    		// and the break leaves the whole switch.
	    		if(dataResp.trim().equals("Artist info not found")){
	    			artistDetails.put("artistinfo", dataResp.replace("&amp;amp;", "&amp;").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").trim());
	    			mlist.add(artistDetails);
	    			if(mlist != null)
                        mRadioApi.onResponse(mlist, iWholeHeader);
	    			break;
	    		}
	    		
	    		
	    		String artist = getTagValue(stResp, "<artistname>", "</artistname>");
				String imagelink = getTagValue(stResp, "<imagelink>", "</imagelink>");
				String artistbio = getTagValue(stResp, "<artistbio>", "</artistbio>");
				String tags = getTagValue(stResp, "<tags>", "</tags>");
				// Tag elements become lines, so "<tag>rock</tag><tag>pop</tag>" turns into
				// "rock\r\npop\r\n", and unescaping then trims the last break.
				tags=tags.replace("<tag>", "");
				tags=tags.replace("</tag>", "\r\n");

	    		artistDetails.put("artistname", getXmlUnSafeForm(artist));
	    		artistDetails.put("imagelink", getXmlUnSafeForm(imagelink));
	    		artistDetails.put("artistbio", getXmlUnSafeForm(artistbio));
	    		artistDetails.put("tag", getXmlUnSafeForm(tags));
        
	    		mlist.add(artistDetails);
	    		if(mlist != null)
	    			mRadioApi.onResponse(mlist, iWholeHeader);
            
	    	} catch (Exception e) {
                mRadioApi.onError("Error when fetching Artist information");
	    	}
			break;

	    case GETPIC:
	    	try {  
		    	if(downloadingMediaFile != null && downloadingMediaFile.exists())
		    		downloadingMediaFile.delete();
		    	// The image always goes to the same cache file name, so each new picture replaces
		    	// the previous one.
		    	downloadingMediaFile = new File(iContext.getCacheDir(), "ArtistG.jpg");
		    	// If createNewFile reports the file already exists, it is deleted and created
		    	// again before writing.
		    	if (!downloadingMediaFile.createNewFile()) {
		    		downloadingMediaFile.delete();
		    	} 
		    	downloadingMediaFile.createNewFile();
		    	
		    	FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		        try {
		        	// writeTo streams the whole entity into the file; the finally closes the file
		        	// even when copying fails.
		        	rp.getEntity().writeTo(out);
		        } finally {
		        	out.close();
		        }
            
	    		if(streamFlag == 1)
	    			mInputStream.close();
                // The caller gets the literal "image" and reads the file path through
                // getArtistPic.
                mRadioApi.onResponse("image", iWholeHeader);
			}catch(Exception e)
			{
                mRadioApi.onError(e.getMessage());
			}
			break;
	    case LYRICS:
	    		try {
                    // The body is read fully as a string and then turned back into bytes with the
                    // platform default charset for the SAX parser.
                    String stResp= EntityUtils.toString(rp.getEntity());
	    		
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    ParseHandler parseHandler = new ParseHandler();
                    xr.setContentHandler(parseHandler);
                    InputStream is = new ByteArrayInputStream(stResp.getBytes());
                    xr.parse(new InputSource(is));
                    if (is != null)
                        is.close();
                    // Unlike Parse, a failure here reports onError without any onResponse.
                    if(parseHandler.getParsedData() != null) {
                        mRadioApi.onResponse(parseHandler.getParsedData(), iWholeHeader);
	    		    }
                } catch (Exception e) {
                    mRadioApi.onError(e.getMessage());
                }
	    		break;
	    case TWIT:
	    case FORGOTPASSWORD:
	    case NOTAG:		
	        try {
	            mInputStream = rp.getEntity().getContent();
	            // convertStreamToString closes the stream itself; trimming strips the newline it
	            // appends after the last line.
	            String st = convertStreamToString(mInputStream);
	            if (st != null)
                    st = st.trim();
                if (mInputStream != null)
                    mInputStream.close();
                mRadioApi.onResponse(st, iWholeHeader);
	        } catch(Exception e) {
                // On failure the caller sees an empty onResponse followed by onError.
                mRadioApi.onResponse("", "");
                mRadioApi.onError(e.getMessage());
	        }
		  break;
	    }
	}

	/** Gets the Tag Value
	*/
	private String getTagValue(String pResp, String pStartTag, String pEndTag) {
		String value ="";
		// Returns "" when either tag is absent; only the first occurrence of each is used, so the
		// end tag must come after the start tag or substring throws.
		if(pResp.contains(pStartTag) && pResp.contains(pEndTag))
		{
			value = pResp.substring(pResp.indexOf(pStartTag)+(pStartTag).length(),pResp.indexOf(pEndTag));
		}  
		return value;
	}
	/**Change xml unsafe character
	*UnsafeEntity:
	*&---> &amp;
	*'---> &apos;
	*"---> &quot;
	*<---> &lt;
	*>---> &gt;
	*/
	private String getXmlUnSafeForm(String pString)
	{
		// Unescapes in a fixed order: "&amp;amp;" first collapses to "&amp;", which the next step
		// turns into "&", so "AC&amp;amp;DC" becomes "AC&DC"; the result is trimmed and null gives
		// "".
		if(pString != null)
		return pString.replace("&amp;amp;", "&amp;").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").trim();
		else
			return "";
	}

	/** Change InputStream to String
	*/
	  private String convertStreamToString(InputStream is)
	          throws IOException {
	      String s = "";
	      if (is != null) {
	          StringBuilder sb = new StringBuilder();
	          String line;
	          try {
	              BufferedReader reader = new BufferedReader(
	                      new InputStreamReader(is, "UTF-8"));
	              // readLine drops line terminators and each line gets a "\n", so CRLF becomes LF
	              // and the result ends with a newline whenever any line was read.
	              while ((line = reader.readLine()) != null) {
	                  sb.append(line).append("\n");
	              }
	          } finally {
	              // The stream is closed here even when reading fails, before the exception
	              // propagates.
	              is.close();
	          }
	          s = sb.toString();
	      }
	      return s;
	  }

	/** Parse and get a list of object
	*/
	private ArrayList<HashMap<String, String>> Parse(InputStream pIs) {
		// Stays null when parsing throws; both callers treat null as an empty list.
		ArrayList<HashMap<String, String>> list = null;
		try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            ParseHandler parseHandler = new ParseHandler();
            xr.setContentHandler(parseHandler);

            // The SAX parser reads the stream to the end while ParseHandler collects the rows.
            xr.parse(new InputSource(pIs));
            if(parseHandler.getParsedData() != null) {
                list = parseHandler.getParsedData();
            }
		} catch (Exception e) {
            // Parse errors are reported here, so a caller may see onError followed by onResponse
            // with an empty list.
            mRadioApi.onError(e.getMessage());
		}
		return list;
	}
}
