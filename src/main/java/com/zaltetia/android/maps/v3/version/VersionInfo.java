/*
 * Read-only view of one release's version, type, description and errors.
 */
package com.zaltetia.android.maps.v3.version;

public interface VersionInfo extends Comparable<VersionInfo> {
	public String getVersion();

	public String getType();

	public String[] getDescription();

	public String[] getErrors();
}
