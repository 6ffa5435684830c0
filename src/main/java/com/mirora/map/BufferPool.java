package com.mirora.map;

import android.opengl.GLES11;

import com.pellatec.tiles.Logger;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Pool of GL buffer ids kept in two circular doubly linked lists with sentinel heads, one for ids
 * in use and one for released ids. bufferMap holds every id added and not yet deleted.
 */
public class BufferPool {

    private BufferNode usedHead;
    private BufferNode freeHead;
    private HashMap<Integer, BufferNode> bufferMap = new HashMap<Integer, BufferNode>();

    private static class BufferNode {
        int bufferId = 0;
        BufferNode prev = null;
        BufferNode next = null;
        
        public BufferNode(int bufferId) {
            this.bufferId = bufferId;
        }
    }
    
    /**
     * size is not used. Each sentinel starts linked to itself, which marks its list as empty.
     */
    public BufferPool(int size) {
        usedHead = new BufferNode(0);
        usedHead.prev = usedHead;
        usedHead.next = usedHead;
        freeHead = new BufferNode(0);
        freeHead.prev = freeHead;
        freeHead.next = freeHead;
    }
    
    /**
     * Obtain a free buffer object from pool
     * 
     * @return buffer object,0 represent invalid
     */
    public int obtainBuffer() {
        
        // The free list is empty when the sentinel points to itself; 0 is then returned, so 0
        // never names a pooled buffer.
        if (freeHead.next != freeHead) {
            // pick out the first free node
            BufferNode myNode = freeHead.next;
            freeHead.next = myNode.next;
            myNode.next.prev = freeHead;
            // add used head
            usedHead.next.prev = myNode;
            myNode.next = usedHead.next;
            usedHead.next = myNode;
            myNode.prev = usedHead;
            return myNode.bufferId;
        }
        return 0;
    }
    
    /**
     * add a buffer to pool.
     * @param bufferId
     * @return
     */
    public boolean addBuffer(int bufferId) {
        // Adding an id already in the map replaces its map entry, but the old node stays linked in
        // its list.
        BufferNode myNode = new BufferNode(bufferId);
        bufferMap.put(bufferId, myNode);
        // add used head
        usedHead.next.prev = myNode;
        myNode.next = usedHead.next;
        usedHead.next = myNode;
        myNode.prev = usedHead;
        return true;
    }
    
    /**
     * Return buffer object to pool
     * 
     * @param bufferId
     * @return
     */
    public boolean releaseBuffer(int bufferId) {
        // The node is unlinked from whichever list holds it, so releasing an id twice moves it to
        // the front of the free list again.
        BufferNode myNode = bufferMap.get(bufferId);
        if (myNode != null) {
            Logger.debug("bufferPool", "return buffer:" +bufferId);
            // remove used head
            myNode.prev.next = myNode.next;
            myNode.next.prev = myNode.prev;
            // add to free head
            freeHead.next.prev = myNode;
            myNode.next = freeHead.next;
            freeHead.next = myNode;
            myNode.prev = freeHead;
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * true delete buffer from pool
     * @param bufferId
     * @return
     */
    public boolean deleteBuffer(int bufferId) {
        BufferNode myNode = bufferMap.get(bufferId);
        if (myNode != null) {
            Logger.debug("bufferPool", "removebuffer buffer:" +bufferId);
            // remove used head
            myNode.prev.next = myNode.next;
            myNode.next.prev = myNode.prev;
            
            // The GL buffer is deleted only after the node is unlinked and unmapped.
            bufferMap.remove(bufferId);
            // release buffer object
            IntBuffer ib = IntBuffer.allocate(1);
            ib.clear();
            ib.put(0, bufferId);
            ib.position(0);
            GLES11.glDeleteBuffers(1, ib);
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * clean bufferPool: reset both lists and delete every buffer object known to it.
     */
    public void clean() {
        Logger.debug("bufferPool", "clean bufferPool");
        // The lists are reset and bufferMap is emptied once its buffers are deleted, so later
        // release or delete calls find no old nodes.
        usedHead.next = usedHead;
        usedHead.prev = usedHead;
        freeHead.next = freeHead;
        freeHead.prev = freeHead;

        // release left buffer
        Iterator<Integer> it = bufferMap.keySet().iterator();
        IntBuffer ib = IntBuffer.allocate(1);
       
        while (it.hasNext()) {
            int bufferId = it.next();
            // Id 0 is skipped and never passed to glDeleteBuffers.
            if (bufferId != 0) {
                ib.clear();
                ib.put(0, bufferId);
                ib.position(0);
                GLES11.glDeleteBuffers(1, ib);
            }

        }
        bufferMap.clear();
    }

}
