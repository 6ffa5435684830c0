/*
 * Mutable release record backing VersionInfo. Description and error lines are appended through the
 * add methods and returned as array snapshots.
 */
package com.zaltetia.android.maps.v3.version;

import java.util.ArrayList;

/**
 * Keep track and return a version release and its changes & errors
 */
class VersionRecord implements VersionInfo {
	final String version;
	final String type;
	final ArrayList<String> description;
	final ArrayList<String> errors;

	VersionRecord(String version, String type) {
		this.description = new ArrayList<String>();
		this.errors = new ArrayList<String>();
		this.version = version;
		this.type = type;
	}

	public boolean addDescription(String str) {
		return description.add(str);
	}

	public boolean addError(String err) {
		return errors.add(err);
	}

	public String getVersion() {
		return version;
	}

	public String[] getDescription() {
		// toArray fills a fresh array, so callers cannot change the stored list through the
		// result.
		return description.toArray(new String[0]);
	}

	public int compareWith(VersionInfo other) {
		// Compares the other version string to this one, ignoring case, so sorting puts lexically
		// higher version strings first.
		return other.getVersion().compareToIgnoreCase(this.getVersion());
	}

	public String[] getErrors() {
		return errors.toArray(new String[0]);
	}

	public String getType() {
		return type;
	}

	@Override
	public int compareTo(VersionInfo obj) {
		return compareWith(obj);
	}
}
