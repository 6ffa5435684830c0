/*
 * Holds public, mutable settings with defaults; callers read and assign the fields directly, since
 * there are no accessors or checks.
 */
package com.mirora;

public class AppConfig {

	public boolean enabled = true;

	public String ezmapName = "ezmap";

	/**
	 * The url to locate the phone
	 */
	public String locateUrl = "position.example/locate_me";

	public boolean offlineMode = false;

	public boolean useCache = false;

	public String serverKey = "";

	public String userId = "";

	public int retryTimes = 5;
	
	
	public int minZoom = 3;
	public int maxZoom = 19;
	
	public String drawableDir = "drawable/";
}
