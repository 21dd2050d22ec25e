/*
 * Runs a blocking HTTP GET for a WebServiceCall's URL, stores the body string on that same call
 * object and returns it. Each call builds a fresh client, and the finally block shuts down its
 * connection manager whether the request succeeds or fails.
 */
package info.obneto.a2beasy.webservices;

import info.obneto.a2beasy.common.Settings;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Synchronous HTTP GET client for web services.
 */
public class WebServiceClient {

	public WebServiceCall callWebService(WebServiceCall webServiceCall) throws WebServiceClientException  {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(webServiceCall.getUrl());
			// Create a response handler
			ResponseHandler<String> webServiceResponseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for status codes of 300
			// and above. That failure lands in the catch below and is rethrown as
			// WebServiceClientException; setThrowable is not called on the call object.
			String response = httpclient.execute(request, webServiceResponseHandler);
			webServiceCall.setResponse(response);
		} catch (Exception e) {
			String message = "Exception occured while accessing web service or API.";
			Settings.logger.e(message, e);
			throw new WebServiceClientException(message, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return webServiceCall;
	}

}
