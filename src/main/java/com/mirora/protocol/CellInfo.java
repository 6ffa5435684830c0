package com.mirora.protocol;

/**
 * Identity of the serving mobile cell: cell id and location area code.
 */
public class CellInfo {
    /**
     * Public mutable fields; both stay 0 until a caller sets them.
     */
    public int cid;
    public int lac;
}
