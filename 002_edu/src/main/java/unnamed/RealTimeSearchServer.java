/*
 * Builds a search index and peak scorer once in the constructor, serves them over gRPC at
 * host:port from start, and tears down the index, the service's worker threads, the server and the
 * pool from a JVM shutdown hook. The calls run in order: construct, then start, then
 * awaitTermination, which blocks until the server stops.
 */
package unnamed;

import edu.umich.andykong.msfragger.IndexSlicer;
import edu.umich.andykong.msfragger.PeakScorer;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchRunner;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class RealTimeSearchServer {

  private final SearchParams config;
  private final String host;
  private final int port;
  private final IndexSlicer index;
  private final ExecutorService executor;

  /**
   * Set only when configure and buildSlice both succeed; otherwise the constructor exits the
   * process, so start never sees it unset.
   */
  private PeakScorer searcher;
  private Server server;

  public RealTimeSearchServer(SearchParams config, String host, int port) {
    this.config = config;
    this.host = host;
    this.port = port;
    SearchRunner.printParameters(config);

    // The pool is sized by numThreads, builds the index here and is shut down only by the hook in
    // start.
    executor = Executors.newFixedThreadPool(config.numThreads);
    index = new IndexSlicer(config);
    try {
      // The pool does the configure and slice-building work, and only slice 0 is built here.
      index.configure(executor, 1024);
      index.buildSlice(executor, 0);
      searcher = new PeakScorer(index, config);
    } catch (Exception e) {
      System.err.printf("Something was wrong in building index for real time searching: %s", e.getMessage());
      System.exit(1);
    }
  }

  final public void start() {
    try {
      // Constructing the service starts its searcher threads at once, before the port is bound.
      RealTimeSearchServiceImpl service = new RealTimeSearchServiceImpl(this.config, searcher);
      server = NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
          .addService(service)
          .build()
          .start();
      System.out.println("Server started, listening on " + host + ":" + port);
      // The hook releases the index first, then stops the service workers, then waits up to 3
      // seconds for the server, calling shutdownNow only if that wait throws.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        System.err.println("*** shutting down gRPC server since JVM is shutting down");
        if (index != null) {
          index.release();
        }
        service.shutdown();
        if (server != null) {
          try {
            server.shutdown().awaitTermination(3, TimeUnit.SECONDS);
          } catch (Exception e) {
            server.shutdownNow();
          }
        }
        try {
          executor.shutdown();
          // At worst the pool gets 10 seconds after shutdown and 10 more after shutdownNow; the
          // exception thrown then is caught below, which calls shutdownNow again.
          if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
            executor.shutdownNow();
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
              throw new Exception("Thread pool did not terminate normally.");
            }
          }
        } catch (Exception e) {
          executor.shutdownNow();
        }
        System.err.println("*** server shut down");
      }));
    } catch (Exception e) {
      // A start failure is only logged; server stays null, so awaitTermination returns
      // immediately.
      System.err.println("Something was wrong in the MFragger real time searcher: " + e.getMessage());
    }
  }

  /**
   * Blocks until the gRPC server terminates, or returns at once when start never set it.
   */
  final public void awaitTermination() {
    try {
      if (this.server != null) {
        this.server.awaitTermination();
      }
    } catch (InterruptedException e) {
      // Rethrown unchanged without declaring it on the method.
      throw sneakyThrow(e);
    }
  }

  /**
   * The cast to T is erased at runtime, so the checked exception passes through unchanged, and the
   * RuntimeException return type lets callers write throw sneakyThrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
