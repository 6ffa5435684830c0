package com.mirora.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.mirora.device.AppConfig;
import com.mirora.device.DisplayInfo;
import com.mirora.map.GeoPoint2;
import com.mirora.protocol.CellInfo;
import com.mirora.protocol.StatsRecorder;
import com.mirora.service.GlobalSettings;
import com.mirora.service.AppLocationManager;

import java.util.ArrayList;

/**
 * TKLocationManager combines fixes from the platform GPS and network
 * providers and from the motion monitor into a single location, which is
 * passed to the registered <tt>LocationCallback</tt>s. GPS and network
 * updates are requested while at least one listener needs them. A GPS fix is
 * preferred while it was received in the current cell or is younger than the
 * configured cache age; otherwise the smoothed motion fix or the network fix
 * of the current cell is used.
 */
public class TKLocationManager {
    static final String TAG = "TKLocationManager";
    private static TKLocationManager instance = null;
    private LocationConfig config;
    private AppLocationManager motionMonitor;
    private Location lastGoodLocation = null;
    private TKLocation gpsFix = null;
    private TKLocation networkFix = null;
    private TKLocation smoothedFix = null;
    private StatsRecorder statsRecorder;
    private ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>();
    private Object lock = new Object();
    private LocationManager locationManager;
    private LocationListener networkListener;
    private LocationListener gpsListener;
    private Location lastReported;
    private static final int SOURCE_GPS = 0;
    private static final int SOURCE_NETWORK = 1;
    private static final int SOURCE_FORCE = 2;
    private int gpsUsers = 0;
    private int networkUsers = 0;
    private int keepAliveCount = 0;
    private int motionUsers = 0;

    /**
     * A location fix together with the cell it was received in and a
     * timestamp.
     */
    public static class TKLocation {
        /**
         * Location area code of the serving cell, or -1 if unknown.
         */
        int lac = -1;

        /**
         * Id of the serving cell, or -1 if unknown.
         */
        int cid = -1;

        /**
         * The time at which the fix was recorded, in milliseconds; 0 or -1 if
         * unknown.
         */
        public long time = 0;

        /**
         * The location, as reported by the platform.
         */
        public Location location;

        public TKLocation(Location location) {
            this(location, -1, -1, 0);
        }

        public TKLocation(Location location, int lac, int cid, long time) {
            this.location = location;
            this.lac = lac;
            this.cid = cid;
            this.time = time;
        }

        @Override
        public String toString() {
            return "TKLocation[lac=" + lac + ", cid=" + cid + ", time=" + time + ", location=" + location + "]";
        }
    }

    public class PlatformLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            CellInfo cell = AppConfig.getCellInfo();
            int cid = cell.cid;
            int lac = cell.lac;

            // Only GPS fixes with accuracy strictly below the configured threshold are used; other
            // GPS fixes fall through to the network check and are dropped.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)
                    && location.getAccuracy() < config.accuracyThreshold) {

                // Every branch assigns the same value, so lastGoodLocation always ends up as this
                // fix.
                if (lastGoodLocation == null) {
                    lastGoodLocation = location;
                } else if (lastGoodLocation.distanceTo(location) > 5000.0f) {
                    lastGoodLocation = location;
                } else if (lastGoodLocation.distanceTo(location) > 500.0f) {
                    lastGoodLocation = location;
                }

                // The GPS fix is stamped with the wall-clock receive time and the current cell,
                // which selectAndNotify later compares against the cache age and the serving cell.
                gpsFix = new TKLocation(location, lac, cid, System.currentTimeMillis());
                DisplayInfo.mapSource = gpsFix;
                selectAndNotify(SOURCE_GPS);
            } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                // Network fixes get time -1, so they are matched only by cell, never by age.
                networkFix = new TKLocation(location, lac, cid, -1);
                TKLocation fix = smoothedFix;
                // A network fix is announced only while the motion estimate is absent or marked
                // with the "error" provider; otherwise the next motion update carries it.
                if (fix == null || fix.location.getProvider().equals("error")) {
                    selectAndNotify(SOURCE_NETWORK);
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Filters the fixes delivered by the motion monitor. A fix is accepted
     * when the speed implied from the last accepted fix stays within a
     * threshold derived from the recent average speed; otherwise it is held
     * as a candidate until later fixes confirm or reject it. The outcome is
     * stored as the smoothed fix.
     */
    public class SmoothingLocationListener implements LocationListener {
        private static final double MIN_SPEED_KMH = 0.09;
        private static final double DEFAULT_RADIUS_METERS = 55.0;
        private static final double MIN_RADIUS_METERS = 30.0;
        private static final double MAX_RADIUS_METERS = 800.0;
        private double speedScale = 1;
        private double speedThreshold = DEFAULT_RADIUS_METERS;
        private TKLocation lastFix = null;
        private TKLocation candidateFix = null;

        private double distanceSum = 0;
        private double timeSum = 0;

        private double expandThreshold(double range) {
            return 1.5 * range + 10;
        }

        /**
         * Exponentially weighted sums with decay 0.75, capped to a four-minute window. Speed is
         * 3600 * meters / millis, i.e. km/h; the threshold is that speed divided by 0.3 and
         * clamped to 30..800. Example: 100 m in 10000 ms gives 36 km/h and a threshold of 120.
         */
        private void updateAverages(double meters, long timeMillis) {
            double smoothingFactor_0_1 = 0.3;
            double alpha = 0.75;

            distanceSum = alpha * distanceSum + meters;
            timeSum = alpha * timeSum + timeMillis;

            if (timeSum > 4 * 60 * 1000) {
                // Scale the distance down with the time so the average speed is unchanged by the
                // cap.
                distanceSum *= (4 * 60 * 1000) / timeSum;
                timeSum = 4 * 60 * 1000;
            }

            double avgSpeedKmh = 3600 * distanceSum / timeSum;
            speedThreshold = avgSpeedKmh / smoothingFactor_0_1;
            if (speedThreshold < MIN_RADIUS_METERS) {
                speedThreshold = MIN_RADIUS_METERS;
            } else if (speedThreshold > MAX_RADIUS_METERS) {
                speedThreshold = MAX_RADIUS_METERS;
            }
        }

        /**
         * Only intervals above 2 ms grow the scale, by at most 1 per call (200 / threshold, capped
         * at 1); the scale never drops below 1 here.
         */
        private void adjustScale(long delta) {
            if (delta > 2) {
                double max = 200;
                double ds = max / speedThreshold;
                if (ds > 1) {
                    ds = 1;
                }
                speedScale += ds;
                if (speedScale < 1.0) {
                    speedScale = 1;
                }
            }
        }

        /**
         * Each rejected jump shrinks the scale by 30%; below 0.5 the smoothed fix reports the last
         * accepted location instead of the estimate.
         */
        private void decayScale() {
            speedScale *= 0.7;
        }

        /**
         * Returns km/h from meters over milliseconds; timeMillis must be positive or the result is
         * infinite or NaN.
         */
        private double computeSpeed(Location locA, Location locB, double timeMillis) {
            return 3600 *
                    GeoPoint2.greatCircleMeters(
                            locA.getLatitude(),
                            locA.getLongitude(),
                            locB.getLatitude(),
                            locB.getLongitude())
                    / timeMillis;
        }

        public void onLocationChanged(Location location) {
            long now = System.currentTimeMillis();
            Location estimate = location;
            // The first fix, a null fix, or a zero or negative elapsed time skips filtering and
            // uses the raw location.
            if (lastFix != null && location != null && now - lastFix.time > 0) {
                double meters = GeoPoint2.greatCircleMeters(
                        lastFix.location.getLatitude(), lastFix.location.getLongitude(),
                        location.getLatitude(), location.getLongitude());

                double speed = computeSpeed(lastFix.location, location, now - lastFix.time);
                // Near-stationary update: confirms a pending candidate as a zero-distance sample,
                // else only grows the scale.
                if (speed < MIN_SPEED_KMH) {
                    if (candidateFix != null) {
                        estimate = location;
                        updateAverages(0, 60000 / 10);
                        adjustScale(now - lastFix.time);
                        lastFix = new TKLocation(estimate, -1, -1, now);
                        candidateFix = null;
                    } else {
                        adjustScale(now - lastFix.time);
                    }
                } else if (speed <= speedThreshold) {
                    if (candidateFix != null) {
                        candidateFix = null;
                    }
                    estimate = location;
                    updateAverages(meters, now - lastFix.time);
                    adjustScale(now - lastFix.time);
                    lastFix = new TKLocation(estimate, -1, -1, now);
                } else {
                    decayScale();
                    // First jump beyond the threshold is held as a candidate and the last accepted
                    // location is reported meanwhile.
                    if (candidateFix == null) {
                        candidateFix = new TKLocation(location, -1, -1, now);
                        estimate = lastFix.location;
                    } else {
                        // Sentinel so a candidate with no elapsed time is treated as too fast.
                        double candidateSpeed = 9e9;
                        if (now - candidateFix.time > 0) {
                            candidateSpeed = computeSpeed(candidateFix.location, location, now - candidateFix.time);
                        }
                        if (candidateSpeed < MIN_SPEED_KMH) {
                            candidateFix = new TKLocation(location, -1, -1, now);
                            estimate = lastFix.location;

                            // After repeated rejections, with the scale below 0.1, accept the
                            // stationary candidate outright.
                            if (speedScale < 0.1) {
                                timeSum = timeSum + now - candidateFix.time;
                                candidateFix = null;
                                estimate = location;
                                lastFix = new TKLocation(estimate, -1, -1, now);
                            }
                        } else if (candidateSpeed <= speedThreshold) {

                            decayScale();

                            if (speedScale < 1) {
                                distanceSum += GeoPoint2.greatCircleMeters(
                                        candidateFix.location.getLatitude(), candidateFix.location.getLongitude(),
                                        location.getLatitude(), location.getLongitude());
                                timeSum = timeSum + now - candidateFix.time;
                                candidateFix = null;
                                estimate = location;
                                lastFix = new TKLocation(estimate, -1, -1, now);
                            } else {
                                candidateFix = new TKLocation(location, -1, -1, now);
                                estimate = lastFix.location;
                            }
                        } else {
                            // Both the jump to the candidate and the move since it exceed the
                            // threshold; widen the threshold by 1.5x + 10 from the slower of the
                            // two speeds.
                            double actual = computeSpeed(lastFix.location, candidateFix.location,
                                    candidateFix.time - lastFix.time);
                            double oldThresh = speedThreshold;
                            speedThreshold = expandThreshold(Math.min(actual, candidateSpeed));
                            // If widening from the old threshold would give more, the jump is
                            // accepted with the current estimate.
                            if (expandThreshold(oldThresh) > speedThreshold) {
                                candidateFix = null;
                                updateAverages(meters, now - lastFix.time);
                                adjustScale(now - lastFix.time);
                                lastFix = new TKLocation(estimate, -1, -1, now);
                            } else {
                                speedThreshold = expandThreshold(oldThresh);
                                if (actual < speedThreshold) {
                                    // the candidate is confirmed and becomes the last accepted fix
                                    estimate = candidateFix.location;
                                    distanceSum += GeoPoint2.greatCircleMeters(
                                            lastFix.location.getLatitude(), lastFix.location.getLongitude(),
                                            candidateFix.location.getLatitude(), candidateFix.location.getLongitude());
                                    timeSum = timeSum + candidateFix.time - lastFix.time;
                                    if (speedScale < 1) {
                                        speedScale = 1;
                                    }
                                    lastFix = new TKLocation(estimate, -1, -1, candidateFix.time);
                                    candidateFix = new TKLocation(location, -1, -1, now);
                                } else {
                                    candidateFix = new TKLocation(location, -1, -1, now);
                                    estimate = lastFix.location;
                                }
                            }
                        }
                    }
                }
            }

            // Ensures lastFix exists after the first non-null update so later calls can filter.
            if (estimate != null) {
                if (lastFix == null) {
                    lastFix = new TKLocation(estimate, -1, -1, now); 
                }

                if (speedScale < 0.5) {
                    smoothedFix = new TKLocation(lastFix.location, -1, -1, now);
                } else {
                    smoothedFix = new TKLocation(estimate, -1, -1, now);
                }
            } else {
                smoothedFix = null;
            }
            // Forced notify so listeners hear from the motion path even when the location is
            // unchanged.
            selectAndNotify(SOURCE_FORCE);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than AVAILABLE drops the motion estimate so selection falls back to
            // GPS or network.
            if (status != LocationProvider.AVAILABLE) {
                smoothedFix = null;
            }
            selectAndNotify(SOURCE_FORCE);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

    }

    /**
     * Update rate and distance, cache age, GPS accuracy threshold and request timeout. Changing
     * rate or distance through setConfig re-registers active providers.
     */
    public class LocationConfig {
        private int minTimeMillis      = 10;
        private int minDistance        = 10;
        private int cacheMaxAgeMillis  = 1 * 60 * 1000;
        private int accuracyThreshold  = 2 * 1000;
        private int requestTimeoutMillis = 6000;

        public LocationConfig copy(LocationConfig config) {
            LocationConfig copy = new LocationConfig();
            copy.accuracyThreshold = config.accuracyThreshold;
            copy.cacheMaxAgeMillis = config.cacheMaxAgeMillis;
            copy.minDistance = config.minDistance;
            copy.minTimeMillis = config.minTimeMillis;
            copy.requestTimeoutMillis = config.requestTimeoutMillis;
            return copy;
        }

        /**
         * @param minTimeMillis minimum interval between location updates, in
         *            milliseconds
         */
        public void setMinTimeMillis(int minTimeMillis) {
            this.minTimeMillis = minTimeMillis;
        }

        /**
         * @param minDistance minimum distance between location updates, in
         *            meters
         */
        public void setMinDistance(int minDistance) {
            this.minDistance = minDistance;
        }

        /**
         * @param cacheMaxAgeMillis maximum age of cached GPS fix to use
         */
        public void setCacheMaxAgeMillis(int cacheMaxAgeMillis) {
            this.cacheMaxAgeMillis = cacheMaxAgeMillis;
        }

        /**
         * @param accuracyThreshold ignore GPS fixes worse than this value, in
         * meters.
         */
        public void setAccuracyThreshold(int accuracyThreshold) {
            this.accuracyThreshold = accuracyThreshold;
        }

        /**
         * @param requestTimeoutMillis request timeout published to
         *            <tt>GlobalSettings</tt> when this config is applied.
         */
        public void setRequestTimeoutMillis(int requestTimeoutMillis) {
            this.requestTimeoutMillis = requestTimeoutMillis;
        }

        public int getRequestTimeoutMillis() {
            return requestTimeoutMillis;
        }

        /**
         * @return minimum interval between location updates, in milliseconds
         */
        public int getMinTimeMillis() {
            return minTimeMillis;
        }

        /**
         * @return minimum distance between location updates, in meters
         */
        public int getMinDistance() {
            return minDistance;
        }

        /**
         * @return maximum age of cached GPS fix to use
         */
        public int getCacheMaxAgeMillis() {
            return cacheMaxAgeMillis;
        }

        /**
         * @return ignore GPS fixes worse than this value, in meters.
         */
        public int getAccuracyThreshold() {
            return accuracyThreshold;
        }

    }

    /**
     * Lazily created singleton; the check is unsynchronized, so first use must happen on one
     * thread.
     */
    public static TKLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TKLocationManager(context);
        }
        return instance;
    }

    private TKLocationManager(Context context) {
        this.config = new LocationConfig();
        GlobalSettings.requestTimeoutMillis = config.getRequestTimeoutMillis();
        this.statsRecorder = StatsRecorder.getInstance(context);
        this.motionMonitor = new AppLocationManager(context);
        motionMonitor.addListener(new SmoothingLocationListener());
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new PlatformLocationListener();
        // Separate listener instances so each provider can be removed on its own.
        networkListener = new PlatformLocationListener();
    }

    private void requestUpdates(String provider, LocationListener listener) {
        // Providers absent on the device are silently skipped.
        if (locationManager.getAllProviders().contains(provider)) {
            locationManager.requestLocationUpdates(provider,
                    config.minTimeMillis,
                    config.minDistance,
                    listener);
        }
    }

    /**
     * The provider argument is unused; all updates for the listener are removed.
     */
    private void removeUpdates(String provider, LocationListener listener) {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * @param config set the configuration for this instance.
     */
    public void setConfig(LocationConfig config) {
        if (config == null) {
            config = new LocationConfig();
        }
        // Compared against the old config before replacing it; only rate or distance changes
        // require re-registration.
        boolean needUpdates = (config.minDistance != this.config.minDistance) ||
                (config.minTimeMillis != this.config.minTimeMillis);

        this.config = config;
        GlobalSettings.requestTimeoutMillis = this.config.requestTimeoutMillis;

        if (gpsUsers > 0 && needUpdates) {
            removeUpdates(LocationManager.GPS_PROVIDER, gpsListener);
            requestUpdates(LocationManager.GPS_PROVIDER, gpsListener);
        }

        if (networkUsers > 0 && needUpdates) {
            removeUpdates(LocationManager.NETWORK_PROVIDER, networkListener);
            requestUpdates(LocationManager.NETWORK_PROVIDER, networkListener);
        }
    }

    /**
     * @return the current <tt>LocationConfig</tt> for this instance.
     */
    public LocationConfig getConfig() {
        return config;
    }

    /**
     * Same as <tt>setKeepAlive(true)</tt>.
     */
    public void enableKeepAlive() {
        setKeepAlive(true);
    }

    /**
     * If isEnabled is true, counts one more keep-alive user; the stats
     * recorder's keep-alive is started for the first one.
     * 
     * @param isEnabled true to count a keep-alive user; false to do nothing
     */
    public void setKeepAlive(boolean isEnabled) {
        synchronized (lock) {
            if (isEnabled) {
                // Reference count: the recorder is started only on the 0 to 1 transition.
                if (keepAliveCount == 0) {
                    statsRecorder.startKeepAlive();
                }
                keepAliveCount++;
            }
        }
    }

    /**
     * Adds a <tt>LocationCallback</tt> as a listener that will receive position
     * updates, activating GPS, network and the motion monitor.
     * 
     * @param l The LocationCallback that will receive callbacks
     */
    public void addListener(LocationCallback l) {
        addListenerWithFlags(l, true, true, true);
    }

    /**
     * Adds a <tt>LocationCallback</tt> as a listener that will receive position
     * updates. If true is passed for any of the booleans, the specified data
     * source will be activated.
     * 
     * @param l The <tt>LocationCallback</tt> to add as a listener
     * @param useGps true if we should activate the platform GPS provider
     * @param useNetwork true if we should activate the platform network
     *            provider
     * @param useMotion true if we should activate the motion monitor
     */
    public void addListenerWithFlags(LocationCallback l, boolean useGps, boolean useNetwork, boolean useMotion) {
        synchronized (lock) {
            if (useGps) {
                if (gpsUsers == 0) {
                    requestUpdates(LocationManager.GPS_PROVIDER, gpsListener);
                }
                gpsUsers++;
            }
            if (useNetwork) {
                if (networkUsers == 0) {
                    requestUpdates(LocationManager.NETWORK_PROVIDER, networkListener);
                }
                networkUsers++;
            }
            if (useMotion) {
                if (motionUsers == 0) {
                    motionMonitor.connect();
                    statsRecorder.startMotion();
                }
                motionUsers++;
            }
            // Clearing lastReported makes the next selection notify even if the location is
            // unchanged.
            lastReported = null;
            if (l != null) {
                // Remove then add keeps each callback once and moves it to the end.
                listeners.remove(l);
                listeners.add(l);
            }
        }
    }

    /**
     * Removes a listener.
     * 
     * @param l The <tt>LocationCallback</tt> to remove
     */
    public void removeListener(LocationCallback l) {
        removeListenerWithFlags(l, true, true, true);
    }

    /**
     * Remove a <tt>LocationCallback</tt> from the active listeners and depending
     * on the booleans passed in, releases data sources. A source is stopped
     * when its last user is released.
     * 
     * @param l The <tt>LocationCallback</tt> to remove as a listener
     * @param useGps true if we should release the platform GPS provider
     * @param useNetwork true if we should release the platform network
     *            provider
     * @param useMotion true if we should release the motion monitor
     */
    public void removeListenerWithFlags(LocationCallback l, boolean useGps, boolean useNetwork, boolean useMotion) {
        synchronized (lock) {
            listeners.remove(l);
            if (useGps) {
                // Counts are decremented before the zero check and clamped afterwards, so extra
                // removals neither go negative nor stop the source twice.
                gpsUsers--;
                if (gpsUsers == 0) {
                    removeUpdates(LocationManager.GPS_PROVIDER, gpsListener);
                }
                if (gpsUsers < 0) {
                    gpsUsers = 0;
                }
            }
            if (useNetwork) {
                networkUsers--;
                if (networkUsers == 0) {
                    removeUpdates(LocationManager.NETWORK_PROVIDER, networkListener);
                }
                if (networkUsers < 0) {
                    networkUsers = 0;
                }
            }
            if (useMotion) {
                motionUsers--;
                if (motionUsers == 0) {
                    motionMonitor.disconnect();
                    statsRecorder.stopMotion();
                }
                if (motionUsers < 0) {
                    motionUsers = 0;
                }
            }
        }
    }

    /**
     * Same as <tt>clearKeepAlive(true)</tt>.
     */
    public void disableKeepAlive() {
        clearKeepAlive(true);
    }

    /**
     * If isAlive is true, counts one keep-alive user less; the stats
     * recorder's keep-alive is stopped when the count reaches zero.
     * 
     * @param isAlive true to release a keep-alive user; false to do nothing
     */
    public void clearKeepAlive(boolean isAlive) {
        synchronized (lock) {
            if (isAlive) {
                keepAliveCount--;
                if (keepAliveCount == 0) {
                    statsRecorder.stopKeepAlive();
                }
                if (keepAliveCount < 0) {
                    keepAliveCount = 0;
                }
            }
        }
    }

    /**
     * Picks the location to report. A GPS trigger reports GPS. Otherwise GPS wins if it came from
     * the current known cell or is younger than cacheMaxAgeMillis; next the motion estimate, or
     * the network fix of the current cell if more accurate; else null.
     */
    private void selectAndNotify(int trigger) {
        synchronized (lock) {
            Location location = null;

            TKLocation gps = gpsFix;
            TKLocation estimate = smoothedFix;
            TKLocation cellid = networkFix;

            if (trigger == SOURCE_GPS) {
                if (gps == null) {
                    location = null;
                } else {
                    location = gps.location;
                }
            } else if (trigger == SOURCE_FORCE || trigger == SOURCE_NETWORK) {
                CellInfo cellInfo = AppConfig.getCellInfo();
                int lac = cellInfo.lac;
                int cid = cellInfo.cid;
                // lac and cid must both be positive for the cell match, so an unknown cell never
                // matches a GPS fix stamped with -1.
                if (gps != null &&
                        (((lac > 0 && cid > 0) && lac == gps.lac && cid == gps.cid)
                            || (Math.abs(System.currentTimeMillis() - gps.time) < config.cacheMaxAgeMillis))) {
                    location = gps.location;
                } else {
                    boolean hasMotion = estimate != null && !estimate.location.getProvider().equals("error");
                    boolean hasCellid = cellid != null && lac == cellid.lac && cid == cellid.cid;
                    if (hasMotion) {
                        if (hasCellid) {
                            // Larger accuracy value means a worse fix, so the network fix is
                            // chosen when it is tighter.
                            if (estimate.location.getAccuracy() > cellid.location.getAccuracy()) {
                                location = cellid.location;
                            } else {
                                location = estimate.location;
                            }
                        } else {
                            location = estimate.location;
                        }
                    } else {
                        if (hasCellid) {
                            location = cellid.location;
                        } else {
                            location = null;
                        }
                    }
                }
            }
            // notify when the selected location changed or the update is forced
            if (lastReported != location || lastReported == null 
                    || location == null || !(Math.abs(lastReported.getLatitude() - location.getLatitude()) < 0.00001)
                    || !(Math.abs(lastReported.getLongitude() - location.getLongitude()) < 0.00001)
                    || !(Math.abs(lastReported.getAccuracy() - location.getAccuracy()) < 0.00001f)
                    || !(Math.abs(lastReported.getSpeed() - location.getSpeed()) < 0.00001f)
                    || !(Math.abs(lastReported.getAltitude() - location.getAltitude()) < 0.00001)
                    || !(Math.abs(lastReported.getBearing() - location.getBearing()) < 0.00001) 
                    || SOURCE_FORCE == trigger) {
                lastReported = location;
                // Callbacks run while holding the lock; they iterate over a copy, so one that adds
                // or removes a listener from here does not affect this round.
                for (LocationCallback l : new ArrayList<LocationCallback>(listeners)) {
                    l.onLocationResult(location);
                }
            }
        }
    }

    /**
     * Computes the great-circle distance in meters between the two specified
     * points on a sphere with a radius of 6378.137 km and stores it in the
     * first element of results. The array is first passed to
     * <tt>Location.distanceBetween</tt>, which also fills further elements.
     * 
     * @param lat1 latitude of the first point
     * @param lng1 longitude of the first point
     * @param lat2 latitude of the second point
     * @param lng2 longitude of the second point
     * @param results the first element of this array is set to the computed
     *            distance in meters.
     * @throws IllegalArgumentException if results is null or empty
     */
    public static void computeDistance(double lat1, double lng1, double lat2, double lng2, float[] results) {
        if (results==null || results.length < 1) {
            throw new IllegalArgumentException("results is null or has length < 1");
        }
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);

        // Earth radius in km; the result overwrites the platform distance in results[0] while the
        // bearings filled by distanceBetween remain in later elements.
        double R = 6378.137;
        lat1 = Math.toRadians(lat1);
        lng1 = Math.toRadians(lng1);
        lat2 = Math.toRadians(lat2);
        lng2 = Math.toRadians(lng2);
        double a = Math.abs(lat1 - lat2);
        double b  = Math.abs(lng1 - lng2);
        // Haversine: s = 2 * asin(sqrt(sin^2(dLat/2) + cos(lat1) * cos(lat2) * sin^2(dLng/2))), in
        // radians, then scaled to km and meters.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(b / 2), 2)));
        s *= R;
        results[0] = (float) (s * 1000.0);
    }

}
