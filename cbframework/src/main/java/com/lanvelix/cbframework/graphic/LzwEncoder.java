package com.lanvelix.cbframework.graphic;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW compressor for GIF image data. It writes the code-size byte, then variable-width codes
 * packed LSB first into length-prefixed sub-blocks, then a zero terminator.
 */
class LzwEncoder {

  private int width;

  private int height;

  private byte[] pixels;

  private int minCodeSize;

  private int remaining;

  private int pixelPos;

  int codeSize;

  int maxBits = 12;

  int maxCode;

  int maxMaxCode = 1 << maxBits;

  /**
   * Open-addressed table keyed by the (prefix, pixel) pair. A value of -1 marks an empty slot.
   */
  int[] hashTable = new int[5003];

  int[] codeTable = new int[5003];

  int hashSize = 5003;

  int freeEntry = 0;

  boolean clearFlag = false;

  int initBits;

  int clearCode;

  int eofCode;

  int curAccum = 0;

  int curBits = 0;

  int[] maskTable = new int[]{0x0, 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff,
          0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff, 0xffff};

  int bufCount;

  byte[] buffer = new byte[256];

  LzwEncoder(int width, int height, byte[] pixels, int minCodeSize) {
    this.width = width;
    this.height = height;
    this.pixels = pixels;
    // GIF does not allow a minimum code size below 2.
    this.minCodeSize = Math.max(2, minCodeSize);
  }

  void addByte(byte c, OutputStream outs) throws IOException {
    buffer[bufCount++] = c;
    // A sub-block holds at most 255 data bytes after its length byte.
    if (bufCount >= 254)
      flushBuffer(outs);
  }

  void clearBlock(OutputStream outs) throws IOException {
    clearHash(hashSize);
    freeEntry = clearCode + 2;
    clearFlag = true;
    output(clearCode, outs);
  }

  void clearHash(int hsize) {
    for (int i = 0; i < hsize; ++i)
      hashTable[i] = -1;
  }

  void compress(int initBits, OutputStream outs) throws IOException {
    int fcode;
    int i;
    int c;
    int ent;
    int disp;
    int hsize_reg;
    int hshift;

    // initial number of bits
    this.initBits = initBits;

    // Set up the necessary values
    clearFlag = false;
    codeSize = this.initBits;
    maxCode = maxValue(codeSize);

    // E.g. minCodeSize 8 gives initBits 9, clear code 256, end code 257 and first free code 258.
    clearCode = 1 << (initBits - 1);
    eofCode = clearCode + 1;
    freeEntry = clearCode + 2;

    // clear packet
    bufCount = 0;
    ent = readPixel();

    hshift = 0;
    // 5003 doubles four times before reaching 65536, so hshift ends at 8 - 4 = 4. (c << 4) ^ ent
    // then stays below 4096, inside the table.
    for (fcode = hashSize; fcode < 65536; fcode *= 2)
      ++hshift;
    // set hash code range
    hshift = 8 - hshift;
    hsize_reg = hashSize;
    // clear hash table
    clearHash(hsize_reg);

    output(clearCode, outs);

    outer_loop: while ((c = readPixel()) != -1) {
      // ent is always below 4096, so this key is unique for each (prefix, pixel) pair.
      fcode = (c << maxBits) + ent;
      // xor hashing
      i = (c << hshift) ^ ent;

      if (hashTable[i] == fcode) {
        ent = codeTable[i];
        continue;
      } else if (hashTable[i] >= 0) { // non-empty slot
        // Probe backwards by a fixed step, wrapping around, until a match or an empty slot is
        // found.
        disp = hsize_reg - i;
        // secondary hash
        if (i == 0)
          disp = 1;
        do {
          if ((i -= disp) < 0)
            i += hsize_reg;

          if (hashTable[i] == fcode) {
            ent = codeTable[i];
            continue outer_loop;
          }
        } while (hashTable[i] >= 0);
      }
      output(ent, outs);
      ent = c;
      // Once all 4096 codes are used, emit a clear code and restart the dictionary instead of
      // adding entries.
      if (freeEntry < maxMaxCode) {
        codeTable[i] = freeEntry++; // code -> hashtable
        hashTable[i] = fcode;
      } else
        clearBlock(outs);
    }
    // Put out the final code.
    output(ent, outs);
    output(eofCode, outs);
  }

  void encode(OutputStream os) throws IOException {
    os.write(minCodeSize); // write "initial code size" byte

    // pixels must hold at least width * height entries.
    remaining = width * height; // reset navigation variables
    pixelPos = 0;

    compress(minCodeSize + 1, os); // compress and write the pixel data

    os.write(0); // write block terminator
  }

  /**
   * Flush the packet to the stream, and reset the accumulator
   */
  void flushBuffer(OutputStream outs) throws IOException {
    if (bufCount > 0) {
      outs.write(bufCount);
      outs.write(buffer, 0, bufCount);
      bufCount = 0;
    }
  }

  final int maxValue(int n_bits) {
    return (1 << n_bits) - 1;
  }

  private int readPixel() {
    if (remaining == 0)
      return -1;
    --remaining;
    int pix = pixels[pixelPos++];
    // Java bytes are signed, so mask to 0..255.
    return pix & (0xff);
  }

  /**
   * Output the given code.
   *
   * @param c
   *          A code of codeSize bits
   * @param outs
   *          Output stream
   */
  void output(int c, OutputStream outs) throws IOException {
    // Keep only the bits not yet written, then place the new code above them.
    curAccum &= maskTable[curBits];

    if (curBits > 0)
      curAccum |= (c << curBits);
    else
      curAccum = c;

    curBits += codeSize;

    while (curBits >= 8) {
      addByte((byte) (curAccum & 0xff), outs);
      curAccum >>= 8;
      curBits -= 8;
    }

    // If the next entry is going to be too big for the code size
    // Then increase it, if possible.
    if (freeEntry > maxCode || clearFlag) {
      if (clearFlag) {
        maxCode = maxValue(codeSize = initBits);
        clearFlag = false;
      } else {
        ++codeSize;
        if (codeSize == maxBits)
          maxCode = maxMaxCode;
        else
          maxCode = maxValue(codeSize);
      }
    }

    if (c == eofCode) {
      // At EOF, get rid of last data
      while (curBits > 0) {
        addByte((byte) (curAccum & 0xff), outs);
        curAccum >>= 8;
        curBits -= 8;
      }

      flushBuffer(outs);
    }
  }

}
