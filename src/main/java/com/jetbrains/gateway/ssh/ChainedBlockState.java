package com.jetbrains.gateway.ssh;

/**
 * Drives a refresh of KeyTable's shared table and links the tunnels that KeyTable.create makes.
 */
class ChainedBlockState {
  private static boolean ready; // whether the shared table is ready

  static void setReady(boolean ready) {
    ChainedBlockState.ready = ready;
  }

  static SshTunnel link(SshTunnel tunnel, SshTunnel peer) {
    // A table that is not ready is refreshed first; the refresh ends in release.
    if (!ready) {
      KeyTable.initShiftTable(new ChainedBlockState());
    }
    tunnel.attachPeer(peer);
    return tunnel;
  }

  void reset() {
    KeyTable.reset(this);
  }

  void release() {
    ready = true;
  }
}
