package com.sylaza.oauth.proto;

public enum CallType {
	// Access Token Call
	ACCESS_TOKEN, 
	
	// Request Token Call
	REQUEST_TOKEN, 
	
	// API calls
	RESOURCE;

}
