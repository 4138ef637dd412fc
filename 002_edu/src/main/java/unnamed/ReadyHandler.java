package unnamed;

import io.grpc.stub.ServerCallStreamObserver;

/**
 * Runs on every onReady. The flag keeps a second request(1) from being sent while one is still
 * outstanding.
 */
final class ReadyHandler implements Runnable {

  private RealTimeSearchServiceImpl owner;
  private ServerCallStreamObserver observer;

  /**
   * Package-private so onNext can reset it.
   */
  boolean requested;

  ReadyHandler(RealTimeSearchServiceImpl impl, ServerCallStreamObserver serverCallStreamObserver) {
    this.owner = impl;
    this.observer = serverCallStreamObserver;
    this.requested = false;
  }

  @Override
  public void run() {
    // Request the next message once the stream is ready and no request is pending.
    if (observer.isReady() && !this.requested) {
      this.requested = true;
      // Signal the sender to send one message.
      this.observer.request(1);
    }
  }
}
