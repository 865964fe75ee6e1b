// Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served here): the bodies of a SOAP call.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER10 = 100;
	public Object bodyIn;
	public Object bodyOut;
}
