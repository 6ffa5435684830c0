/*
 * Runs one background worker that downloads map data files over HTTP into a temp directory,
 * resumes a partial file with a byte range, and hands each finished file to a FileProcessor.
 * Callers add, pause or delete items through static methods that share the static downloadQueue,
 * and the worker always takes the head of that queue. A region item queued before its map id is
 * known gets its url and file name once the version list, parsed into regionList, names that id. A
 * queued item leaves the queue only when its processor succeeds, so a failed one is tried again on
 * a later pass. The instance is also the sink for TileDownloadRequest, writing received tile bytes
 * into CityDatabase while downloadTiles repeats batches until a region reports no missing data.
 */
package com.mirora;

import android.content.Context;

import com.pellatec.tiles.Logger;
import com.mirora.atlas.TileDownload;
import com.mirora.config.GlobalConfig;
import com.mirora.map.CityDatabase;
import com.mirora.protocol.RegionMetaRequest;
import com.mirora.protocol.TileDownloadRequest;
import com.mirora.util.DistanceFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class MapDataDownloader implements TileDownloadRequest.TileSaver {
    
    static final String TAG = "MapDatDownload";
    
    /**
     * When this or paused is true, writeTiles returns -1, and the tile loops in downloadTiles and
     * downloadTileBatch stop before the next tile.
     */
    boolean cancelled = false;
    
    boolean paused = false;

    /**
     * for tile downloading
     */
    int downloadedSize = 0;
    
    int retryCount = 0;
    
	int errorCount = 0;
	
    long startTime;
    
    private RegionMetaRequest metaDownloader;

    /**
     * Reused for every batch: downloadTileBatch resets its tiles and restarts it, and its results
     * come back through writeTiles and onError.
     */
    private TileDownloadRequest tileDownloader;

	/**
	 * Twelve-second pause that downloadTiles takes after any batch that does not return 200.
	 */
	static final int RETRY_DELAY_MS = 12000;
	
	//网络连接状况不好时，一直拒绝链接，该变量用来标志是否要回退
	private static boolean backoff = false;

    /**
     * 用来存储从版本列表中读取的地区信息
     */
	private static List<RegionInfo> regionList = new ArrayList<RegionInfo>();
    
    /**
     * Runs on the worker thread with the finished temp file; for a queued item, a false result
     * leaves the item in the queue so a later pass handles it again.
     */
    public static abstract interface FileProcessor {
    	/**
    	 * 处理已下载的文件
    	 * 
    	 * @param file
    	 * @return 处理完成返回true，否则false
    	 */
    	public abstract boolean process(File file);
    }
    
    /**
     * Both callbacks run on the worker thread. In this class onComplete is called only after the
     * processor has succeeded, so it receives true. onProgress receives totalSize, which is 0 for
     * an item built without a size.
     */
    public static abstract interface DownloadListener {
		/**
		 * 处理下载进度
		 * 
		 * @param total 文件总大小
		 * @param completed 已下载的文件大小
		 */
		public abstract void onProgress(long total, long completed);
		
    	/**
    	 * 下载结束
    	 * 
    	 * @param result 下载成功时为true，否则为false
    	 */
    	public abstract void onComplete(boolean result);
    }
    
    /**
     * The enclosing class reads and writes these fields directly, from caller threads and from the
     * worker thread.
     */
    public static class DownloadItem {
    	/**
    	 * 下载地址
    	 */
    	protected String url;
    	/**
    	 * 保存文件名
    	 */
    	private String fileName;
    	/**
    	 * 文件总大小
    	 */
    	private long totalSize = 0;
    	/**
    	 * 已下载的字节数
    	 */
    	private long downloadedBytes = 0;
    	/**
    	 * 暂停标识
    	 */
    	private boolean paused = false;
    	/**
    	 * 下载完成后对文件做进一步处理
    	 */
    	private FileProcessor fileHandler;
    	/**
    	 * 下载进度侦听器
    	 */
    	private DownloadListener listener;
    	
		/**
		 * When a file name is given, the temp file and its directories are created at once, and
		 * downloadedBytes starts at the file's current length, so an item made for a partial
		 * download reports progress straight away. A null file name skips this and leaves
		 * downloadedBytes at 0.
		 */
		public DownloadItem(String url, String fileName, long totalSize, FileProcessor fileHandler) {
			this.url = url;
			this.fileName = fileName;
			this.totalSize = totalSize;
			if (this.fileName != null) {
				String filePath = GlobalConfig.getDataPath() + "temp";
				String fileNameV = this.fileName;
				// The name is split at its last slash, so a/b.dat becomes directory temp/a under
				// the data path and file b.dat.
				if (fileName.contains("/")) {
					filePath = filePath + "/" + fileName.substring(0, fileName.lastIndexOf("/"));
					fileNameV = fileName.substring(fileName.lastIndexOf("/") + 1);
				}
				File file = createFile2(filePath, fileNameV);
				// createFile2 returns null when the directory or file cannot be made, and
				// downloadedBytes then stays 0.
				if (file != null) {
					this.downloadedBytes = file.length(); // 设置已下载的数据大小
				}
			}
			this.fileHandler = fileHandler;
		}
    	
    	public void setListener(DownloadListener listener) {
    		this.listener = listener;
    	}
    	
		/**
		 * Matches by url alone, so the url must be set before the item is queued or compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof DownloadItem) {
				DownloadItem other = (DownloadItem) obj;
				return this.url.equals(other.url);
			}
			return false;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}

		public long getDownloadedBytes() {
			return downloadedBytes;
		}

		public void setDownloadedBytes(long downloadedBytes) {
			this.downloadedBytes = downloadedBytes;
		}

		public boolean isPaused() {
			return paused;
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		public FileProcessor getFileHandler() {
			return fileHandler;
		}

		public void setFileHandler(FileProcessor fileHandler) {
			this.fileHandler = fileHandler;
		}

		public DownloadListener getListener() {
			return listener;
		}

		@Override
		public String toString() {
			return url;
		}
    }

	/**
	 * Returns the version-list entry for mapId when its dataVersion differs from a version string
	 * rebuilt from the local data's GeoRange. It returns null when the region is not listed, has
	 * no local range, or matches.
	 */
	public static RegionInfo findOutdatedRegion(Context context, int mapId) {
		RegionInfo ri = findRegion(context, mapId);
        if (ri == null) {
            return null;
        }
        
   		CityDatabase.GeoRange gr = CityDatabase.getGeoRange(mapId);
    	if (gr == null) {
    		return null;
    	}
    	
    	int month = gr.getMonth();
    	int day = gr.getDay();
    	// The string is major.minor. followed by the four-digit year and two-digit month and day.
    	// For example, month 3 and day 12 add 03 and 12 after the year, because values below 10
    	// get a leading zero.
    	String versionStr = gr.getMajor() + "." + gr.getMinor() + "." +
    		(2000 + gr.getYearOffset()) + (month > 9 ? month : ("0" + month)) + 
    		(day > 9 ? day : ("0" + day));
    	if (!versionStr.equals(ri.dataVersion)) {
    		return ri;
    	}
		return null;
    }
    
    /**
     * The worker thread starts here, so the first static call that reaches getInstance also starts
     * the version-list download.
     */
    private MapDataDownloader(Context context) {
        this.context = context;
        metaDownloader = new RegionMetaRequest(context, CityDatabase.getMapManager(), "2");
        tileDownloader = new TileDownloadRequest(context, CityDatabase.getMapManager(), "2");
        // Registering this object as the sink sends received tile bytes to writeTiles and request
        // failures to onError.
        tileDownloader.setSink(this);
        
        // Worker loop that runs until released. It reloads the version list whenever regionList is
        // empty, then always handles the head of the queue. An empty queue waits on queueLock.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// The loop ends once shutdown sets released. A download already running also stops
            	// at its next read, because downloadFile checks the same flag.
            	while (!released) {
            		// After a failed request, the worker sleeps eight seconds before each pass
            		// until a download stream runs to its end and clears backoff.
            		if (backoff) {
            			try {
							Thread.sleep(8000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            		}
            		
            		// An empty regionList means no usable version list is loaded yet. Region items
            		// cannot be resolved without it, so it is fetched before any queue work.
            		if (regionList.isEmpty()) {
            			String filePath = GlobalConfig.getDataPath() + "temp/";
            	        String fileName = "verlist";
            	        File file = new File(filePath + fileName);
            	        // The old list is deleted first so that downloadFile starts from an empty
            	        // file and sends a plain request with no Range header. If the delete
            	        // fails, the pass starts over without downloading.
            	        if (file.exists() && !file.delete()) {
            	        	Logger.i(TAG, "delete verionlist.txt failed!");
            	            continue;
            	        }
        				// 下载版本文件
        				File f = downloadFile(versionListItem);
            	        if (f != null) {
            	        	// The processor fills regionList. Its return value is not used here;
            	        	// the emptiness check below decides whether to go on.
            	        	versionListItem.fileHandler.process(f);
            	        }
            	        
            	        // If loading failed, the pass starts over, so queued items wait until a
            	        // list with at least one entry arrives.
            	        if (regionList.isEmpty()) {
            	        	continue;
            	        }
            		}
            		
            		DownloadItem downloadItem = null;
                    // Only the head is read under the lock. It stays in the queue while it
                    // downloads, so pause and enqueue can still find it and set its flags.
                    synchronized (downloadQueue) {
                        if (downloadQueue.size() > 0) {
                        	downloadItem = downloadQueue.get(0);
                        }
                    }
                    
                	if (downloadItem == null) { // 队列为空，暂时不做任何动作
                		synchronized (queueLock) {
                			try {
                				// Waits at most one second; wakeWorker notifies sooner when the
                				// queue is not empty.
                				queueLock.wait(1000);
                			} catch (InterruptedException e) {
                			}
                		}
                		continue;
                	}
                	
                	Logger.d(TAG, "downloadItem:" + downloadItem);
                	
                    // A region item queued before its map id was in the version list has a null
                    // file name. It is completed from the list once the entry appears.
                    if (downloadItem instanceof RegionDownloadItem && downloadItem.fileName == null) {
                    	// 如果根据这个ID查不到地区信息，则等待一会儿再去找
                    	RegionInfo ri = findRegion(context, ((RegionDownloadItem)downloadItem).mapId);
                    	if (ri == null) {
                    		// 移到队尾，让其它下载项先执行
                    		synchronized (downloadQueue) {
                    			// Removing and then adding moves the item to the tail only if it
                    			// is still queued, so an item paused in the meantime is not
                    			// brought back.
                    			if (downloadQueue.remove(downloadItem)) {
                    				downloadQueue.add(downloadItem);
                    			}
                    		}
							try {
								Thread.sleep(8000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                    		continue;
                    	}
                    	
                    	// Only the download fields are copied. The queued object keeps its
                    	// listener, paused flag and mapId, so equality checks and later listener
                    	// updates still reach it.
                    	DownloadItem di2 = ri.toDownloadItem();
                    	downloadItem.downloadedBytes = di2.downloadedBytes;
                    	downloadItem.totalSize = di2.totalSize;
                    	downloadItem.url = di2.url;
                    	downloadItem.fileName = di2.fileName;
                    	downloadItem.fileHandler = di2.fileHandler;
                    }
                    // 执行下载操作
                    File file = downloadFile(downloadItem);
                    if (file != null) {
                    	// For region items the processor checks the MD5 and moves the file into
                    	// the map directory. A false result leaves the item at the head, so the
                    	// next pass repeats it.
                    	boolean success = downloadItem.fileHandler.process(file);
                    	if (success) {
	                    	if (downloadItem.listener != null) { // 处理成功时通知侦听器
	                    		downloadItem.listener.onComplete(success);
	                    	}
	                    	// 如果下载成功，就从队列中移除
	                        synchronized (downloadQueue) {
	                        	downloadQueue.remove(downloadItem);
	                        }
                    	} 
                    }
                    
            		// 如果当前下载项已被暂停，那么要把它从队列中移除
                    synchronized (downloadQueue) {
                    	// The queued entry and the item just handled must both be flagged paused.
                    	// Equality is by url or mapId, so the entry found may be a different
                    	// object from downloadItem.
                    	for (DownloadItem di : downloadQueue) {
                    		if (di.equals(downloadItem)) {
                    			if (di.paused && downloadItem.paused) {
                    				Logger.i(TAG, downloadItem.fileName + " stop");
                                	downloadQueue.remove(downloadItem);
                                	// The break right after remove is needed, because continuing a
                                	// for-each over a list that was just changed would throw
                                	// ConcurrentModificationException.
                                	break;
                                }
                    		}
                    	}
                    }
            	}
            }
        }).start();
	}
    
    // 用于唤醒下载线程的锁
    private Object queueLock = new Object();
    
    // 等待下载的队列
    private static List<DownloadItem> downloadQueue = new ArrayList<DownloadItem>();
    
    // 版本信息文件名
    private static final String VERSION_LIST_NAME = "verlist";
    // 版本信息下载项及其结果的处理器
    private static DownloadItem versionListItem = new DownloadItem(String.format(GlobalConfig.getDownloadUrlFormat(), 
    		GlobalConfig.getDownloadServer(), VERSION_LIST_NAME), VERSION_LIST_NAME, 0, new FileProcessor() {
		
		@Override
		public boolean process(File file) {
			List<String> contentList = DistanceFormat.readLines(file.getAbsolutePath());
			// An empty list returns false before regionList is cleared, so any entries already
			// there are kept.
			if (contentList.size() == 0) {
				return false;
			}
			// The lock is held because findRegion reads regionList from caller threads; the list
			// is cleared and rebuilt as one step under it.
			synchronized (regionList) {
				regionList.clear();
				for (String line : contentList) {
					String[] result = line.split(" ");
					try {
						// The temp form is checked as temp plus / plus the path, and the map form
						// as the map path plus the path, matching how downloadFile and the region
						// processor build them. A path such as ../x that resolves outside either
						// base is skipped.
						if (!isWithinDir(GlobalConfig.getDataPath() + "temp", "/" + result[2])
								|| !isWithinDir(GlobalConfig.getMapPath(true), result[2])) {
							Logger.i(TAG, "skip region path:" + result[2]);
							continue;
						}
						RegionInfo ri = new RegionInfo(Integer.parseInt(result[0]),
								result[1], result[2], Long.parseLong(result[3]), result[4]);
						regionList.add(ri);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}
			return regionList.size() > 0;
		}
	});
    
    /**
     * Set only by shutdown; the worker loop and downloadFile stop when they see it.
     */
    private boolean released = false;
    
    private Context context;
    
    private static MapDataDownloader instance = null;
    
    /**
     * The first context passed in is kept. Later calls return the same instance and ignore their
     * argument until shutdown clears it.
     */
    public static MapDataDownloader getInstance(Context context) {
    	if (instance == null) {
    		instance = new MapDataDownloader(context);
    	}
    	return instance;
    }
    
    /**
     * A new item goes to the front, so it is the next one taken after the current download. An
     * item already queued, with the same url or map id, keeps its place; it only takes the new
     * listener and has its pause cleared.
     */
    public static void enqueue(Context context, DownloadItem downloadItem) {
    	getInstance(context); // 为了触发实例创建
    	
    	synchronized (downloadQueue) {
    		if (!downloadQueue.contains(downloadItem)) {
    			// Clearing paused matters here, because downloadFile returns null at once for a
    			// paused item.
    			downloadItem.paused = false; // 对于新条目，将should stop标志去除
    			downloadQueue.add(0, downloadItem);
    		} else {
    			for (DownloadItem di : downloadQueue) {
    				if (di.equals(downloadItem)) {
    					// 更新下载进度侦听器
    					di.listener = downloadItem.listener;
    					di.paused = false;
    				}
    			}
    		}
		}
    	
    	instance.wakeWorker();
    }
    
    /**
     * If the version list has no entry for mapId yet, a placeholder holding only mapId is queued,
     * and the worker fills in its url and file name once the list names it.
     */
    public static void downloadRegion(Context context, int mapId, DownloadListener dLis) {
    	getInstance(context);
    	
        RegionInfo ri = findRegion(context, mapId);
        if (ri == null) {
        	ri = new RegionInfo(mapId, null, null, 0, null);
        }
        DownloadItem di = ri.toDownloadItem();
        di.setListener(dLis);
    	enqueue(context, di);
    }
    
    /**
     * Returns true if a queued item for mapId received the listener. The lookup item is built only
     * for its equality, which for region items compares mapId.
     */
    public static boolean setRegionListener(Context context, int mapId, DownloadListener dLis) {
    	getInstance(context);
    	
    	boolean ret = false;
    	RegionInfo ri = findRegion(context, mapId);
    	if (ri == null) {
    		ri = new RegionInfo(mapId, null, null, 0, null);
    	}
    	
        synchronized (downloadQueue) {
        	// Building the lookup item for a listed region also creates its temp file, because the
        	// DownloadItem constructor does so.
        	DownloadItem di = ri.toDownloadItem();
            for (DownloadItem downloadItem : downloadQueue) {
            	if (downloadItem.equals(di)) {
					downloadItem.listener = dLis;
					ret = true;
				}
            }
    	}
        
        return ret;
    }
    
    /**
     * Flags every matching queued entry and then removes it. The flag on that shared object is
     * what stops a download in progress, since downloadFile checks paused between reads.
     */
    public static void pause(Context context, DownloadItem di) {
    	getInstance(context);
    	
    	synchronized (downloadQueue) {
            if (downloadQueue.contains(di)) {
                for (DownloadItem downloadItem : downloadQueue) {
            		if (downloadItem.equals(di)) {
            			downloadItem.paused = true;
                    }
            	}
            	// remove drops only the first equal entry. enqueue never adds a duplicate, so
            	// there is at most one.
            	downloadQueue.remove(di);
            }
    	}
    	
    	instance.wakeWorker();
    }
    
    /**
     * Builds a lookup item with the same mapId so that equality finds the queued region item; the
     * lookup object itself is never queued.
     */
    public static void pauseRegion(Context context, int mapId) {
    	getInstance(context);
    	
        RegionInfo ri = findRegion(context, mapId);
        if (ri == null) {
        	ri = new RegionInfo(mapId, null, null, 0, null);
        }
        DownloadItem di = ri.toDownloadItem();
        
        pause(context, di);
    }
    
    /**
     * Pauses the item first so the worker stops writing, then deletes the installed map file for a
     * region item and the temp file. It returns false if any existing file could not be deleted,
     * and resets downloadedBytes when the temp file is gone.
     */
    public static boolean deleteDownloadFiles(Context context, DownloadItem di) {
    	boolean ret = true;
    	
    	pause(context, di); // 先暂停下载项
    	
    	if (di instanceof RegionDownloadItem) {
    		RegionDownloadItem rdi = (RegionDownloadItem)di;
    		
    		if (CityUtils.getCityData(rdi.mapId) != null) {
        		// 删除数据文件
        		CityDatabase.MapDataFile mdf = CityDatabase.getMapDataFile(rdi.mapId);
        		if (mdf != null) {
	        		int cityId = CityDatabase.toCityId(mdf.getCityId());
	        		CityInfo ci = CityDatabase.getCityInfo(cityId);
	        		if (ci != null) {
	    	    		String fileName = mdf.getFileName();
	    		        // Installed data is found at the map path plus the city directory, then /
	    		        // plus the file name plus .dat; for example, directory c1 and name d1 give
	    		        // c1/d1.dat under the map path.
	    		        String filePath = GlobalConfig.getMapPath(true) + ci.getDirectory() + "/" + fileName + ".dat";
	    		        File file = new File(filePath);
	    		        if (file.exists()) {
	    		            ret &= file.delete();
	    		        }
	        		}
        		}
        	}
		}
		
        String filePath = GlobalConfig.getDataPath() + "temp/";
        String fileName = di.fileName;
        File file = new File(filePath + fileName);
        if (file.exists()) {
            // ret &= true leaves ret unchanged; only a failed delete turns it false.
            if (file.delete()) {
                ret &= true;
                di.downloadedBytes = 0; // 成功删除后将downloadedSize置为0
            } else {
                ret &= false;
            }
        } else { // 如果本身不存在对应的文件，将downloadedSize置为0
        	di.downloadedBytes = 0;
        }
        
        return ret;
    }
    
    /**
     * Starts the worker through getInstance without queueing anything, so the version list begins
     * loading right away.
     */
    public static void init(Context context) {
    	getInstance(context);
    }
    
    /**
     * Clears the queue and marks the instance released, so its worker loop and any active download
     * end; the thread is not joined. regionList is kept, so a new instance built by the next
     * getInstance reuses the loaded list.
     */
    public static void shutdown() {
    	if (instance != null) {
	    	synchronized (downloadQueue) {
	    		downloadQueue.clear();
	    	}
	    	instance.released = true;
	    	instance = null;
    	}
    }
    
    /**
     * True once at least one region line has been parsed.
     */
    public static boolean isVersionListLoaded() {
    	return !regionList.isEmpty();
    }
    
    /**
     * A linear scan under the regionList lock. It returns null until the version list is loaded,
     * or when mapId is not listed, and it creates the instance as a side effect.
     */
    public static RegionInfo findRegion(Context context, int mapId) {
    	getInstance(context); // 为了触发实例创建
    	
    	RegionInfo ri = null;
    	// 遍历每个地区
    	synchronized (regionList) {
	    	for (RegionInfo region : regionList) {
	            if (region.regionId == mapId) {
	            	ri = region;
	            	break;
	            }
	        }
    	}
        return ri;
    }
    
    /**
     * 唤醒下载线程
     */
    private void wakeWorker() {
    	// Notifies only when the queue is not empty; otherwise the worker just waits out its
    	// one-second timeout.
    	if (downloadQueue.size() > 0) {
    		synchronized (queueLock) {
    			queueLock.notifyAll();
    		}
    	}
    }
    
    /**
     * Returns the completed temp file, or null if the item is paused, released, unfinished or
     * failed. A partial file is resumed with a Range header starting at its current length.
     */
    private File downloadFile(DownloadItem downloadItem) {
    	if (downloadItem == null || released || downloadItem.paused) {
    		return null;
    	}
        // The file name is split the same way as in the DownloadItem constructor, so both resolve
        // the same temp file.
        String filePath = GlobalConfig.getDataPath() + "temp";
        String fileName = downloadItem.fileName;
        if (downloadItem.fileName.contains("/")) {
        	filePath = filePath + "/" + downloadItem.fileName.substring(0, downloadItem.fileName.lastIndexOf("/"));
        	fileName = downloadItem.fileName.substring(downloadItem.fileName.lastIndexOf("/") + 1);
        }
        // createFile2 creates the directories and an empty file when needed, so the length read
        // below is exactly the number of bytes already downloaded.
        File file = createFile2(filePath, fileName);
        if (file == null) {
            return null;
        }
        
        long fileSize = file.length();
        downloadItem.downloadedBytes = fileSize; // 设置已下载的数据大小
        // Reports the resumed progress before any network work, but only when both sizes are known
        // and positive.
        if (downloadItem.listener != null && downloadItem.totalSize > 0 && downloadItem.downloadedBytes > 0) {
        	downloadItem.listener.onProgress(downloadItem.totalSize, downloadItem.downloadedBytes);
        }
        
        Logger.d(TAG, "downFile() url:" + downloadItem.url);
        Logger.i(TAG, "downFile() fileSize:" + fileSize);
        Logger.i(TAG, "downFile() downloadItem.size:" + downloadItem.totalSize);
        
        if (downloadItem.totalSize > 0 && fileSize >= downloadItem.totalSize) { // 已下载的文件大小已经大于等于需下载的文件大小，说明下载已经完成了
        	return file;
        }
        
        // statusCode stays -1 when the response has no status line.
        int statusCode = -1;
        InputStream in = null;
        BufferedInputStream out = null;
        HttpClient client = null;
        try {
            client = app.net.HttpManager.createHttpClient();
            HttpUriRequest request = new HttpGet(downloadItem.url);
            if (fileSize > 0) { // 如果之前有下载过部分数据，则可以指定获取存储文件已有容量后面部分的数据
                request.addHeader("RANGE", "bytes=" + fileSize + "-"); 
            }
            request.addHeader("IMEI", GlobalConfig.getImei());
            
            HttpResponse response = app.net.HttpManager.executeRequest(context, client, request, downloadItem.url, "downloadService");
            HttpEntity entity = response.getEntity();
            long contentLength = entity.getContentLength();
            Logger.i(TAG, "getContentLength:" + contentLength);
            in = entity.getContent();
            
            StatusLine status = response.getStatusLine();
            if (status != null) {
            	Logger.i(TAG, "getStatusCode():" + status.getStatusCode());
            	statusCode = status.getStatusCode();
            	// 如果文件已经下载完成了，则获取返回码是416，由于contentLength是0，所以这个条件不能加上contentLength == fileSize
            	if ((statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && fileSize > 0) ||
            			// 如果文件下载完成，则获取返回码是200(而不是206)
            			(statusCode == HttpStatus.SC_OK && (contentLength == fileSize || contentLength == 0) && fileSize > 0)) { 
            		// In these cases the file on disk is treated as complete without reading the
            		// body. For example, 3000 bytes on disk and a 200 reply with length 3000 count
            		// as done.
            		return file;
            	} else if (((statusCode == HttpStatus.SC_OK && fileSize == 0) || 
            			(statusCode == HttpStatus.SC_PARTIAL_CONTENT && fileSize > 0)) && in != null) { // 服务器返回正常状态
    	            // Only a 200 for an empty file or a 206 for a partial file is appended. A 200
    	            // for a partial file of another length goes to backoff, because appending the
    	            // whole body would put it after the bytes already there.
    	            out = new BufferedInputStream(in);
    	            // Opened in append mode so new bytes follow the existing partial content.
    	            FileOutputStream fileOut = new FileOutputStream(file, true);
    	            long size = fileSize; // 已下载的数据大小，初始值为之前已经下载的容量
    	            byte[] buffer = new byte[4096];
    	            int length = -1;
    				long lastTime = System.currentTimeMillis();  
    				long currentTime = 0;
    				
    	            // released and paused are checked before each read of up to 4096 bytes, so a
    	            // pause or shutdown stops the download within one read.
    	            while (!released && !downloadItem.paused && (length = out.read(buffer)) != -1) {
    	            	fileOut.write(buffer, 0, length);
    	            	size += length;
    	            	downloadItem.downloadedBytes = size;
    	            	
    	            	// 每隔一定的时间通知下载条目的进度
    	                currentTime = System.currentTimeMillis();
    	                // Progress is reported at most once every two seconds, and not once the
    	                // item is paused or released.
    	                if (!released && !downloadItem.paused && downloadItem.listener != null && (currentTime - lastTime) > 2000) {
    	                	lastTime = currentTime;
    	                	downloadItem.listener.onProgress(downloadItem.totalSize, downloadItem.downloadedBytes);
    	                }
    	            }
    	            fileOut.close();
    	            
    	            fileSize = file.length();
    	            // A read loop that runs to its end clears backoff, so the worker stops
    	            // sleeping between passes.
    	            backoff = false;
        	        
    	            // A stop in mid-stream returns null but keeps the partial file, so a later
    	            // enqueue resumes from its length.
    	            if (released || downloadItem.paused) {
    	            	return null;
    	            }
    	            
    	            // With totalSize 0, as for the version list, any finished stream counts as
    	            // success. Otherwise the file must reach the expected size: for example,
    	            // totalSize 5000 with 1200 on disk and 3800 read gives size 5000, which
    	            // succeeds.
    	            if (size >= downloadItem.totalSize) { // 成功，进行后续处理
        	            return file;
    	            }
            	} else {
            		// Any other status, or a missing body stream, sets backoff so the worker slows
            		// its passes.
            		backoff = true;
            	}
            } else {
            	backoff = true;
            }
        } catch (Exception e) {
        	backoff = true;
            e.printStackTrace();
        } finally {
        	// Shutting the client down drops its connection without reading the rest of the body.
        	if (client != null) {
        		client.getConnectionManager().shutdown();
        	}
        }
        
        // Every path that reaches here returns null, and the item stays queued for another pass.
        return null;
    }
    
    /**
     * Queue entry for a map region whose identity is its mapId, so a placeholder with no url yet
     * still matches the resolved item.
     */
    private static class RegionDownloadItem extends DownloadItem {
    	private int mapId;
    	
		public RegionDownloadItem(String url, String fileName, long totalSize, FileProcessor fileHandler, int mapId) {
			super(url, fileName, totalSize, fileHandler);
			this.mapId = mapId;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof RegionDownloadItem) {
				RegionDownloadItem other = (RegionDownloadItem) obj;
				return this.mapId == other.mapId;
			}
			return false;
		}
		
		@Override
		public String toString() {
			return this.url + " " + this.mapId;
		}
    }
    
    /**
     * Both paths are resolved canonically, so .. segments and symbolic links are followed, and the
     * target must lie strictly under base. The separator added to the prefix stops a sibling such
     * as tempX from matching temp. For example, base d/temp with path /../x resolves to d/x and is
     * rejected. An I/O error counts as outside.
     */
    private static boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Makes sure filePath is a directory, replacing a plain file of that name, and that fileName
     * inside it is a regular file, creating an empty one if needed. An existing file is returned
     * as it is, so its length marks where a download resumes. Returns null when the directory or
     * file cannot be made.
     */
    private static File createFile2(String filePath, String fileName) {
    	Logger.i(TAG, "createFile() filePath:" + filePath);
    	Logger.i(TAG, "createFile() fileName:" + fileName);
    	File file = new File(filePath);
        if (file.exists()) { // 如果路径已经存在，则需要判断是否是目录
            if (file.isDirectory()) { // 如果是目录，就什么也不做
                
            } else { // 如果不是目录, 就需要将其删除并新建一个名字相同的目录。此种情况也有可能出现失败的情况，如果出现就直接返回null
                if (file.delete() && file.mkdirs()) {
                    
                } else {
                    return null;
                }
            }
        } else { // 如果路径不存在，就新创建一个目录
            // If mkdirs fails, createNewFile below throws and the method returns null.
            file.mkdirs();
        }
        
        file = new File(filePath, fileName);
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
        	// A directory with the file's name is deleted recursively and replaced by an empty
        	// file.
        	if (file.isDirectory()) {
        		if (DistanceFormat.deleteDirectory(file.getAbsolutePath())) {
	        		try {
	                    if (file.createNewFile()) {
	                        return file;
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
        		}
        	} else {
        		return file;
        	}
        	
        }
        return null;
    }

    /**
     * One version-list entry; equality compares regionId only.
     */
    public static class RegionInfo {
    	/**
    	 * 地区ID
    	 */
        private int regionId;
        /**
         * 地区版本号
         */
        private String dataVersion;
        /**
         * 地区相对路径
         */
        private String relativePath;
        /**
         * 数据文件大小
         */
        private long size;
        /**
         * 地图数据文件的md5校验码
         */
        private String md5;
        
        public RegionInfo(int regionId, String dataVersion, String relativePath, long size, String md5) {
            this.regionId = regionId;
            this.dataVersion = dataVersion;
            this.relativePath = relativePath;
            this.size = size;
            this.md5 = md5;
        }
        
        /**
         * Builds the url from the download url format and relativePath, and uses relativePath as
         * the temp file name and size as the expected total. The processor compares
         * DistanceFormat.md5 of the file with the listed md5, then replaces the installed copy
         * under the map path by renaming the temp file.
         */
        public DownloadItem toDownloadItem() {
        	String url = String.format(GlobalConfig.getDownloadUrlFormat(), GlobalConfig.getDownloadServer(), relativePath);
        	return new RegionDownloadItem(url, relativePath, size, new FileProcessor() {
				@Override
				public boolean process(File file) {
					String md5Str = DistanceFormat.md5(file.getAbsolutePath());
					// On a mismatch the temp file is deleted so the next pass downloads it from
					// byte zero. Either way, false keeps the item queued.
					if (!md5.equals(md5Str)) {
						Logger.i(TAG, "md5 failed!");
						if (!file.delete()) {
		        			Logger.i(TAG, "delete download file failed!");
		    				return false;
		    			}
			            return false;
			        }
			        
		            // 创建保存地图数据文件的目录
		            String filePath = GlobalConfig.getMapPath(true);
		            // For relativePath a/b.dat the directory a under the map path is created. A
		            // mkdirs failure is only logged.
		            if (relativePath.contains("/")) {
		            	filePath = filePath + "/" + relativePath.substring(0, RegionInfo.this.relativePath.lastIndexOf("/"));
		            }
		            
		            File f = new File(filePath);
		            if (!f.exists()) {
		            	if (!f.mkdirs()) {
		    				Logger.i(TAG, "mkdirs failed!");
		    			}
		            }
			        
			        // 删除之前存在的旧版本地图数据
			    	f = new File(GlobalConfig.getMapPath(true) + relativePath);
			    	if (f.exists()) {
			    		// A failed delete keeps the temp file and returns false. The next pass
			    		// then reprocesses it without downloading again, since its size already
			    		// matches.
			    		if (!f.delete()) {
			    			Logger.i(TAG, "delete old map data file failed!");
			    			return false;
			    		}
			    	}
			        
				    // File.renameTo can fail, for example across file systems; the temp file then
				    // stays for the next pass.
				    if (file.renameTo(f)) {
				    	return true;
			        } else {
			        	Logger.i(TAG, "renameTo map data file failed!");
			            return false;
			        }
				}
			}, regionId);
        }

        @Override
        public boolean equals(Object obj) {
    		if (obj == this) {
    			return true;
    		}
    		if (obj == null) {
    			return false;
    		}
    		if (obj instanceof RegionInfo) {
    			RegionInfo other = (RegionInfo) obj;
    			return this.regionId == other.regionId;
    		}
    		return false;
    	}

		public int getRegionId() {
			return regionId;
		}

		public void setRegionId(int regionId) {
			this.regionId = regionId;
		}

		public String getDataVersion() {
			return dataVersion;
		}

		public void setDataVersion(String dataVersion) {
			this.dataVersion = dataVersion;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public void setRelativePath(String relativePath) {
			this.relativePath = relativePath;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getMd5() {
			return md5;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}
    }

    
    /**
     * get downloaded tile data, and save it
     * 
     * @return 0 on success, nonzero on failure
     */
    @Override
    public int writeTiles(TileDownload[] tilesData, int cityId,
            byte[] data, int offset) {
        // Returns -1 for no tiles or no data. Otherwise it walks the tiles in order and takes
        // bytes from data at offset for each tile of cityId.
        if ((tilesData == null) || (tilesData.length == 0)) {
            return -1;
        }
        if (data == null) {
            return -1;
        }
        // What remains of data after offset; each tile write makes it smaller.
        int available = data.length - offset; // receivedData的可用字节数
        for (TileDownload tile : tilesData) {
        	if (cancelled || paused) {
                return -1;
            }
            if (available <= 0) {
                break;
            }
            int length = tile.getLength(); // 当前数据项长度
            // Finished tiles are marked with length -1 below, so later calls skip them.
            if (length < 1) {
                continue;
            }
            // Tiles of other regions are passed over without using any data.
            if (cityId == tile.getRid()) {
                int ret = 0;
                if (length <= available) {
                    byte[] buf = new byte[length];
                    System.arraycopy(data, offset, buf, 0, length);
                    ret = CityDatabase.writeTile(tile.getRid(),
                            tile.getOffset(), buf, tile.getVersion());
                    // Any nonzero result from writeTile stops with -1, and tiles already written
                    // stay marked done.
                    if (ret != 0) {
                        return -1;
                    }
                    downloadedSize += length;
                    tile.setLength(-1); // 已完成的数据项长度设为-1
                    offset += length; // receivedData的偏移量向后移相同的长度
                    available -= length; // receivedData的可用字节数减去相同的长度
                } else {
                    // A tile longer than what is left gets a partial write. For example, length
                    // 1000 with 600 available writes 600 bytes, moves the tile offset up by 600
                    // and leaves length 400 for the next buffer.
                    byte[] buf = new byte[available];
                    System.arraycopy(data, offset, buf, 0, available);
                    ret = CityDatabase.writeTile(tile.getRid(), tile.getOffset(), buf, tile.getVersion());
                    if (ret != 0) {
                        return -1;
                    }
                    downloadedSize += available;
                    tile.setOffset(tile.getOffset() + available); // 数据项的偏移量向后移
                    tile.setLength(length - available); // 数据项长度减去相同的长度
                    available = 0; // receivedData的可用字节数归零
                }
            }
        }
        return 0;
    }

    /**
     * release the region when an error happens
     */
    @Override
    public void onError(int cityId) {
        // Called through tileDownloader when a request fails; it hands the region back to the map
        // manager.
        CityDatabase.getMapManager().releaseRegion(cityId);
    }
    
    /**
     * Returns whatever stats CityDatabase holds for cityId once the metadata request has been
     * restarted.
     */
    DownloadStats downloadMeta(int cityId) {
        Logger.i(TAG, "download meta regionId=" + cityId);
        metaDownloader.setRegionId(cityId);
        metaDownloader.restart();
        return CityDatabase.getRegionStats(cityId);
    }
    
    /**
     * Downloads missing tiles region by region, repeating batches while a region's stats report
     * lost data and sleeping RETRY_DELAY_MS after a failed batch. A region with null stats is
     * skipped. Returns the last batch's code, or 200 if no batch ran.
     */
    public int downloadTiles(List<Integer> regions) {
    	int errorCode = 200;
    	
    	int size = regions.size();
    	for (int i = 0; i < size && !cancelled && !paused; i++) {
    		int rid = regions.get(i);
    		Logger.i(TAG, "download tile regionId=" + rid);
    		DownloadStats stats = CityDatabase.getRegionStats(rid);
    		// The loop relies on getLostDataNum dropping as tiles are written. While batches keep
    		// failing, it retries every twelve seconds until cancelled or paused is set.
    		while (stats != null && stats.getLostDataNum() > 0 && !cancelled && !paused) {
    			
    			TileDownload[] pendingTiles = CityDatabase.getPendingTiles();

    			errorCode = downloadTileBatch(pendingTiles);
    			
                stats = CityDatabase.getRegionStats(rid);
                
                if (errorCode != 200) {
                    // 暂停一段时间，然后重新下载
                    try {
						Thread.sleep(RETRY_DELAY_MS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
            }
        }
    	return errorCode;
    }
    
    /**
     * 根据一组瓦片数据项进行下载
     * 
     * @param tilesData 瓦片数据项
     * 
     * @return 200代表下载成功，其它代表下载失败
     */
    int downloadTileBatch(TileDownload[] tilesData) {
        int errorCode = 200;
        // A null array counts as success.
        if (tilesData == null) {
            return errorCode;
        }
        
        for (TileDownload tile : tilesData) {
        	if (cancelled || paused) {
                break;
            }
            int length = tile.getLength(); // 当前数据项长度
            if (length <= 0) {
                continue; // 忽略不需要下载的数据项
            }

            // Each pending tile restarts tileDownloader with the whole array and that tile's
            // region id. writeTiles marks written tiles with length -1, so later iterations skip
            // them.
            tileDownloader.setTiles(tilesData, tile.getRid());
            tileDownloader.restart();
            // Only a failing restart's code is kept, and a later success does not reset it to 200.
            if (!tileDownloader.isFinished()) {
                errorCode = tileDownloader.getErrorCode();
            }
        }

        return errorCode;
    }
}
