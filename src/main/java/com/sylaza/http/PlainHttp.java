/*
 * Runs one GET or POST with the Apache HTTP client on its own thread and reports the outcome to an
 * INWCallback. The caller creates an instance and then calls get or post, which store the request
 * and start the thread. run executes whichever request is set and calls back on that worker
 * thread. An instance can be started only once, because a Thread cannot be started twice.
 */
package com.sylaza.http;

import android.content.Context;
import android.os.Looper;

import com.sylaza.R;
import com.sylaza.interfaces.INWCallback;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

//Use the class for GET and POST requests.
public class PlainHttp extends Thread {

	HttpClient iHC = null;
	INWCallback iCallback = null;
	HttpGet iGet = null;
	HttpPost iPost = null;
	Context iContext;

	public PlainHttp(INWCallback pCallback, Context aContext) {
		iContext = aContext;
		iCallback = pCallback;
		iHC = new DefaultHttpClient();
	}

	public void get(String pUrl, Header pHeader) {
		iGet = new HttpGet(pUrl);
		if (pHeader != null)
			iGet.addHeader(pHeader);
		start();
	}

	public void post(String pUrl, Header pHeader, List<NameValuePair> params) {
		try {
			iPost = new HttpPost(pUrl);
			if (pHeader != null)
				iPost.addHeader(pHeader);
			iPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// disable "Expect: 100-continue"
			iPost.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);
			start();
		} catch (Exception ex) {
			// A failure while building the form entity or starting the thread is reported on the
			// caller's thread, and no request is sent.
			iCallback.OnNWError(iContext.getString(R.string.errconinternet));
		}
	}

	public void run() {
		Looper.prepare();
		try {
			HttpResponse resp = null;
			if (iGet != null) {
				resp = iHC.execute(iGet);
			} else if (iPost != null) {
				resp = iHC.execute(iPost);
			} else {
				iCallback.OnNWError(iContext.getString(R.string.errrequest));
				return;
			}
			// Statuses 200, 400 and 403 all hand the response to the callback to parse; any other
			// status becomes a generic connection error.
			if (resp.getStatusLine().getStatusCode() == 200)
				iCallback.OnNWResponse(resp);
			else if (resp.getStatusLine().getStatusCode() == 403
					|| resp.getStatusLine().getStatusCode() == 400) {
				iCallback.OnNWResponse(resp);
			} else {
				iCallback
						.OnNWError(iContext.getString(R.string.errconinternet));
			}
		} catch (Exception ex) {
			iCallback.OnNWError(iContext.getString(R.string.errconinternet));
		}
	}
}
