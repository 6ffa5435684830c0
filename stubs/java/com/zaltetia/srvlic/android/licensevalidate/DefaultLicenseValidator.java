// Stand-in for the licence service's client library (com.zaltetia.srvlic), which is not available: it always refuses.
package com.zaltetia.srvlic.android.licensevalidate;

import android.content.Context;

import com.zaltetia.srvlic.android.licensevalidate.name.IModuleNameComparer;

/** Validates a licence request; this stand-in refuses every one. */
public class DefaultLicenseValidator {

	private IModuleNameComparer nameComparer;

	public DefaultLicenseValidator(Context context) {
	}

	public void setNameComparer(IModuleNameComparer nameComparer) {
		this.nameComparer = nameComparer;
	}

	public boolean validate(byte[] request) throws Exception {
		throw new Exception("licence service not available (stand-in refuses every licence)");
	}
}
