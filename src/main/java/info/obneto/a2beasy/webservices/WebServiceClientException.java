/*
 * Checked exception that WebServiceClient throws when a GET fails; its constructors match
 * Exception's, so the underlying cause can be kept.
 */
package info.obneto.a2beasy.webservices;

public class WebServiceClientException extends Exception {

	private static final long serialVersionUID = -4839786193257475814L;

	public WebServiceClientException(String detailMessage) {
		super(detailMessage);
	}

	public WebServiceClientException(Throwable throwable) {
		super(throwable);
	}

	public WebServiceClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
