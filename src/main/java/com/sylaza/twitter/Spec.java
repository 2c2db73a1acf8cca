/*
 * Reads a class-path properties file and builds one OAuth 1.0a service from it: both token
 * endpoints, the authorize URL, the consumer key and secret and the callback, handed back wrapped
 * in Scribe.
 */
package com.sylaza.twitter;

import com.sylaza.oauth.proto.Scribe;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

import java.io.InputStream;
import java.util.Properties;

/**
 * Builds the OAuth service of a properties file on the class path.
 */
public class Spec {

	public static Scribe createFrom(String pPropertiesFile) {
		final Properties props = new Properties();
		try {
			InputStream in = Spec.class.getClassLoader().getResourceAsStream(pPropertiesFile);
			// A missing resource leaves in null, so load throws and the catch reports the file
			// name.
			props.load(in);
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("Could not read " + pPropertiesFile, e);
		}
		DefaultApi10a api = new DefaultApi10a() {
			public String getRequestTokenEndpoint() {
				return props.getProperty("request.token.url");
			}

			public String getAccessTokenEndpoint() {
				return props.getProperty("access.token.url");
			}

			public String getAuthorizationUrl(Token pToken) {
				// The token is appended as is, so authorize.url must end where the token value
				// belongs.
				return props.getProperty("authorize.url") + pToken.getToken();
			}
		};
		return new Scribe(new ServiceBuilder().provider(api).apiKey(props.getProperty("consumer.key"))
				.apiSecret(props.getProperty("consumer.secret")).callback(props.getProperty("callback")).build());
	}
}
