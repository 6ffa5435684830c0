/*
 * Shares one manager that throttles Wi-Fi scans and caches their results. registerReceiver2 and
 * unregisterReceiver2 are reference counted, so a single receiver stays registered on the
 * application context while any caller holds it. When the system reports results, the receiver
 * caches them, and getScanResults prefers that cache over a direct query. When Wi-Fi is off, no
 * results are returned.
 */
package com.mirora.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pellatec.tiles.Logger;

import java.util.List;

public class WifiScanManager {
    static final String TAG = "TKWifiManager";
    private static WifiScanManager instance = null;
    
    private Context context;
    private WifiManager wifiManager;
    private ScanResultReceiver scanReceiver = new ScanResultReceiver();
    private List<ScanResult> scanResults;
    private long lastScanTime;
    private boolean scanStarted = true;
    
    private int receiverRefCount = 0;
    
    /**
     * The context passed on the first call is kept; later arguments are ignored.
     */
    public static WifiScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiScanManager(context);
        }
        return instance;
    }
    
    private WifiScanManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * 注册wifi BroadcastReceiver
     */
    public void registerReceiver2() {
        synchronized(this) {
            if (receiverRefCount == 0) {
                context.getApplicationContext().registerReceiver(scanReceiver, 
                        new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            receiverRefCount++;
        }
    }
    
    /**
     * 反注册wifi BroadcastReceiver
     */
    public void unregisterReceiver2() {
        synchronized(this) {
            receiverRefCount--;
            // An unregister without a matching register clamps the count back to 0 instead of
            // unregistering.
            if (receiverRefCount < 0) {
                receiverRefCount = 0;
                return;
            }
            if (receiverRefCount == 0) {
                context.getApplicationContext().unregisterReceiver(scanReceiver);
            }
        }
    }
    
    /**
     * 获取WifiScanResult
     */
    public List<ScanResult> getScanResults() {
        if (wifiManager.isWifiEnabled()) {
            if (scanResults == null) {
                return wifiManager.getScanResults();
            } else {
                return scanResults;
            }
        } else {
            return null;
        }
    }
    
    /**
     * 请求wifi扫描
     * 
     * @param timeout 最小扫描时间间隔
     */
    public boolean requestScan(long timeout) {
        // Throttles by wall-clock time: with timeout 10000 and a scan at 0, a call at 4000 returns
        // false and one at 12000 proceeds. The time is recorded before the Wi-Fi check, so
        // attempts while Wi-Fi is disabled also restart the interval.
        long current = System.currentTimeMillis();
        if (current - lastScanTime < timeout) {
            return false;
        }
        lastScanTime = current;
        
        if (wifiManager.isWifiEnabled()) {
            boolean result = wifiManager.startScan();
            synchronized (this) {
                scanStarted = result;  
            }
            return result;
        } else {
            // With the cache cleared, getScanResults falls back to a direct query once Wi-Fi is on
            // again.
            scanResults = null;
            return false;
        }
    }
    
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }
    
    private class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive()");
            synchronized (this) {
                scanStarted = false;
            }
            
            if (wifiManager.isWifiEnabled()) {
                scanResults = wifiManager.getScanResults();
            }
        }   
    }
}
