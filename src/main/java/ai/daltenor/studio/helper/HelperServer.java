/*
 * Holds what the helper's accept loop and session loops share: the Helper that handles frames, the
 * allowed peer uids, a cached pool of daemon connection threads, and the stopped flag those loops
 * poll.
 */
package ai.daltenor.studio.helper;

import android.net.LocalServerSocket;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HelperServer {

  public final Helper helper;
  public final Set<Integer> allowedUids;
  public final ExecutorService connections =
      Executors.newCachedThreadPool(new HelperServer$$ExternalSyntheticLambda1((byte) 0));

  public volatile boolean stopped;
  public LocalServerSocket server;

  public HelperServer(Helper helper, Set<Integer> allowedUids) {
    this.helper = helper;
    this.allowedUids = allowedUids;
  }
}
