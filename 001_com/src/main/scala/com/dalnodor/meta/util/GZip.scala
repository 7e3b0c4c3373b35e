/*
 * Compresses and decompresses whole byte arrays in memory with gzip; the trait can be mixed in,
 * and the companion object offers the same methods standalone.
 */
package com.dalnodor.meta.util

import java.io.ByteArrayOutputStream
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

/** Gzip around the pickled messages. */
trait GZip {
  def zip(data: Array[Byte]): Array[Byte] = {
    // Starts the buffer at half the input plus some header room; it grows if that is not enough.
    val out = new ByteArrayOutputStream(data.length / 2 + 64)
    val gzip = new GZIPOutputStream(out)
    // Closing the gzip stream writes the trailer, so the bytes are taken only after the close.
    try gzip.write(data) finally gzip.close()
    out.toByteArray
  }

  def unzip(data: Array[Byte]): Array[Byte] = {
    val in = new GZIPInputStream(new java.io.ByteArrayInputStream(data))
    try in.readAllBytes() finally in.close()
  }
}

object GZip extends GZip
