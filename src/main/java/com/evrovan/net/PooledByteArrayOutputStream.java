/*
 * A ByteArrayOutputStream whose backing array comes from a ByteArrayPool and goes back to it. Each
 * write first grows the array through the pool, copying the bytes written so far. close returns
 * the array and drops the reference.
 */
package com.evrovan.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        super();
        this.pool = pool;
        // At least 256 bytes are requested, so small or zero size hints still get a workable
        // buffer.
        buf = pool.acquire(Math.max(size, 256));
    }

    @Override
    public void close() throws IOException {
        pool.release(buf);
        // Clearing buf after release keeps this stream from handing a pooled array back twice.
        buf = null;

        super.close();
    }

    @Override
    public void finalize() {
        pool.release(buf);
    }

    private void ensureCapacity(int increment) {
        if (count + increment > buf.length) {
            // Requests twice the needed size: 200 bytes held plus a 100-byte write in a 256-byte
            // array asks the pool for 600.
            byte[] newbuf = pool.acquire((count + increment) * 2);
            System.arraycopy(buf, 0, newbuf, 0, count);
            pool.release(buf);
            buf = newbuf;
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

}
