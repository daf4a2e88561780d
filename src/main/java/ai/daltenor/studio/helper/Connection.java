package ai.daltenor.studio.helper;

/**
 * One attached desktop session. All mutable fields are volatile.
 */
public final class Connection {

  /**
   * Writes one frame to this connection's socket.
   */
  public final Helper$$ExternalSyntheticLambda2 send;

  public volatile String brokerId;
  public volatile String brokerVersion = "";

  public volatile long pid;

  public volatile boolean a11yEvents;

  public volatile boolean closed;

  /**
   * send is fixed at construction; the remaining fields start at their defaults and are set
   * afterwards.
   */
  public Connection(Helper$$ExternalSyntheticLambda2 send) {
    this.send = send;
  }
}
