/*
 * Worker thread that drains a shared queue of tile downloads. Each round it sends either a region
 * request for one entry or a ranged batch request for entries of one region, and received bytes
 * are stored through CityDatabase.saveTile in writeTiles. run picks entries under the queue list's
 * lock, marks them in the static activeDownloads list so entries already in flight are skipped,
 * and removes them from both lists after the request. The static paused flag makes run return at
 * its next check, and a failed request makes the thread sleep six seconds.
 */
package com.b.a.tile;

import com.zaltetia.android.maps.v3.layers.internal.VectorLayerInternal;
import com.mirora.atlas.TileDownload;
import com.mirora.map.CityDatabase;
import com.mirora.protocol.RegionMetaRequest;
import com.mirora.protocol.TileDownloadRequest;
import com.mirora.protocol.TileDownloadRequest.TileSaver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 负责下载单块或批量瓦片绘制任务。
 */
public class TileDownloader extends Thread implements TileSaver {
    private static boolean paused = false;

    /**
     * run returns once it sees paused, and a Java Thread cannot be started twice, so work after
     * reset needs a new downloader.
     */
    public static void reset() {
        paused = false;
        activeDownloads.clear();
    }

    public static void pause() {
        paused = true;
    }

    public static boolean isPaused() {
        return paused;
    }

    private CityDatabase tileMap = null;
    private RegionMetaRequest tileRequest;
    private TileDownloadRequest batchRequest;

    // 实际在处理的下载列表
    public static LinkedList<TileDownload> activeDownloads = new LinkedList<TileDownload>();

    // 瓦片图层ID
    private int layerId;

    // 组合瓦片视图
    TilesView host;
    // 待下载队列
    VectorLayerInternal queue;

    // 空就绪状态，帮助判断队列是否空
    private boolean idle = true;

    private List<TileDownload> batch = new ArrayList<TileDownload>();

    private static final int DOWNLOAD_TIMEOUT_MS = 6000;
    private long lastRetryTime;
    private static final int RETRY_INTERVAL_MS = 60000;
    /**
     * Time of the last region request per rid, used to hold back repeats of the same rid for 32
     * seconds.
     */
    private HashMap<Integer,Long> lastRequestTimes = new HashMap<Integer, Long>();
    private List<Integer> failedRids = new ArrayList<Integer>();

    /**
     * 用指定的图层ID、组合视图、队列，创建下载线程。
     *
     * @param layerId
     *            图层ID
     * @param host
     *            组合瓦片视图
     * @param queue
     *            待下载队列
     */
    public TileDownloader(int layerId, TilesView host, VectorLayerInternal queue) {
        this.layerId = layerId;
        this.host = host;
        this.queue = queue;

        this.tileMap = CityDatabase.getInstance();
        this.tileRequest = new RegionMetaRequest(this.host.getContext(), this.tileMap, "1");

        this.batchRequest = new TileDownloadRequest(this.host.getContext(), this.tileMap, "1");
        // Registers this object as the batch request's TileSaver, whose writeTiles and onError are
        // implemented below.
        this.batchRequest.setSink(this);

    }

    /**
     * True from construction until run first gets past the empty check, and again while it waits
     * on an empty queue.
     */
    public boolean isIdle() {
        return this.idle;
    }

    /*
     * 线程下载方法
     */
    @Override
    public void run() {
        LinkedList<TileDownload> downloads = this.queue.getDownloads();

        while (true) {
            if (paused) {
                return;
            }
            // 如果队列为空，就空等
            synchronized (downloads) {
                // wait releases the list's monitor until another thread notifies on the same list;
                // idle stays true during that time.
                if (downloads.isEmpty()) {
                    try {
                        this.host.waitFor(200);
                        this.idle = true;
                        downloads.wait();
                    } catch (Exception e) {
                    }
                }

                this.idle = false;
                if (downloads.size() > 0) {
                    synchronized (downloads) {
                        int rid = -1;
                        // Walking from the tail lets an entry be removed at index i without
                        // shifting any index still to be visited.
                        for (int i = downloads.size() - 1; i >= 0; i--) {
                            TileDownload d = downloads.get(i);

                            // 如果队列的数据已经处于实际下载队列，则跳过
                            if (activeDownloads.contains(d)) {
                                continue;
                            }

                            // A ranged entry joins only if it shares the rid of the first one
                            // taken, so one batch targets a single region.
                            if (d.getLength() > 0) {
                                if (batch.isEmpty()) {
                                    rid = d.getRid();
                                    batch.add(d);
                                    activeDownloads.add(d);
                                    downloads.remove(d);
                                } else if (d.getRid() == rid) {
                                    batch.add(d);
                                    activeDownloads.add(d);
                                    downloads.remove(d);
                                }
                            } else if (d.getLength() == 0 && d.getOffset() == 0) {
                                if (batch.isEmpty()) {
                                    batch.add(d);
                                    activeDownloads.add(d);
                                    downloads.remove(d);
                                    break;
                                }
                            }
                        }
                    }
                }
            }



            if (paused) {
                return;
            }
            if (batch.isEmpty()) {
                continue;
            };
            // 开始下载
            try {
                if (batch.size() > 0) {
                    // 更新
                    boolean update = false;

                    // 发起实际的下载请求
                    int status = 0;
                    try {
                        if (batch.get(0).getLength() == 0 && batch.get(0).getOffset() == 0) {
                            int rid = batch.get(0).getRid();
                            host.onTileStart(rid);
                            boolean requestAgain = true;

                            if (lastRequestTimes.containsKey(rid)) {
                                long lastRequestTime = lastRequestTimes.get(rid);
                                long interval = System.currentTimeMillis() - lastRequestTime;

                                // 6000 + 26000 = 32000 ms, so a rid requested less than 32 s ago
                                // is not sent again. A skipped request leaves status 0, so the
                                // thread still takes the failure path below.
                                if (interval < DOWNLOAD_TIMEOUT_MS + 26000) {
                                    requestAgain = false;
                                } else {
                                    if (failedRids.contains(rid)) {
                                        failedRids.remove(Integer.valueOf(rid));
                                        requestAgain = false;
                                    }
                                }
                            }

                            if (requestAgain) {
                                long startRequestTme = System.currentTimeMillis();
                                lastRequestTimes.put(rid, startRequestTme);
                                status = loadTile(rid);
                                if (status == 200){
                                    // 记下已成功请求的区域，超时后跳过一次重复请求
                                    failedRids.add(rid);
                                }
                            }
                        } else if (batch.get(0).getLength() > 0) {
                            status = downloadBatch(batch);
                            if (status == 200) {
                                update = true;
                            }
                        }
                        // Any status other than 200, including 0 from a skipped or empty request,
                        // lands here. host.waitFor(400) runs at most once per 60000 ms, while the
                        // 6000 ms sleep happens every time.
                        if (status != 200) {
                            long now = System.currentTimeMillis();
                            long waitInterval = now - lastRetryTime;

                            if (waitInterval > RETRY_INTERVAL_MS) {
                                lastRetryTime = now;
                                host.waitFor(400);
                            }
                            try {
                                Thread.sleep(DOWNLOAD_TIMEOUT_MS);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Entries leave both lists whatever the status, so a failed entry is requested
                    // again only if it is queued again.
                    synchronized (downloads) {
                        for (TileDownload d : batch) {
                            activeDownloads.remove(d);
                            downloads.remove(d);
                        }
                    }

                    // 判断是否需要刷新
                    if (update) {
                        // 判断队列是否为空
                        this.host.onQueueChanged(activeDownloads.isEmpty());
                    }
                    this.host.refresh();

                }
            } catch (OutOfMemoryError e1) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                batch.clear();
            }

        } // end while
    }

    /**
     * 用指定的RID发起单块下载请求。
     *
     * @param rid
     *            瓦片RID
     * @return 请求结果
     */
    private int loadTile(int rid) {
        // 调用单块瓦片网络加载接口
        tileRequest.setRegionId(rid);
        tileRequest.restart();
        return tileRequest.getResultCode();
    }

    /**
     * 发起瓦片批量下载请求。
     *
     * @param downloads
     *            待下载列表
     * @return 请求结果
     */
    private int downloadBatch(List<TileDownload> downloads) {
        // An empty list returns 0, which run handles like any other non-200 result.
        if ((downloads == null) || (downloads.size() == 0)) {
            return 0;
        }
        TileDownload[] array = downloads.toArray(new TileDownload[downloads.size()]);
        this.batchRequest.setTiles(array, downloads.get(0).getRid());
        this.batchRequest.restart();

        return this.batchRequest.getResultCode();
    }

    /**
     * 保存下载数据到数据库的方法。
     *
     * @param downloads
     *            待保存的列表
     * @param rid
     *            目标RID
     * @param data
     *            待保存的数据流
     * @param dataStart
     *            数据流的起始地址
     * @return 0表示成功，-1表示失败
     */
    @Override
    public int writeTiles(TileDownload[] downloads, int rid, byte[] data, int dataStart) {
        if (downloads == null || downloads.length == 0 || data == null) {
            return -1;
        }

        // Bytes go in array order to entries with a matching rid and positive length. Example:
        // 1000 bytes from dataStart 100 leave 900. An entry of 600 gets all 600 and is marked done
        // with length -1, leaving 300. The next entry of 500 gets 300, its offset grows by 300 and
        // its length drops to 200.
        int remains = data.length - dataStart;
        for (TileDownload d : downloads) {
            if (remains <= 0) {
                break;
            }

            int length = d.getLength();
            // Skipped entries consume no bytes, so data must hold only the slices of the matching
            // entries, back to back.
            if (length < 1 || rid != d.getRid()) {
                continue;
            }

            if (length <= remains) {
                byte[] block = new byte[length];
                System.arraycopy(data, dataStart, block, 0, length);

                // A failed save returns -1 at once; slices saved before it stay stored.
                if (CityDatabase.saveTile(d.getRid(), d.getOffset(), block, d.getVersion()) != 0) {
                    return -1;
                }
                d.setLength(-1);
                dataStart += length;
                remains -= length;
            } else {
                byte[] block = new byte[remains];
                System.arraycopy(data, dataStart, block, 0, remains);
                if (CityDatabase.saveTile(d.getRid(), d.getOffset(), block, d.getVersion()) != 0) {
                    return -1;
                }
                d.setOffset(d.getOffset() + remains);
                d.setLength(length - remains);
                remains = 0;
            }

        }
        return 0;
    }

    /**
     * 下载异常回调。
     *
     * @param rid
     *            出错区域的 id
     */
    @Override
    public void onError(int rid) {
        // The region request is sent again at once on the calling thread. The host is then
        // invalidated under its lock when isShown returns false.
        this.tileMap.handleError(rid);
        loadTile(rid);

        synchronized (this.host.getLock()) {
            if(!this.host.isShown()) {
                this.host.invalidate();
            }
        }
    }
}
