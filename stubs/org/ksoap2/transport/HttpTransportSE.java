// Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served here): posts a SOAP envelope over HTTP.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Sends bodyOut and reads the answer into bodyIn; a SOAP fault or an HTTP failure is thrown. */
	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		OutputStream out = connection.getOutputStream();
		out.write(soap.toXml().getBytes("UTF-8"));
		out.close();
		int code = connection.getResponseCode();
		try {
			soap.parse(code < 400 ? connection.getInputStream() : connection.getErrorStream());
		} catch (Exception e) {
			if (code < 400 || e instanceof IOException) {
				throw e;
			}
		}
		if (code >= 400) {
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
	}
}
