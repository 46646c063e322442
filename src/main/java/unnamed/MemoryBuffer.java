/*
 * Bounded in-memory byte pipe between a producer and a consumer, stored as a ring of 32 KB
 * MemoryBufferChunk arrays (24 of them, 786432 bytes, by default). write() and read() hold the
 * same lock and advance writePos and readPos around the ring modulo capacity, while size counts
 * the unread bytes. Because of that count a write never overwrites unread data and a read never
 * passes the writer. Once closeWrite() is called and the buffer drains, read() returns -1 instead
 * of 0.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

public class MemoryBuffer {

  private ArrayList<MemoryBufferChunk> chunks;
  static final int CHUNK_SIZE = 32 * 1024;
  private int chunkCount;
  private int capacity;  // the "absolute" maximum this buffer can hold
  private int size;  // the number of bytes in this buffer

  private int writePos;
  private int readPos;
  private int readableInChunk;
  private int readOffset;
  private int writableInChunk;
  private int writeOffset;
  /**
   * written counts bytes accepted by write() and can be rebased by openWrite. totalRead counts
   * bytes handed out by read().
   */
  private long written;
  private long totalRead;

  private int mode;
  private Object lock = new Object();

  public MemoryBuffer() {
    initialize(24*CHUNK_SIZE);
  }

  private void initialize(int size) {
    // Rounds up to whole chunks: a 40000-byte request gives 2 chunks and a capacity of 65536.
    chunkCount = (size + CHUNK_SIZE - 1) / CHUNK_SIZE;
    chunks = new ArrayList<MemoryBufferChunk>(chunkCount);
    totalRead = 0;
    written = 0;
    capacity = chunkCount * CHUNK_SIZE;
    readPos = 0;
    writePos = 0;
    this.size = 0;
    mode = READ_MODE | WRITE_MODE;
  }

  private MemoryBufferChunk writeChunk(int length) {
    MemoryBufferChunk c = chunkAt(writePos / CHUNK_SIZE);
    writeOffset = writePos % CHUNK_SIZE;
    // With writePos 30000 and plenty of free space, writeOffset is 30000 and 2768 bytes fit before
    // the next chunk.
    writableInChunk = Math.min(CHUNK_SIZE - writeOffset, capacity - size);

    return c;
  }

  private MemoryBufferChunk readChunk(int length) {
    MemoryBufferChunk c = chunkAt(readPos / CHUNK_SIZE);
    readOffset = readPos % CHUNK_SIZE;
    // The readable span ends at the chunk edge or at the last unread byte, whichever comes first.
    readableInChunk = Math.min(CHUNK_SIZE - readOffset, this.size);

    return c;
  }

  // chunks form a ring; they are created on first use
  private MemoryBufferChunk chunkAt(int index) {
    // writePos advances from 0 into one chunk after another, so a missing chunk's index equals
    // chunks.size() here. Reads trail the writer and reach only chunks that already exist.
    index = index % chunkCount;
    MemoryBufferChunk c = index < chunks.size() ? chunks.get(index) : null;
    if (c == null) {
      c = new MemoryBufferChunk(this);
      c.index = index;
      chunks.add(index, c);
    }
    return c;
  }

  private int getSize() {
    return this.size;
  }

  public int write(byte[] buf, int offset, int count) throws IOException {
    synchronized (lock) {
      if ((mode & WRITE_MODE) == 0) throw new IOException("memory stream is closed for writing");
      if (offset < 0 || count < 0 || offset + count > buf.length) {
        throw new IndexOutOfBoundsException();
      }
      if (buf == null) {
        throw new IllegalArgumentException();
      }

      // Input beyond the free space is dropped, and the clamped count is returned: 10000 bytes
      // offered with 4000 free returns 4000.
      count = Math.min(capacity - getSize(), count);

      int total = 0;
      int written = -1;
      // A write that crosses a chunk edge takes one pass per chunk.
      while ((count - total) > 0 && written != 0) {
        MemoryBufferChunk c = writeChunk(count - total);
        int c_count = Math.min(writableInChunk, count - total);
        written = c.copyIn(buf, offset, writeOffset, c_count);
        total += written;
        offset += written;
        this.size += written;
        writePos = (writePos + written) % capacity;
        this.written += written;
      }

      return count;
    }
  }

  public void closeWrite() {
    synchronized (lock) {
      mode &= ~WRITE_MODE;
    }
  }

  /**
   * Reopens writing and rebases the written counter to start. Positions and unread bytes are left
   * as they are.
   */
  public void openWrite(long start) {
    synchronized (lock) {
      mode |= WRITE_MODE;
      this.written = start;
    }
  }

  public int read(byte[] buf, int offset, int count) throws IOException {
    synchronized (lock) {
      if ((mode & READ_MODE) == 0) throw new IOException("memory stream is closed for reading");
      if (offset < 0 || count < 0 || offset + count > buf.length) {
        throw new IndexOutOfBoundsException();
      }
      if (buf == null) {
        throw new IllegalArgumentException();
      }

      // An empty buffer returns 0 while writing is still open, meaning try again, and -1 after
      // closeWrite, meaning end of data.
      int size = Math.min(getSize(), count);
      if (size == 0) {
        return (mode & WRITE_MODE) == 0 ? -1 : 0;
      }

      int remaining = size;
      while (remaining > 0) {
        MemoryBufferChunk c = readChunk(remaining);
        int copyCount = Math.min(readableInChunk, remaining);
        int cirCount = c.copyOut(buf, offset, readOffset, copyCount);
        remaining -= cirCount;
        offset += cirCount;
        readPos = (readPos + cirCount) % capacity;
        this.size -= cirCount;
        totalRead += cirCount;
      }

      return size;
    }
  }

  public void openRead() {
    mode |= READ_MODE;
  }

  /**
   * Only reopens writing and zeroes the written counter; buffered bytes and positions are not
   * cleared.
   */
  public void reset() {
      openWrite(0);
  }

  public int remaining() {
    synchronized (lock) {
      return capacity - getSize();
    }
  }

  public boolean isEmpty() {
    synchronized (lock) {
      return getSize() == 0;
    }
  }

  public long getWritten() {
    return this.written;
  }

  private static final int READ_MODE = 0x1;
  private static final int WRITE_MODE = 0x2;

}
