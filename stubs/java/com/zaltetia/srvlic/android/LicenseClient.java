// Stand-in for the licence service's client library (com.zaltetia.srvlic), which is not available: it always refuses.
package com.zaltetia.srvlic.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reads a licence file's bytes; they are not decoded, since the real format is not known. */
public class LicenseClient {

	public ILicense getLicense(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			out.write(buf, 0, n);
		final byte[] request = out.toByteArray();
		return () -> request;
	}
}
