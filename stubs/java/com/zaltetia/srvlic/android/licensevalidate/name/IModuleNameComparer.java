// Stand-in for the licence service's client library (com.zaltetia.srvlic), which is not available: it always refuses.
package com.zaltetia.srvlic.android.licensevalidate.name;

/** Tells whether a module named in a licence is the one being licensed. */
public interface IModuleNameComparer {
	boolean isLegalModuleName(String name);
}
