package com.sylaza.utility;

/**
 * This Class Parse URL String
 */
public class URLParser {
    private String addr;
    private String res;
    private int port;

    /**
     * @param url The URL to parse
     */
    public URLParser(String url) {
    	
    	int slash = url.indexOf('/');
    	// a port follows a colon in the host part only
    	int colon = (slash == -1 ? url : url.substring(0, slash)).indexOf(':');

    	if (colon == -1) {
    		port = 80; //default port for http
    		if (slash == -1) {
    			res = "/";
    			addr = url;
    		} else {
    			res = url.substring(slash);
    			addr = url.substring(0, slash);
    		}
    	} else {
    		addr = url.substring(0, colon);

    		if (slash == -1) {
    			port = Integer.parseInt(url.substring(colon+1));
    			res = "/";
    		} else {
    			port = Integer.parseInt(url.substring(colon+1, slash));
    			res = url.substring(slash);
    		}
    	}
        
    }
    
    /**
     * @return The address
     */
    public String getAddress() {
        return addr;
    }
    
    /**
     * @return The resource
     */
    public String getResource() {
        return res;
    }
    
    /**
     * @return The port
     */
    public int getPort() {
        return port;
    }
}
