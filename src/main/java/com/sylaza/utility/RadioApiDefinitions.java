/*
 * Request building blocks for the radio service: base URLs ending in "?" and query templates
 * filled with String.format and appended to them. Paged templates take an offset and always ask
 * for 20 items, and most ask for XML replies. The fields are public static but not final, so any
 * code can reassign them.
 */
package com.sylaza.utility;

public class RadioApiDefinitions {

    // Radio Server URLs
    public static String SERVER_RADIO        = "http://api.streamhost.example/?";
    /**
     * HTTPS form of the same base, with the same trailing "?" for appending a template.
     */
    public static String SECURED_SERVER_RADIO = "https://api.streamhost.example/?";
    public static String SERVER_TWIT         = "http://licensing.streamhost.example/app/twitterStatus.php?";    
	
	public static String  SERVER_REGISTER       = "http://portal.streamhost.example/api/clientregister.php?";
	public static String  SERVER_FORGOTPASSWORD = "http://portal.streamhost.example/api/forgotpassword.php?";
	
	static public String KEY_REG 			     = "STREAMHOST:%d";
	/**
	 * Four %s slots in the order user id, password, email, country; values go in unescaped, so an
	 * "&" in one would split the query.
	 */
	static public String REG_FORMAT 		     = "USERID=%s&PASSWD=%s&EMAIL=%s&COUNTRY=%s&ACTMAILREQD=0&PRTCD=geodesic";
    
    /**
     * Arguments in order: category, offset, bitrate; with length fixed at 20, offset 40 fetches
     * the third page. A String where %d expects an int throws IllegalFormatConversionException.
     */
    public static String  GET_CHANNELSBY_CATEGORY = "rqty=get_stations_by_category&category=%s&offset=%d&length=20&br=%d&format=xml";
    public static String  GET_ALLCOUNTRY_LIST = "rqty=get_all_countries&format=xml";
    public static String  GET_CHANNELSBY_COUNTRY = "rqty=get_stations_by_country&country=%s&offset=%d&length=20&br=%d&format=xml";
    /**
     * No offset or length slots, so a search is a single unpaged request.
     */
    public static String  GET_CHANNELSBY_WORD = "rqty=search_no_login&key=%s&br=%d&format=xml";
    public static String  GET_GENRE_LIST = "rqty=get_all_genre_no_login&offset=%d&length=20&format=xml";
    /**
     * Unlike the category and country templates, offset comes before the genre id here.
     */
    public static String  GET_CHANNELSBY_GENRE = "rqty=get_stations_no_login&offset=%d&length=20&genreid=%s&br=%d&format=xml";
    
    public static String  GET_NOWPLAYING_TWIT = "username=%s&password=%s&message=%s";
    
    /**
     * The %s and %d values are joined with no separator between them.
     */
    public static String  GET_MUNDU_REGISTER   = "DATA=%s%d&format=xml";
    public static String  GET_MUNDU_LOGIN      = "rqty=login&username=%s&password=%s&format=xml";
    public static String  GET_ADD_STATION      = "rqty=add_user_station&stationname=%s&genrename=%s&br=%s&url=%s&format=xml";
    public static String  GET_DELETE_STATION   = "rqty=delete_favorite&stationid=%s&format=xml";
    public static String  GET_USER_STATIONS    = "rqty=get_user_playlist&format=xml";
    public static String  GET_ADDTO_FAVORITES  = "rqty=store_favorite&stationid=%s&format=xml";
    public static String  GET_DELETEFROM_FAVORITES  = "rqty=delete_favorite&stationid=%s&format=xml";
    
    public static String  GET_ARTISTINFORMATION  = "rqty=get_artist_info&artistname=%s&imagesize=4&format=xml";
    
    public static String  GET_TWIT_NOWPLAYING     = "username=%s&password=%s&message=%s";
   
    public static String  GET_LYRICS 	         = "rqty=get_lyrics&artistname=%s&songtitle=%s&format=xml";
    
    public static String  GET_FORGOT_PASSWORD   = "USERDATA=%s";
    
    public static String NEWS = "news";
    public static String SPORTS = "sports";
    
    public static String GET_FEATURED_LIST = "rqty=get_page&id=%s&imagesize=48x48&format=xml";
    public static enum PARSE_TG {
        STATION,
        SEARCH,
        ARTISTINFO,
        GENRE,
        COUNTRY,
        LOGIN,
        ADDSTATION,
        DELETESTATION,
        GETPIC,
        LYRICS,
        TWIT,
    	FORGOTPASSWORD,
    	FEATUREDLIST,
        NOTAG
    }
    
    public static enum ADD_OR_FAV {
    	E_FEATURED,
    	E_NONFEATURED,
    }    

}
