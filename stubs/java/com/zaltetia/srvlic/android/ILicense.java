// Stand-in for the licence service's client library (com.zaltetia.srvlic), which is not available: it always refuses.
package com.zaltetia.srvlic.android;

/** A licence as read from a licence file. */
public interface ILicense {
	byte[] getLicenseRequest();
}
