/*
 * Byte string whose content is spread over several arrays, with the directory mapping logical
 * offsets to array positions. Reads, range comparisons, hashing and digests walk the segments in
 * place. Text conversions and toString go through the flat copy that D builds. x appends slices of
 * the arrays to a Buffer as Segments.
 */
package okio

import segmented.SegmentIndex
import java.security.MessageDigest

/**
 * A [ByteString] whose bytes are spread across several segments.
 */
internal class z_2(
    /** The arrays holding the bytes. */
    @Transient private val segments: Array<ByteArray>,
    /**
     * The cumulative end offset of each segment, followed by the start position of each segment
     * within its array. The last end offset is the total size.
     */
    @Transient private val directory: IntArray,
) : ByteString(ByteString.f.f()) {

  fun B(): IntArray = directory

  fun C(): Array<ByteArray> = segments

  /**
   * Example: with directory [3, 8, 0, 2], a segment of 1 for index 5 gives segmentOffset 3, so the
   * byte comes from array position 5 - 3 + 2 = 4.
   */
  override fun l(index: Int): Byte {
    checkOffsetAndCount(directory[segments.size - 1].toLong(), index.toLong(), 1L)
    val segment = SegmentIndex.of(this, index)
    val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
    return segments[segment][index - segmentOffset + directory[segments.size + segment]]
  }

  /**
   * The last cumulative end offset is the total byte count.
   */
  override fun h(): Int = directory[segments.size - 1]

  override fun k(): ByteArray = D()

  /**
   * Each segment's length is the difference between consecutive end offsets, and its live range is
   * copied back to back into one array.
   */
  fun D(): ByteArray {
    val result = ByteArray(t())
    var segmentOffset = 0
    var segmentSize: Int
    var segmentIdx = 0
    for (s in segments.indices) {
      val pos = directory[segments.size + s]
      segmentSize = directory[s] - segmentOffset
      segments[s].copyInto(result, segmentIdx, pos, pos + segmentSize)
      segmentIdx += segmentSize
      segmentOffset = directory[s]
    }
    return result
  }

  private fun E(): ByteString = ByteString(D())

  override fun a(): String = E().a()

  override fun j(): String = E().j()

  /**
   * Feeds each segment's live range to the digest in order, so the result matches the digest of
   * the concatenated bytes.
   */
  override fun c(algorithm: String): ByteString {
    val digestBytes = MessageDigest.getInstance(algorithm)
    var segmentOffset = 0
    for (s in segments.indices) {
      val pos = directory[segments.size + s]
      val segmentSize = directory[s] - segmentOffset
      digestBytes.update(segments[s], pos, segmentSize)
      segmentOffset = directory[s]
    }
    return ByteString(digestBytes.digest()!!)
  }

  /**
   * Compares in chunks that stop at a segment end or at the limit. Example: with ends [3, 8],
   * offset 2 and byteCount 4 give a 1-byte chunk from segment 0, then a 3-byte chunk from segment
   * 1.
   */
  override fun n(
      offset: Int,
      other: ByteString,
      otherOffset: Int,
      byteCount: Int,
  ): Boolean {
    // An out-of-range request returns false instead of throwing.
    if (offset < 0 || offset > t() - byteCount) return false
    val limit = offset + byteCount

    var position = offset
    var s = SegmentIndex.of(this, offset)
    var pos = otherOffset
    while (position < limit) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]
      val commonLength = minOf(limit, segmentOffset + segmentSize) - position
      if (!other.o(pos, segments[s], segmentPos + (position - segmentOffset), commonLength)) {
        return false
      }
      pos += commonLength
      position += commonLength
      ++s
    }
    return true
  }

  override fun o(
      offset: Int,
      other: ByteArray,
      otherOffset: Int,
      byteCount: Int,
  ): Boolean {
    // Bounds are checked on both sides before any bytes are compared.
    if (offset < 0 || offset > t() - byteCount ||
        otherOffset < 0 || otherOffset > other.size - byteCount
    ) {
      return false
    }
    var position = offset
    var s = SegmentIndex.of(this, offset)
    var pos = otherOffset
    while (position < offset + byteCount) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]
      val commonLength = minOf(offset + byteCount, segmentOffset + segmentSize) - position
      if (!arrayRangeEquals(segments[s], segmentPos + (position - segmentOffset), other, pos, commonLength)) {
        return false
      }
      pos += commonLength
      position += commonLength
      ++s
    }
    return true
  }

  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    other is ByteString -> other.t() == t() && n(0, other, 0, t())
    else -> false
  }

  /**
   * A nonzero g() is returned as is. Otherwise the hash is built as result * 31 + byte over every
   * byte in order, then passed to p.
   */
  override fun hashCode(): Int {
    var result = g()
    if (result != 0) return result

    result = 1
    var segmentOffset = 0
    for (s in segments.indices) {
      var pos = directory[segments.size + s]
      val limit = pos + (directory[s] - segmentOffset)
      val data = segments[s]
      while (pos < limit) {
        result = result * 31 + data[pos++]
      }
      segmentOffset = directory[s]
    }
    p(result)
    return result
  }

  override fun toString(): String = E().toString()

  override fun v(): ByteString = E().v()

  /**
   * Each loop step wraps the part of one array that falls in the range in a new Segment, with a
   * length cut at the segment end or at offset + byteCount.
   */
  override fun x(buffer: Buffer, offset: Int, byteCount: Int) {
    val offsetLimit = offset + byteCount

    val startSegment = SegmentIndex.of(this, offset)
    var position = offset
    var s = startSegment
    while (position < offsetLimit) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]
      val partOffset = segmentPos + (position - segmentOffset)
      val partSize = minOf(offsetLimit, segmentOffset + segmentSize) - position

      val segment = Segment(segments[s], partOffset, partOffset + partSize, true, false)
      // Into an empty buffer the first segment goes as a ring of one, with both links pointing to
      // itself. Later segments are passed to c on the head's g link.
      if (buffer.b == null) {
        segment.g = segment
        segment.f = segment
        buffer.b = segment
      } else {
        buffer.b!!.g!!.c(segment)
      }
      position += partSize
      ++s
    }
    buffer.z0(buffer.A0() + byteCount)
  }

}
