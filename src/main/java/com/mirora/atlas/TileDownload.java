/*
 * A mutable record of one region byte range to download; two records are equal only when region
 * id, offset, length and version all match.
 */
package com.mirora.atlas;

/**
 * One missing byte range of a region data file: region id, offset, length (-1 once written) and the
 * data version the bytes must come from.
 */
public class TileDownload {
    private final int rid;
    private int offset;
    private int length;
    private final String version;

    public TileDownload(int rid, int offset, int length, String version) {
        this.rid = rid;
        this.offset = offset;
        this.length = length;
        this.version = version;
    }

    public int getRid() {
        return rid;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileDownload)) {
            return false;
        }
        TileDownload t = (TileDownload) o;
        return rid == t.rid && offset == t.offset && length == t.length
                && (version == null ? t.version == null : version.equals(t.version));
    }

    @Override
    public int hashCode() {
        // The version is left out of the hash, which stays consistent with equals; offset and
        // length are in it, so the hash follows setOffset and setLength.
        return (rid * 31 + offset) * 31 + length;
    }
}
