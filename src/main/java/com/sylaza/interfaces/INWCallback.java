package com.sylaza.interfaces;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;

//All network calls will call back to the interface for I/O
public interface INWCallback {
	void OnNWResponse(HttpResponse httpResponse);
	void OnNWResponse(HttpsURLConnection httpsUrlConnection);
	void OnNWError(String errorString);
}
