/*
 * Mutable holder for three download counters: total size, downloaded size and lost-data count. The
 * no-argument constructor leaves all three at zero, and the values change only through the
 * setters.
 */
package com.mirora;

public class DownloadStats {
    private int totalSize;
    private int downloadedSize;
    private int lostDataNum;
    
    public DownloadStats() {
    }
    
    public DownloadStats(int totalSize, int downloadedSize, int lostDataNum) {
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
        this.lostDataNum = lostDataNum;
    }
    
    public int getLostDataNum() {
        return lostDataNum;
    }
    
    public void setLostDataNum(int lostDataNum) {
        this.lostDataNum = lostDataNum;
    }
    
    public int getTotalSize() {
        return totalSize;
    }
    
    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
    
    public int getDownloadedSize() {
        return downloadedSize;
    }
    
    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
    
    /**
     * Labels carry an "m" prefix and are tab-separated, with a space after the second tab, e.g.
     * "mTotalSize: 10\tmDownloadedSize: 4\t mLostDataNum: 0".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mTotalSize: ");
        sb.append(totalSize);
        sb.append("\t");
        
        sb.append("mDownloadedSize: ");
        sb.append(downloadedSize);
        sb.append("\t ");
        
        sb.append("mLostDataNum: ");
        sb.append(lostDataNum);
        
        return sb.toString();
    }
}
