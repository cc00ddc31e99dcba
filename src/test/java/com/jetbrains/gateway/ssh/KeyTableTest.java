/*
 * Tests for KeyTable and SshTunnel that reach KeyTable's private static fields "extras" and
 * "count" by reflection and derive expected windows from whichever shift table is in use. Most
 * tests start with create(0, 0, null), which the first test shows replaces the table, so that
 * expected values come from the same table as the tunnels under test. The helpers window, source
 * and keyFor turn bit positions and indices into keys for the current table.
 */
package com.jetbrains.gateway.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

// KeyTable's state is shared by every test, so each test makes its own keys and values and, where
// it compares windows, first refreshes the table so that every tunnel moves its bits alike.
public class KeyTableTest {
  private static final long VALUE = 0x0123456789ABCDEFL;
  private static final long SIZE = 0x00F0F0F0F0F0F000L;

  @Test
  public void createRefreshesTheTableOnlyForAValueOfZeroOrLessAndKeepsAPort() throws Exception {
    int[] before = KeyTable.shiftTable;
    // Three creates follow, and the final assertion expects exactly one more entry in extras.
    int ports = ((Vector) staticField("extras")).size();
    KeyTable.create(0, 0, new Object());
    int[] refreshed = KeyTable.create(VALUE, 0, null).getPorts();
    assertNotSame(before, refreshed);
    // A positive value leaves the table alone, so a second tunnel gets the very same array.
    assertSame(refreshed, KeyTable.create(VALUE, 0, null).getPorts());
    assertEquals(ports + 1, ((Vector) staticField("extras")).size());
  }

  @Test
  public void aWindowMixesTheWindowSizeAndTheTimeoutIntoTheNextOne() {
    KeyTable.create(0, 0, null);
    long timeout = 0x000F0F0F0F0F0F00L;
    SshTunnel tunnel = KeyTable.create(VALUE, 7, null);
    tunnel.setTimeout(timeout);
    assertEquals(window(VALUE), tunnel.adjustWindow(SIZE));
    // After the first call the tunnel holds VALUE ^ SIZE ^ timeout, so the next window combines
    // all three by XOR.
    assertEquals(window(VALUE ^ SIZE ^ timeout), tunnel.adjustWindow(0));
  }

  @Test
  public void theWindowSizeReachesAPeerAttachedTwiceOnce() {
    KeyTable.create(0, 0, null);
    long peerValue = VALUE >>> 4;
    SshTunnel head = KeyTable.create(VALUE, 7, null);
    SshTunnel peer = KeyTable.create(peerValue, 9, null);
    head.attachPeer(peer);
    // Attaching the same peer twice still XORs SIZE into it once; a second XOR would cancel the
    // first and give window(peerValue).
    head.attachPeer(peer);
    head.adjustWindow(SIZE);
    assertEquals(window(peerValue ^ SIZE), peer.adjustWindow(0));
  }

  @Test
  public void tunnelsOfOneValueAreEqualPeers() {
    SshTunnel a = KeyTable.create(VALUE, 0, null);
    // The differing timeouts show that neither equality nor the hash reads the timeout.
    SshTunnel b = KeyTable.create(VALUE, 1, null);
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    assertTrue(a.isPeerOf(b));
    assertTrue(b.isPeerOf(a));
  }

  @Test
  public void internFindsACountedEntryAndAppendsAKeyPastCount() {
    assertSame(KeyTable.intern(0), KeyTable.intern(0));
    // Each intern(-1) yields a distinct tunnel, while intern(0) returns one shared entry.
    assertNotSame(KeyTable.intern(-1), KeyTable.intern(-1));
  }

  @Test
  public void aRefreshCountsAppendedEntriesAndMarksTheTableReady() throws Exception {
    KeyTable.create(0, 0, null);
    long key = keyFor((Integer) staticField("count"));
    // The entry at index count is not counted yet, so each intern of its key appends a new tunnel
    // until the next refresh counts it.
    assertNotSame(KeyTable.intern(key), KeyTable.intern(key));
    KeyTable.create(0, 0, null);
    assertSame(KeyTable.intern(key), KeyTable.intern(key));
    SshTunnel a = KeyTable.intern(-1);
    SshTunnel b = KeyTable.intern(-1);
    int[] table = KeyTable.shiftTable;
    ChainedBlockState.link(a, b);
    // The earlier refresh left the table ready, so link does not replace it.
    assertSame(table, KeyTable.shiftTable);
  }

  @Test
  public void theWindowMovesEachBitByItsOffset() {
    KeyTable.create(0, 0, null);
    int[] table = KeyTable.shiftTable;
    for (int k = 0; k < 64; k++) {
      // Bit k moves down by table[k] to bit d; only d from 8 to 55 survive, landing at d - 8, so d
      // = 8 gives bit 0.
      int d = k - table[k];
      assertEquals(d >= 8 && d <= 55 ? 1L << (d - 8) : 0, window(1L << k));
    }
    // Since each bit moves on its own, windows are linear under XOR.
    assertEquals(window(VALUE) ^ window(SIZE), window(VALUE ^ SIZE));
  }

  @Test
  public void equalityReadsTheLow56MovedBitsTheHashTheLow8AndTheOrderTheTop8() {
    KeyTable.create(0, 0, null);
    // These are the source bits that land at moved bits 56, 8 and 0.
    long top = 1L << source(56);
    long middle = 1L << source(8);
    long bottom = 1L << source(0);
    long base = VALUE & ~(top | middle | bottom);
    SshTunnel a = KeyTable.create(base, 0, null);
    SshTunnel higher = KeyTable.create(base | top, 0, null);
    assertEquals(a, higher);
    assertTrue(a.isPeerOf(higher));
    assertFalse(higher.isPeerOf(a));
    SshTunnel sameHash = KeyTable.create(base | middle, 0, null);
    assertNotEquals(a, sameHash);
    assertEquals(a.hashCode(), sameHash.hashCode());
    assertNotEquals(a.hashCode(), KeyTable.create(base | bottom, 0, null).hashCode());
  }

  @Test
  public void internCopiesTheShiftTableOncePer128AppendedEntries() {
    int copies = 0;
    int[] last = KeyTable.intern(-1).getPorts();
    for (int i = 0; i < 128; i++) {
      int[] ports = KeyTable.intern(-1).getPorts();
      if (ports != last) {
        copies++;
        // Each copy keeps the contents; only the array changes.
        assertArrayEquals(last, ports);
      }
      last = ports;
    }
    assertEquals(1, copies);
  }

  @Test
  public void aRefreshSortsTheEntriesByTheirTop8Bits() throws Exception {
    KeyTable.create(0, 0, null);
    // Appended past count, this entry's top 8 bits fall among those of the sorted entries.
    KeyTable.intern(keyFor((Integer) staticField("count")));
    KeyTable.create(0, 0, null);
    int count = (Integer) staticField("count");
    for (int i = 1; i < count; i++) {
      // Consecutive entries must each be peers of the next, which pins the sorted order.
      assertTrue(KeyTable.intern(keyFor(i - 1)).isPeerOf(KeyTable.intern(keyFor(i))));
    }
  }

  private static long window(long value) {
    return KeyTable.create(value, 0, null).adjustWindow(0);
  }

  // The bit that the shift table in use moves to bit d.
  private static int source(int d) {
    int k = 0;
    // A linear search; if no bit maps to d, k runs past 63 and the array read throws.
    while (k - KeyTable.shiftTable[k] != d) {
      k++;
    }
    return k;
  }

  // A key whose top 13 moved bits, the index that intern reads, are idx.
  private static long keyFor(int idx) {
    long key = 0;
    for (int j = 0; j < 13; j++) {
      if ((idx >> j & 1) != 0) {
        // Bit j of idx becomes moved bit 51 + j, so idx from 0 to 8191 is encoded, and bit 13 and
        // above are dropped.
        key |= 1L << source(51 + j);
      }
    }
    return key;
  }

  private static Object staticField(String name) throws ReflectiveOperationException {
    Field field = KeyTable.class.getDeclaredField(name);
    field.setAccessible(true);
    // Static fields take a null receiver.
    return field.get(null);
  }
}
