/*
 * A synchronized pool. acquire hands out the best-fitting array or a new one and removes it from
 * the pool; release puts arrays back and trims from the front. currentSize always equals the
 * summed lengths of the pooled arrays.
 */
package com.evrovan.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps released byte arrays for reuse, up to sizeLimit bytes in total; the oldest are dropped
 * first when the pool is full.
 */
public class ByteArrayPool {

    private final List<byte[]> buffers = new ArrayList<byte[]>();
    private final int sizeLimit;
    private int currentSize = 0;

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Returns the smallest pooled array of at least len bytes, or a new one.
     */
    public synchronized byte[] acquire(int len) {
        byte[] best = null;
        for (byte[] buf : buffers) {
            // Best fit: with pooled lengths 512, 2048 and 1024 and len 900, the 1024 array is
            // picked. The result can be longer than len, so callers must track the length they
            // need.
            if (buf.length >= len && (best == null || buf.length < best.length)) {
                best = buf;
            }
        }
        if (best == null) {
            return new byte[len];
        }
        buffers.remove(best);
        currentSize -= best.length;
        return best;
    }

    public synchronized void release(byte[] buf) {
        // An array longer than the whole limit is never kept.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        buffers.add(buf);
        currentSize += buf.length;
        while (currentSize > sizeLimit) {
            currentSize -= buffers.remove(0).length;
        }
    }
}
