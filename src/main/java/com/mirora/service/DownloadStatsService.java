/*
 * Serves two start actions. The city-list request builds every province and city with sizes and
 * states, and the single-city request refreshes one city's figures. Each job runs on one shared
 * background thread and answers with a broadcast named after its action plus ".complate". The
 * figures come from fill, which sizes a city from the regions serverRegions finds in the
 * downloader's version list and measures their files in the installed map path and in the temp
 * path.
 */
package com.mirora.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mirora.CityInfo;
import com.mirora.MapDataDownloader;
import com.mirora.QuaneRaInfo;
import com.mirora.config.GlobalConfig;
import com.mirora.map.CityDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers QuaneRaActivity's questions about offline city data: the list of provinces and cities
 * with their sizes and states, and the state of one city. Sizes come from the download server's
 * version list, states from the files on disk.
 */
public class DownloadStatsService extends Service {

    public static final String ACTION_CITY_LIST = "action.com.mirora.stats.download.city.list";
    public static final String ACTION_CITY = "action.com.mirora.stats.download.city";
    static final int VERSION_LIST_WAIT_MS = 10000;

    /**
     * One thread runs these jobs in turn, so a long wait in serverRegions delays every job queued
     * behind it.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        // A null intent or any other action starts no work.
        if (intent != null && ACTION_CITY_LIST.equals(intent.getAction())) {
            worker.execute(new Runnable() {
                public void run() {
                    Intent reply = new Intent(ACTION_CITY_LIST + ".complate");
                    reply.putParcelableArrayListExtra("extra_download_city_list", loadCityList(context));
                    context.sendBroadcast(reply);
                }
            });
        } else if (intent != null && ACTION_CITY.equals(intent.getAction())) {
            // The parcel is read on the calling thread, and fill updates this same object before
            // it is sent back.
            final QuaneRaInfo city = intent.getParcelableExtra("extra_download_city");
            worker.execute(new Runnable() {
                public void run() {
                    fill(context, city);
                    Intent reply = new Intent(ACTION_CITY + ".complate");
                    reply.putExtra("extra_download_city", city);
                    context.sendBroadcast(reply);
                }
            });
        }
        return START_NOT_STICKY;
    }

    /** Provinces with their cities; a province whose only city bears its name is listed as that city. */
    static ArrayList<QuaneRaInfo> loadCityList(Context context) {
        ArrayList<QuaneRaInfo> list = new ArrayList<QuaneRaInfo>();
        for (Map.Entry<String, String> p : CityDatabase.getCityMap().entrySet()) {
            ArrayList<String> names = CityDatabase.getCityNamesByProvince(p.getKey());
            QuaneRaInfo group = null;
            // A province gets its own group entry unless it has exactly one city with the
            // province's name, in which case that city is listed at the top level. For example, a
            // province with cities A and B yields a group with two level-2 children.
            if (names.size() != 1 || !names.get(0).equals(p.getKey())) {
                group = new QuaneRaInfo(new CityInfo(Integer.parseInt(p.getValue()), CityInfo.TYPE_PROVINCE,
                        p.getKey(), p.getValue(), null, null));
                list.add(group);
            }
            for (String name : names) {
                QuaneRaInfo city = new QuaneRaInfo(CityDatabase.getCityInfo(CityDatabase.getCityId(name)));
                fill(context, city);
                if (group == null) {
                    list.add(city);
                } else {
                    city.level = 2;
                    group.children.add(city);
                }
            }
        }
        return list;
    }

    /**
     * Sets total size, bytes on disk and state: downloaded (3) when every region the server offers
     * is installed, 4 (needs update) when an installed region is outdated, otherwise paused.
     */
    static void fill(Context context, QuaneRaInfo info) {
        int total = 0, done = 0;
        boolean complete = true, outdated = false;
        ArrayList<MapDataDownloader.RegionInfo> regions = serverRegions(context, info.city);
        for (MapDataDownloader.RegionInfo ri : regions) {
            total += ri.getSize();
            // An installed file counts fully toward done. A missing one counts whatever partial
            // bytes sit under temp, which is 0 when no temp file exists, and it makes the city
            // incomplete.
            File installed = new File(GlobalConfig.getMapPath(true) + ri.getRelativePath());
            if (installed.exists()) {
                done += installed.length();
                outdated |= MapDataDownloader.findOutdatedRegion(context, ri.getRegionId()) != null;
            } else {
                complete = false;
                done += new File(GlobalConfig.getDataPath() + "temp/" + ri.getRelativePath()).length();
            }
        }
        info.totalSize = total;
        info.downloadedSize = done;
        // No regions or any missing region gives paused. All regions installed but one outdated
        // gives STATE_FAILED. All installed and current gives completed.
        info.status = regions.isEmpty() || !complete ? QuaneRaInfo.STATE_PAUSED
                : outdated ? QuaneRaInfo.STATE_FAILED : QuaneRaInfo.STATE_COMPLETED;
    }

    /** The city's regions in the server's version list, waiting a while for the list to arrive. */
    static ArrayList<MapDataDownloader.RegionInfo> serverRegions(Context context, CityInfo city) {
        MapDataDownloader.init(context);
        // Polls every 200 ms, at most 50 times (10 s), and an interrupt stops the wait early. If
        // the list is still not loaded, the lookups go ahead anyway and regions not found are left
        // out, which can leave the result empty.
        for (int t = 0; t < VERSION_LIST_WAIT_MS && !MapDataDownloader.isVersionListLoaded(); t += 200) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        ArrayList<MapDataDownloader.RegionInfo> list = new ArrayList<MapDataDownloader.RegionInfo>();
        for (int rid : CityDatabase.getRegionIds(city.getCode())) {
            MapDataDownloader.RegionInfo ri = MapDataDownloader.findRegion(context, rid);
            if (ri != null) {
                list.add(ri);
            }
        }
        return list;
    }
}
