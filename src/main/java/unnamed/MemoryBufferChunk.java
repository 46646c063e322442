/*
 * One fixed 32 KB segment of a MemoryBuffer ring. copyIn and copyOut are plain System.arraycopy
 * calls that return the count, and the caller keeps offsets inside the chunk.
 */
package unnamed;

class MemoryBufferChunk {
  private byte[] data;
  final MemoryBuffer owner;
  int index;

  MemoryBufferChunk(MemoryBuffer owner) {
    this.owner = owner;
    data = new byte[CHUNK_SIZE];
  }

  final int copyIn(byte[] buf, int offset, int writeOffset, int count) {
    System.arraycopy(buf, offset, this.data, writeOffset, count);
    return count;
  }

  final int copyOut(byte[] buf, int offset, int readOffset, int count) {
    System.arraycopy(this.data, readOffset, buf, offset, count);
    return count;
  }


  static private final int CHUNK_SIZE = MemoryBuffer.CHUNK_SIZE;
}
