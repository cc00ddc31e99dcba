/*
 * Contract for a tunnel that links to a peer tunnel and reports its ports.
 */
package com.jetbrains.gateway.ssh;

public interface SshTunnel {
    void attachPeer(SshTunnel peer);

    int[] getPorts();

    long adjustWindow(long available);

    void setTimeout(long timeoutInms);

    boolean isPeerOf(SshTunnel peerData);
}
