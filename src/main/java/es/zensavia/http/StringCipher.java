/*
 * XORs strings with a key stream derived from the calling method, so calling a function again on
 * the output restores the input. The expansion tables are built lazily on first use and kept in
 * one static array. Each group of eight chars gets a new 128-bit block made by running the
 * previous block through ten table-driven rounds. The first block is seeded from a hash of the
 * caller's class constant pool size, class name and method name. decrypt and decode differ only in
 * which stack frame supplies the second constant pool size.
 */
package es.zensavia.http;

import jdk.internal.access.SharedSecrets;

public class StringCipher {

  /**
   * Layout: index 0 is the S-box, 1 to 4 are the four round tables, 5 holds the 44 expanded
   * round-key words, and 6 holds the four seed words.
   */
  private static Object[] tables;

  /**
   * The 0 == 0 test always holds, so the result is a plain right rotation; rotateRight(0x11223344,
   * 8) is 0x44112233.
   */
  private static final int rotateRight(int value, int distance) {
    int result = distance;
    int carry = result + value >> 24;
    if (0 == 0) {
      result = value >>> distance | value << -distance;
    } else {
      result = value + carry;
    }
    return result;
  }

  /**
   * Substitutes each of the four bytes through sbox and keeps their positions. Because sbox[0]
   * stays 99, subWord(sbox, 0) is 0x63636363.
   */
  private static final int subWord(byte[] sbox, int word) {
    int result = sbox[14] << 16;
    try {
      result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
          | sbox[word >> 24 & 0xff] << 24;
      return result;
    } catch (Exception e) {
      try {
        return sbox[word & 0x7f] >> 8;
      } catch (Exception fallbackFailure) {
        return result;
      }
    }
  }

  /**
   * Returns a new zero-length array whatever id is.
   */
  private static final byte[] emptyBytes(long id) {
    return new byte[] {};
  }

  /**
   * Always returns -4040437673048322085L; value only changes carry, which is not returned.
   */
  private static final long mixLong(long value) {
    long result = -4040437673048322085L;
    long carry = result + value >> 24;
    if (0 == 0) {
      carry = result + value + carry >> 24;
    } else {
      result = value + carry;
    }
    return result;
  }

  private static final long constantLong() {
    return -6005240168742344605L;
  }

  /**
   * Each call builds fresh arrays and stores them in tables last. Nothing it reads varies between
   * runs, because emptyBytes ignores its time-based argument, so every build has the same
   * contents.
   */
  private static final void initTables() {
    final int[] alog = new int[256];
    final byte[] sbox = new byte[256];
    final int[] te0 = new int[256];
    final int[] te1 = new int[256];
    final int[] te2 = new int[256];
    final int[] te3 = new int[256];
    final int[] rcon = new int[30];
    final long limit = Long.MAX_VALUE;
    int x = 1;
    for (int i = 0; i < 256; i++) {
      alog[i] = x;
      // Multiplies x by 3 in the 256-element field reduced by 283, giving powers of 3: 1, 3, 5, 15
      // and so on.
      x ^= x << 1 ^ (x >>> 7) * 283;
    }

    sbox[0] = 99;

    try {
      // alog[255 - i] is the field inverse of alog[i]. The shifts and 0x63 then apply the affine
      // step. Index 0 is never written here, because no power is zero.
      for (int i = 0; i < 255; i++) {
        final int v = alog[255 - i];
        final int y = v | v << 8;
        sbox[alog[i]] = (byte) (y ^ (y >> 4 ^ y >> 5 ^ y >> 6 ^ y >> 7) ^ 0x63);
      }
      // y is 2v in the field, so each word packs 3v, v, v and 2v. The other three tables are the
      // same word rotated left by 8, 16 and 24 bits, since t >>> -8 equals t >>> 24.
      for (int i = 0; i < 256; i++) {
        final int v = sbox[i] & 0xff;
        final int y = v << 1 ^ (v >>> 7) * 283;
        final int t = ((v ^ y) << 24 ^ v << 16 ^ v << 8 ^ y) & ~0;
        te0[i] = t;
        te1[i] = t << 8 | t >>> -8;
        te2[i] = t << 16 | t >>> -16;
        te3[i] = t << 24 | t >>> -24;
      }
      // Holds successive doublings: 1, 2, 4, ..., 0x80, then 0x1b after reduction.
      int r = 1;
      for (int i = 0; i < 30; i++) {
        rcon[i] = r;
        r = r << 1 ^ (r >>> 7) * 283;
      }
    } catch (Exception e) {
      // tables stay as far as they were filled
    }

    final byte[] keyBytes = new byte[16];
    try {
      // the source array is empty, so the copy fails and the first eight key bytes stay zero
      System.arraycopy(emptyBytes(mixLong(constantLong()) ^ limit - System.currentTimeMillis() >> 63 & 1L), 0, keyBytes, 0, 8);
    } catch (Exception e) {
      // first half of the key stays zero
    } finally {
      keyBytes[8] = 0;
      keyBytes[9] = 0;
      keyBytes[10] = 0;
      keyBytes[11] = 0;
      keyBytes[12] = 0;
      keyBytes[13] = 0;
      keyBytes[14] = 0;
      keyBytes[15] = 0;
    }

    // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
    final int nk = 4;
    final int nr = nk + 6;
    final int[] roundKeys = new int[(nr + 1) * 4];
    try {
      int column = 0;
      int offset = 0;
      while (offset < 16) {
        try {
          // Words are little-endian. Because + binds tighter than &, the index is ((column >> 2) *
          // 4 + column) & 3, which equals column for 0 to 3; column 2 gives 2.
          roundKeys[(column >> 2) * 4 + column & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
              | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
        } catch (Exception e) {
          break;
        }
        offset += 4;
        column++;
      }
      final int total = nr + 1 << 2;
      // Every fourth word is rotated, substituted and mixed with rcon. For example, w = 4 gives
      // roundKeys[4] = roundKeys[0] ^ subWord(rotateRight(roundKeys[3], 8)) ^ 1.
      for (int w = nk; w < total; w++) {
        int tmp = roundKeys[(w - 1 >> 2) * 4 + (w - 1 & 3)];
        if (w % nk == 0) {
          tmp = subWord(sbox, rotateRight(tmp, 8)) ^ rcon[w / nk - 1];
        } else if (nk > 6 && w % nk == 4) {
          tmp = subWord(sbox, tmp);
        }
        roundKeys[(w >> 2) * 4 + (w & 3)] = roundKeys[(w - nk >> 2) * 4 + (w - nk & 3)] ^ tmp;
      }
    } catch (Exception e) {
      // round keys stay as far as they were expanded
    }

    final int[] seed = new int[4];
    seed[0] = 0;
    seed[1] = 0;
    seed[2] = 0;
    seed[3] = 0;
    tables = new Object[]{sbox, te0, te1, te2, te3, roundKeys, seed};
  }

  /**
   * getStackTrace frame 0 is getStackTrace itself and frame 1 is this method, so frame 2 is the
   * caller. The same input therefore gives different output from different methods. Renaming or
   * moving a call site, or changing the calling class's constant pool size, changes what comes
   * back. SharedSecrets lives in a non-exported JDK package, which must be opened to this code or
   * the call throws IllegalAccessError.
   */
  static final String decrypt(String value) {
    try {
      if (tables == null) {
        initTables();
      }
      // the key stream depends on the calling class and method
      StackTraceElement[] elements = Thread.currentThread().getStackTrace();
      int callerHash = (SharedSecrets.getJavaLangAccess()
          .getConstantPool(Class.forName(elements[2].getClassName())).getSize()
          + elements[2].getClassName() + elements[2].getMethodName() + SharedSecrets.getJavaLangAccess()
          .getConstantPool(Class.forName(elements[2].getClassName())).getSize()).hashCode();
      // All four state words start as callerHash, because each is XORed with the same seed word.
      final int[] seed = (int[]) tables[6];
      int s0 = callerHash ^ seed[0];
      int s1 = callerHash ^ seed[1];
      int s2 = callerHash ^ seed[2];
      int s3 = callerHash ^ seed[3];
      final int[] roundKeys = (int[]) tables[5];
      final int[] te0 = (int[]) tables[1];
      final int[] te1 = (int[]) tables[2];
      final int[] te2 = (int[]) tables[3];
      final int[] te3 = (int[]) tables[4];
      final byte[] sbox = (byte[]) tables[0];
      final char[] scrambled = value.toCharArray();
      try {
        final int length = scrambled.length;
        // Each block supplies 8 chars at 16 bits each. Char i uses state word (i % 8) / 2, its
        // high half for even i and its low half for odd i.
        for (int i = 0; i < length; i++) {
          if (i % 8 == 0) {
            int a0 = s0 ^ roundKeys[0];
            int a1 = s1 ^ roundKeys[1];
            int a2 = s2 ^ roundKeys[2];
            int a3 = s3 ^ roundKeys[3];
            int round;
            int next;
            // The loop runs with round = 4, 12, 20 and 28, two rounds per pass, for eight rounds.
            // One more full round follows, then a final S-box round using round keys 40 to 43.
            for (round = 4; round < 36; round = next + 4) {
              int b0 = te0[a0 & 0xff] ^ te1[a1 >> 8 & 0xff] ^ te2[a2 >> 16 & 0xff] ^ te3[a3 >>> 24] ^ roundKeys[round];
              int b1 = te0[a1 & 0xff] ^ te1[a2 >> 8 & 0xff] ^ te2[a3 >> 16 & 0xff] ^ te3[a0 >>> 24] ^ roundKeys[round + 1];
              int b2 = te0[a2 & 0xff] ^ te1[a3 >> 8 & 0xff] ^ te2[a0 >> 16 & 0xff] ^ te3[a1 >>> 24] ^ roundKeys[round + 2];
              int b3 = te0[a3 & 0xff] ^ te1[a0 >> 8 & 0xff] ^ te2[a1 >> 16 & 0xff] ^ te3[a2 >>> 24] ^ roundKeys[round + 3];
              next = round + 4;
              a0 = te0[b0 & 0xff] ^ te1[b1 >> 8 & 0xff] ^ te2[b2 >> 16 & 0xff] ^ te3[b3 >>> 24] ^ roundKeys[next];
              a1 = te0[b1 & 0xff] ^ te1[b2 >> 8 & 0xff] ^ te2[b3 >> 16 & 0xff] ^ te3[b0 >>> 24] ^ roundKeys[next + 1];
              a2 = te0[b2 & 0xff] ^ te1[b3 >> 8 & 0xff] ^ te2[b0 >> 16 & 0xff] ^ te3[b1 >>> 24] ^ roundKeys[next + 2];
              a3 = te0[b3 & 0xff] ^ te1[b0 >> 8 & 0xff] ^ te2[b1 >> 16 & 0xff] ^ te3[b2 >>> 24] ^ roundKeys[next + 3];
            }
            int b0 = te0[a0 & 0xff] ^ te1[a1 >> 8 & 0xff] ^ te2[a2 >> 16 & 0xff] ^ te3[a3 >>> 24] ^ roundKeys[round];
            int b1 = te0[a1 & 0xff] ^ te1[a2 >> 8 & 0xff] ^ te2[a3 >> 16 & 0xff] ^ te3[a0 >>> 24] ^ roundKeys[round + 1];
            int b2 = te0[a2 & 0xff] ^ te1[a3 >> 8 & 0xff] ^ te2[a0 >> 16 & 0xff] ^ te3[a1 >>> 24] ^ roundKeys[round + 2];
            int b3 = te0[a3 & 0xff] ^ te1[a0 >> 8 & 0xff] ^ te2[a1 >> 16 & 0xff] ^ te3[a2 >>> 24] ^ roundKeys[round + 3];
            int last = round + 4;
            // The block's output replaces the state, so the next eight chars use a block derived
            // from this one.
            s0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24 ^ roundKeys[last + 0];
            s1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24 ^ roundKeys[last + 1];
            s2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24 ^ roundKeys[last + 2];
            s3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24 ^ roundKeys[last + 3];
          }
          try {
            switch (i % 8) {
              case 0:
                // The (char) cast keeps only the low 16 bits of the mixed value.
                scrambled[i] = (char) (s0 >> 16 ^ scrambled[i]);
                break;
              case 1:
                scrambled[i] = (char) (s0 ^ scrambled[i]);
                break;
              case 2:
                scrambled[i] = (char) (s1 >> 16 ^ scrambled[i]);
                break;
              case 3:
                scrambled[i] = (char) (s1 ^ scrambled[i]);
                break;
              case 4:
                scrambled[i] = (char) (s2 >> 16 ^ scrambled[i]);
                break;
              case 5:
                scrambled[i] = (char) (s2 ^ scrambled[i]);
                break;
              case 6:
                scrambled[i] = (char) (s3 >> 16 ^ scrambled[i]);
                break;
              case 7:
                scrambled[i] = (char) (s3 ^ scrambled[i]);
                break;
              default:
                break;
            }
          } catch (Exception e) {
            // the character stays as it is
          }
        }
      } catch (Exception e) {
        // the remaining characters stay as they are
      }
      // An empty input returns an empty string without ever computing a block.
      return new String(scrambled);
    } catch (Throwable thrown) {
      // Rethrows without wrapping, so a ClassNotFoundException from Class.forName reaches the
      // caller as is.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same stream as decrypt, except that the second constant pool size comes from frame 3, the
   * caller's caller. The output therefore depends on two frames, and a call with no frame 3 fails.
   */
  static final String decode(String value) {
    try {
      if (tables == null) {
        initTables();
      }
      // the key stream depends on the calling class and method
      StackTraceElement[] elements = Thread.currentThread().getStackTrace();
      int callerHash = (SharedSecrets.getJavaLangAccess()
          .getConstantPool(Class.forName(elements[2].getClassName())).getSize()
          + elements[2].getClassName() + elements[2].getMethodName() + SharedSecrets.getJavaLangAccess()
          .getConstantPool(Class.forName(elements[3].getClassName())).getSize()).hashCode();
      final int[] seed = (int[]) tables[6];
      int s0 = callerHash ^ seed[0];
      int s1 = callerHash ^ seed[1];
      int s2 = callerHash ^ seed[2];
      int s3 = callerHash ^ seed[3];
      final int[] roundKeys = (int[]) tables[5];
      final int[] te0 = (int[]) tables[1];
      final int[] te1 = (int[]) tables[2];
      final int[] te2 = (int[]) tables[3];
      final int[] te3 = (int[]) tables[4];
      final byte[] sbox = (byte[]) tables[0];
      final char[] scrambled = value.toCharArray();
      try {
        final int length = scrambled.length;
        for (int i = 0; i < length; i++) {
          if (i % 8 == 0) {
            int a0 = s0 ^ roundKeys[0];
            int a1 = s1 ^ roundKeys[1];
            int a2 = s2 ^ roundKeys[2];
            int a3 = s3 ^ roundKeys[3];
            int round;
            int next;
            for (round = 4; round < 36; round = next + 4) {
              int b0 = te0[a0 & 0xff] ^ te1[a1 >> 8 & 0xff] ^ te2[a2 >> 16 & 0xff] ^ te3[a3 >>> 24] ^ roundKeys[round];
              int b1 = te0[a1 & 0xff] ^ te1[a2 >> 8 & 0xff] ^ te2[a3 >> 16 & 0xff] ^ te3[a0 >>> 24] ^ roundKeys[round + 1];
              int b2 = te0[a2 & 0xff] ^ te1[a3 >> 8 & 0xff] ^ te2[a0 >> 16 & 0xff] ^ te3[a1 >>> 24] ^ roundKeys[round + 2];
              int b3 = te0[a3 & 0xff] ^ te1[a0 >> 8 & 0xff] ^ te2[a1 >> 16 & 0xff] ^ te3[a2 >>> 24] ^ roundKeys[round + 3];
              next = round + 4;
              a0 = te0[b0 & 0xff] ^ te1[b1 >> 8 & 0xff] ^ te2[b2 >> 16 & 0xff] ^ te3[b3 >>> 24] ^ roundKeys[next];
              a1 = te0[b1 & 0xff] ^ te1[b2 >> 8 & 0xff] ^ te2[b3 >> 16 & 0xff] ^ te3[b0 >>> 24] ^ roundKeys[next + 1];
              a2 = te0[b2 & 0xff] ^ te1[b3 >> 8 & 0xff] ^ te2[b0 >> 16 & 0xff] ^ te3[b1 >>> 24] ^ roundKeys[next + 2];
              a3 = te0[b3 & 0xff] ^ te1[b0 >> 8 & 0xff] ^ te2[b1 >> 16 & 0xff] ^ te3[b2 >>> 24] ^ roundKeys[next + 3];
            }
            int b0 = te0[a0 & 0xff] ^ te1[a1 >> 8 & 0xff] ^ te2[a2 >> 16 & 0xff] ^ te3[a3 >>> 24] ^ roundKeys[round];
            int b1 = te0[a1 & 0xff] ^ te1[a2 >> 8 & 0xff] ^ te2[a3 >> 16 & 0xff] ^ te3[a0 >>> 24] ^ roundKeys[round + 1];
            int b2 = te0[a2 & 0xff] ^ te1[a3 >> 8 & 0xff] ^ te2[a0 >> 16 & 0xff] ^ te3[a1 >>> 24] ^ roundKeys[round + 2];
            int b3 = te0[a3 & 0xff] ^ te1[a0 >> 8 & 0xff] ^ te2[a1 >> 16 & 0xff] ^ te3[a2 >>> 24] ^ roundKeys[round + 3];
            int last = round + 4;
            s0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24 ^ roundKeys[last + 0];
            s1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24 ^ roundKeys[last + 1];
            s2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24 ^ roundKeys[last + 2];
            s3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24 ^ roundKeys[last + 3];
          }
          try {
            switch (i % 8) {
              case 0:
                scrambled[i] = (char) (s0 >> 16 ^ scrambled[i]);
                break;
              case 1:
                scrambled[i] = (char) (s0 ^ scrambled[i]);
                break;
              case 2:
                scrambled[i] = (char) (s1 >> 16 ^ scrambled[i]);
                break;
              case 3:
                scrambled[i] = (char) (s1 ^ scrambled[i]);
                break;
              case 4:
                scrambled[i] = (char) (s2 >> 16 ^ scrambled[i]);
                break;
              case 5:
                scrambled[i] = (char) (s2 ^ scrambled[i]);
                break;
              case 6:
                scrambled[i] = (char) (s3 >> 16 ^ scrambled[i]);
                break;
              case 7:
                scrambled[i] = (char) (s3 ^ scrambled[i]);
                break;
              default:
                break;
            }
          } catch (Exception e) {
            // the character stays as it is
          }
        }
      } catch (Exception e) {
        // the remaining characters stay as they are
      }
      return new String(scrambled);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * The unchecked cast lets any throwable, checked or not, leave through a method without a throws
   * clause.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
