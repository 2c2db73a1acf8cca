/*
 * Performs one HTTPS GET or POST with HttpsURLConnection on a worker thread and hands the
 * connected connection, not its body, to the INWCallback. get and post refuse to start when
 * DbStoreWrapper reports cellular blocked and Wi-Fi is inactive, and they report that error on the
 * caller's thread. Otherwise they store the URL, header and form parameters in fields that run and
 * send read. The callback reads the reply itself, for example with read.
 */
package com.sylaza.http;

import android.content.Context;
import android.os.Looper;

import com.sylaza.R;
import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.interfaces.INWCallback;
import com.sylaza.utility.Use;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

//Opens an HTTPS connection on its own thread and hands it to the callback.
public class SecuredHttp extends Thread {

	INWCallback iCallback = null;
	Context iContext;
	String mUrl = "";
	Header mHeader = null;
	List<NameValuePair> mParams = null;

	public SecuredHttp(INWCallback pCallback, Context pContext) {
		iContext = pContext;
		iCallback = pCallback;
		// Runs after iCallback is assigned, so a TLS setup failure can be reported. It changes
		// process-wide HttpsURLConnection defaults that apply to every connection, not only this
		// one.
		trustCertificate();
	}

	public void get(String pUrl) {
		if (DbStoreWrapper.isCellularBlocked()
				&& Use.isWiFiActive(iContext) == false) {
			iCallback.OnNWError(iContext.getString(R.string.errnonwifi));
			return;
		} else {
			mUrl = pUrl;
			start();
		}
	}

	public void post(String pUrl, Header pHeader, List<NameValuePair> params) {
		if (DbStoreWrapper.isCellularBlocked()
				&& Use.isWiFiActive(iContext) == false) {
			iCallback.OnNWError(iContext.getString(R.string.errnonwifi));
			return;
		} else {
			mUrl = pUrl;
			mHeader = pHeader;
			mParams = params;
			start();
		}
	}

	public void run() {
		Looper.prepare();
		try {
			HttpsURLConnection aHttpsUrlConnection = (HttpsURLConnection) new URL(
					mUrl).openConnection();
			send(aHttpsUrlConnection);
			int responseCode = aHttpsUrlConnection.getResponseCode();
			// retry once when no valid response code was received
			if (responseCode == -1) {
				aHttpsUrlConnection.disconnect();
				aHttpsUrlConnection = (HttpsURLConnection) new URL(mUrl)
						.openConnection();
				send(aHttpsUrlConnection);
			}
			iCallback.OnNWResponse(aHttpsUrlConnection);
			return;
		} catch (IOException e) {
			iCallback.OnNWError(iContext.getString(R.string.errconinternet));
		}
	}

	// Connects; a post sends its header, and its parameters as a UTF-8 form body
	private void send(HttpsURLConnection pConnection) throws IOException {
		if (mHeader != null)
			pConnection.setRequestProperty(mHeader.getName(), mHeader.getValue());
		// A non-null parameter list makes this a POST. The properties and the method must be set
		// before getOutputStream, because that call opens the connection.
		if (mParams != null) {
			UrlEncodedFormEntity form = new UrlEncodedFormEntity(mParams, "UTF-8");
			pConnection.setRequestMethod("POST");
			pConnection.setDoOutput(true);
			pConnection.setRequestProperty("Content-Type", form.getContentType().getValue());
			form.writeTo(pConnection.getOutputStream());
		}
		pConnection.connect();
	}

	/**
	 * Copies the stream one byte at a time until -1, closes both streams even when reading fails,
	 * and decodes with the platform default charset.
	 */
	public String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data;
		try {
			while (true) {
				int nbyte = is.read();
				if (nbyte == -1)
					break;
				bos.write(nbyte);
			}
		} finally {
			data = bos.toByteArray();
			bos.close();
			is.close();
		}

		return new String(data);
	}

	public void trustCertificate() {

		// Install a TLS context that uses the platform's default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setFollowRedirects(true);
		} catch (Exception e) {
			iCallback.OnNWError(iContext.getString(R.string.errconinternet));
		}
	}
}
