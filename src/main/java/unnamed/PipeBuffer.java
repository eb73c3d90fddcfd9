/*
 * In-memory pipe: writers append bytes to the inherited buf and count, and readers take them one
 * at a time from readPos, blocking on this buffer's monitor until a write or close wakes them.
 * Writes after close are dropped. flush wakes one thread waiting on the lock passed in at
 * construction, then throws IOException once the buffer is closed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PipeBuffer extends ByteArrayOutputStream
{
    private boolean closed;
    private int readPos;
    private Object lock;

    protected PipeBuffer(Object lock) {
        closed = false;
        readPos = 0;
        this.lock = lock;
    }

    public final synchronized void write(byte[] buf, int offset, int len)
    {
        if(closed)
            return;
        else
            super.write(buf, offset, len);
        notifyAll();
    }

    public final synchronized void write(int i)
    {
        if(closed)
        {
            return;
        } else
        {
            super.write(i);
            notifyAll();
            return;
        }
    }

    public final synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    public final void flush()
            throws IOException
    {
        synchronized(lock)
        {
            lock.notify();
        }
        if(closed)
            throw new IOException();
        else
            return;
    }

    public final synchronized int available()
    {
        return count - readPos;
    }

    protected final synchronized int readByte()
    {
        // drop every consumed 128-byte block from the front of the buffer
        if(readPos != 0 && readPos % 128 == 0)
        {
            // With count 300 and readPos 128 this leaves count 172 and readPos 0, with bytes 128
            // to 299 copied into a new array of at least 128 bytes.
            count -= 128;
            readPos -= 128;
            byte newbuf[] = new byte[count >= 128 ? count : 128];
            System.arraycopy(buf, 128, newbuf, 0, count);
            buf = newbuf;
        }
        if(count == readPos)
            try
            {
                if(closed)
                    return -1;
                // close() and the writes call notifyAll on this buffer.
                wait();
                // A wake caused by close with nothing unread ends the stream.
                if(count == readPos && closed)
                    return -1;
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
                // no byte came: keep the interrupt for the caller
                Thread.currentThread().interrupt();
                return -1;
            }
        readPos++;
        return buf[readPos - 1] & 0xff;
    }

    protected final synchronized int read(byte b[], int off, int len)
    {
        int c;
        if(b == null)
            throw new NullPointerException();
        if(off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        if(len == 0)
            return 0;
        // Only a first byte of -1 reports end of stream; later bytes block one by one until len
        // are read or the stream ends, and the count read so far is returned.
        c = readByte();
        if(c == -1)
            return -1;
        b[off] = (byte)c;
        int i;
        for(i = 1; i < len; i++)
        {
            c = readByte();
            if(c == -1)
                break;
            b[off + i] = (byte)c;
        }

        return i;
    }
}
