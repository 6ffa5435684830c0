/*
 * Keeps a shared queue of cities and runs each add or remove on one background thread. An add
 * sizes the city from DownloadStatsService.serverRegions, starts each region's download with a
 * listener that tracks its bytes, and broadcasts progress. Once every region has reported
 * completion, complete drops the city from the queue and broadcasts its final state. A remove
 * drops the city from the queue and pauses all its region ids.
 */
package com.mirora.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mirora.CityInfo;
import com.mirora.MapDataDownloader;
import com.mirora.QuaneRaInfo;
import com.mirora.map.CityDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads or stops the offline data of whole cities for QuaneRaActivity: "add" queues every
 * region of the city that the server offers with MapDataDownloader, "remove" pauses them. Progress
 * and completion go out as broadcasts.
 */
public class MapDownloadService extends Service {

    public static final String ACTION_PROGRESS = "action.com.mirora.map.download.progress";
    public static final String ACTION_CITY_COMPLETE = "action.com.mirora.stats.download.city.complate";

    /** Cities queued or downloading. */
    public static final ArrayList<CityInfo> pendingCities = new ArrayList<CityInfo>();

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final CityInfo city = intent.getParcelableExtra("extra_city_info");
        final String operation = intent.getStringExtra("extra_operation_code");
        final Context context = getApplicationContext();
        if (city == null) {
            return START_NOT_STICKY;
        }
        // Only a new "add" or any "remove" goes on. An "add" for a city already queued, or any
        // other operation, returns before any work. Queue membership goes by CityInfo's equals.
        synchronized (pendingCities) {
            if ("add".equals(operation) && !pendingCities.contains(city)) {
                pendingCities.add(city);
            } else if ("remove".equals(operation)) {
                pendingCities.remove(city);
            } else {
                return START_NOT_STICKY;
            }
        }
        worker.execute(new Runnable() {
            public void run() {
                if ("add".equals(operation)) {
                    add(context, city);
                } else {
                    // Pauses every region id the database lists for the city, not just those the
                    // server offers.
                    for (int rid : CityDatabase.getRegionIds(city.getCode())) {
                        MapDataDownloader.pauseRegion(context, rid);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    static void add(final Context context, final CityInfo city) {
        final ArrayList<MapDataDownloader.RegionInfo> regions = DownloadStatsService.serverRegions(context, city);
        // done maps each region id to its latest byte count, and finished holds the ids that have
        // reported completion. Both are shared by every listener of this add and guarded by their
        // own locks.
        final HashMap<Integer, Long> done = new HashMap<Integer, Long>();
        final HashSet<Integer> finished = new HashSet<Integer>();
        long size = 0;
        for (MapDataDownloader.RegionInfo ri : regions) {
            size += ri.getSize();
        }
        final long total = size;
        // With no regions no listener would ever fire, so the city is completed at once with 0 of
        // 0, which complete reports as paused.
        if (regions.isEmpty()) {
            complete(context, city, 0, 0);
            return;
        }
        for (final MapDataDownloader.RegionInfo ri : regions) {
            MapDataDownloader.downloadRegion(context, ri.getRegionId(), new MapDataDownloader.DownloadListener() {
                // Each region keeps only its latest byte count in done, so their sum is the city's
                // progress.
                public void onProgress(long regionTotal, long completed) {
                    progress(ri, completed);
                }

                public void onComplete(boolean result) {
                    // A success counts the region's full size and a failure counts zero. Example:
                    // regions of 100 and 50 bytes. The first succeeds, so finished holds 1 of 2
                    // and the call returns. The second fails, so complete gets total 150 and
                    // downloaded 100 and reports paused.
                    progress(ri, result ? ri.getSize() : 0);
                    synchronized (finished) {
                        finished.add(ri.getRegionId());
                        // The count is checked under the lock so that concurrent completions see a
                        // consistent size.
                        if (finished.size() < regions.size()) {
                            return;
                        }
                    }
                    complete(context, city, total, downloadedSize());
                }

                private void progress(MapDataDownloader.RegionInfo region, long completed) {
                    long sum;
                    synchronized (done) {
                        done.put(region.getRegionId(), completed);
                        sum = downloadedSize();
                    }
                    Intent intent = new Intent(ACTION_PROGRESS);
                    intent.putExtra("extra_city_info", city);
                    intent.putExtra("extra_total_size", (int) total);
                    intent.putExtra("extra_download_size", (int) sum);
                    context.sendBroadcast(intent);
                }

                private long downloadedSize() {
                    long sum = 0;
                    synchronized (done) {
                        for (long n : done.values()) {
                            sum += n;
                        }
                    }
                    return sum;
                }
            });
        }
    }

    /** The city leaves the queue; downloaded when its data is all there, paused when data is missing or the server has none. */
    static void complete(Context context, CityInfo city, long total, long downloaded) {
        synchronized (pendingCities) {
            pendingCities.remove(city);
        }
        // Completed needs a positive total and downloaded at least equal to total; anything else
        // is reported as paused.
        QuaneRaInfo info = new QuaneRaInfo(city, total > 0 && downloaded >= total ? QuaneRaInfo.STATE_COMPLETED : QuaneRaInfo.STATE_PAUSED);
        info.totalSize = (int) total;
        info.downloadedSize = (int) downloaded;
        Intent intent = new Intent(ACTION_CITY_COMPLETE);
        intent.putExtra("extra_download_city", info);
        context.sendBroadcast(intent);
    }
}
