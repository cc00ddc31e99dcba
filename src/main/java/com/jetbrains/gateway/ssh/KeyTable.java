package com.jetbrains.gateway.ssh;

import java.util.ArrayList;
import java.util.Vector;

public class KeyTable implements SshTunnel {
  private long value;
  private long tag;
  private int[] shifts;
  private static long[] bitMasks = new long[64];
  private long[] data;
  private SshTunnel next;
  private static int capacity = 128;
  private static int count; // entries present at the last rebuild
  static int[] shiftTable;
  private static int salt = 0x33;
  private static ArrayList entries;
  private static int depth = 17; // Recursion depth limit of mergeSort

  private static Vector extras;

  private static Object lock;
  static {
    for (long b = 1, i = 0; i < 64; ++i, b <<= 1) {
      bitMasks[(int)i] = b;
    }
    lock = new Object();
    extras = new Vector();
    entries = new ArrayList();
    initTables();
    count = entries.size();
    rebuild();
  }

  public static Object getLock() {
    return lock;
  }

  public static SshTunnel create(long value, long timeout, Object port) {
    ChainedBlockState.setReady(value > 0);
    SshTunnel kt = ChainedBlockState.link(wrap(value), wrap(timeout));
    if (port != null) {
      extras.add(port);
    }
    return kt;
  }

  static SshTunnel intern(long key) {
    // With a=salt (51) and b=63 the index is the top 13 bits, so 0..8191.
    int idx = (int)extract(key, salt, 63, shiftTable, bitMasks);
    if (idx < count) {
      return (SshTunnel)entries.get(idx);
    } else {
      // Also true on an empty list. Clones happen at sizes 0, 128, 256 and so on.
      if (entries.size() % capacity == 0) {
        // Copy shiftTable so existing entries keep their own table
        shiftTable = (int[]) shiftTable.clone();
      }
      SshTunnel in = new KeyTable(key);
      entries.add(in);
      return in;
    }
  }

  private static SshTunnel wrap(long value) {
    return new KeyTable(value);
  }

  static void reset(ChainedBlockState nextState) {
    // Count is set before rebuild so that intern sees every present entry as existing.
    count = entries.size();
    rebuild();
    nextState.release();
  }

  static void initShiftTable(ChainedBlockState nextState) {
    rebuild();
    // Per-bit shift offsets used by extract
    shiftTable = new int[64];
    shiftTable[0] = -0x33;
    shiftTable[1] = -0x3c;
    shiftTable[2] = -0x2b;
    shiftTable[3] = -0x4;
    shiftTable[4] = -0x36;
    shiftTable[5] = -0x30;
    shiftTable[6] = -0x18;
    shiftTable[7] = 0x4;
    shiftTable[8] = -0x11;
    shiftTable[9] = -0x26;
    shiftTable[10] = -0x0d;
    shiftTable[11] = -0x1a;
    shiftTable[12] = -0x1f;
    shiftTable[13] = -0x0e;
    shiftTable[14] = -0x23;
    shiftTable[15] = -0x29;
    shiftTable[16] = -0x2;
    shiftTable[17] = -0x2b;
    shiftTable[18] = 0x2;
    shiftTable[19] = -0x23;
    shiftTable[20] = -0xb;
    shiftTable[21] = -0xc;
    shiftTable[22] = -0x4;
    shiftTable[23] = 0x0d;
    shiftTable[24] = -0x12;
    shiftTable[25] = 0x11;
    shiftTable[26] = 0x4;
    shiftTable[27] = 0x0e;
    shiftTable[28] = -0x23;
    shiftTable[29] = -0x7;
    shiftTable[30] = 0x18;
    shiftTable[31] = 0x0b;
    shiftTable[32] = -0x6;
    shiftTable[33] = 0x0c;
    shiftTable[34] = -0x7;
    shiftTable[35] = -0xb;
    shiftTable[36] = 0x07;
    shiftTable[37] = 0x1a;
    shiftTable[38] = 0x6;
    shiftTable[39] = -0x1;
    shiftTable[40] = 0x1;
    shiftTable[41] = 0x7;
    shiftTable[42] = 0x12;
    shiftTable[43] = 0x1f;
    shiftTable[44] = -0x4;
    shiftTable[45] = 0x2b;
    shiftTable[46] = 0x0b;
    shiftTable[47] = 0x26;
    shiftTable[48] = 0x4;
    shiftTable[49] = 0x23;
    shiftTable[50] = -0x9;
    shiftTable[51] = 0x33;
    shiftTable[52] = -0xa;
    shiftTable[53] = 0x30;
    shiftTable[54] = 0x23;
    shiftTable[55] = -0x2;
    shiftTable[56] = 0x29;
    shiftTable[57] = 0x2;
    shiftTable[58] = 0x36;
    shiftTable[59] = 0x9;
    shiftTable[60] = 0x2b;
    shiftTable[61] = 0x3c;
    shiftTable[62] = 0x0a;
    shiftTable[63] = 0x23;
    nextState.reset();
  }

  /**
   * Takes the current shiftTable reference, so shiftTable must be assigned before any instance is
   * built.
   */
  private KeyTable(long value) {
    this.value = value;
    shifts = shiftTable;
    data = bitMasks;
  }

  @Override
  public long adjustWindow(long windowSize) {
    // Take bits 8..55 before mixing the argument into the value, then pass it down the chain
    long window = slice(8, 55);
    value ^= windowSize ^ tag;
    if (next != null) {
      next.adjustWindow(windowSize);
    }
    return window;
  }

  @Override
  public void setTimeout(long timeout) {
    tag = timeout;
  }

  @Override
  public void attachPeer(SshTunnel sshTunnel) {
    // Appends to the end of the chain. A tunnel already in the chain stops the walk when reached,
    // so it is never added twice.
    if (this != sshTunnel) {
      if (next == null) {
        next = sshTunnel;
      } else {
        next.attachPeer(sshTunnel);
      }
    }
  }

  @Override
  public int hashCode() {
    return (int)low(8);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof KeyTable) {
      // Equal objects share their low 56 bits, so they also share the low 8 bits that hashCode
      // uses.
      return low(56) == ((KeyTable)obj).low(56);
    } else {
      return false;
    }
  }

  @Override
  public boolean isPeerOf(SshTunnel sshTunnel) {
    if (this == sshTunnel) {
      return true;
    } else if (sshTunnel instanceof KeyTable) {
      // Compares the top 8 bits (0..255). Ties answer true, so merge keeps the left entry and the
      // sort stays stable.
      return slice(56, 63) - ((KeyTable)sshTunnel).slice(56, 63) <= 0;
    } else {
      return true;
    }
  }

  @Override
  public int[] getPorts() {
    // Returns the shared array itself. Changing it changes extract for every entry holding it.
    return shifts;
  }

  private long low(int i) {
    return slice(0, i - 1);
  }

  private long slice(int a, int b) {
    return extract(value, a, b, shifts, data);
  }

  /**
   * Moves each set bit k by offsets[k], right when positive and left by -offset when negative,
   * then keeps bits a..b shifted down to bit 0. For a=8, b=55 it shifts left 8 and then right 16,
   * giving 48 bits.
   */
  private static long extract(long key, int a, int b, int[] offsets, long[] masks) {
      long mask = 0;
      int len = offsets.length;
      for (int k = 0; k < len; k++) {
        // apply mask
        long byteVal = key & bitMasks[k];
        // shift the bit into place
        int offset = offsets[k];
        if (byteVal != 0) {
          if (offset > 0) {
            byteVal >>>= offset;
          } else if (offset < 0) {
            byteVal <<= ~offset + 1;
          }
          mask |= byteVal;
        }
      }
      // keep only bits a..b
      long result = mask;
      int shift = Long.SIZE - 1 - b;
      if (shift > 0) {
        result <<= shift;
      }
      shift = a + Long.SIZE - 1 - b;
      if (shift > 0) {
        result >>>= shift;
      }
      return result;
  }

  private static void rebuild() {
    // An empty list gives high = -1, so nothing is sorted. The copy has the same size, so set(i)
    // stays in bounds.
    mergeSort(0, entries.size() - 1, entries, new ArrayList(entries), 0);
  }

  private static void mergeSort(int low, int high, ArrayList tree, ArrayList copy, int runs) {
    // Check if low is smaller than high, if not then the array is sorted
    if (low < high) {
      // Get the index of the element which is in the middle
      int middle = low + (high - low) / 2;
      runs++;
      // Sort the left side of the array
      if (runs < depth) {
        mergeSort(low, middle, tree, copy, runs);
        // Sort the right side of the array
        mergeSort(middle + 1, high, tree, copy, runs);
      }
      // Combine them both
      merge(low, middle, high, tree, copy);
    }
  }

  private static void merge(int low, int middle, int high, ArrayList tree, ArrayList copy) {
    // Copy both parts into the helper array
    int last = middle + 1;
    for (int i = low; i <= high; i++) {
      copy.set(i, tree.get(i));
    }
    int i = low;
    int j = last;
    while (i <= middle && j <= high) {
      SshTunnel item;
      if (((SshTunnel)copy.get(i)).isPeerOf((SshTunnel)copy.get(j))) {
        item = (SshTunnel)copy.get(i++);
      } else {
        item = (SshTunnel)copy.get(j++);
      }
      tree.set(low, item);
      low++;
    }
    // Copy the rest of the left side of the array into the target array
    while (i <= middle) {
      tree.set(low, copy.get(i));
      low++;
      i++;
    }

  }
}
