package unnamed;

import edu.umich.andykong.msfragger.PeakScorer;
import edu.umich.andykong.msfragger.SearchParams;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue of pending scans is instance-wide and handed to every worker. Each async stream keeps
 * its own replies, and each of its scans carries that queue, so a stream gets only its own results.
 */
public final class RealTimeSearchServiceImpl extends RealTimeServerGrpc.RealTimeServerImplBase {

    final ConcurrentLinkedQueue<ScanRequest> pendingScans = new ConcurrentLinkedQueue<>();
    private final RealTimeSearcher[] searchers;
    private final RealTimeSearcher searcher;

    /**
     * Build a searcher, using multiple threads
     *
     * @param pScorer Main peak scorer
     */
    public RealTimeSearchServiceImpl(SearchParams params, PeakScorer pScorer) {
        // One worker thread per numThreads is started from the constructor; with numThreads 0 none
        // are started.
        searchers = new RealTimeSearcher[params.numThreads];
        for (int threadIdx = 0; threadIdx < params.numThreads; threadIdx++) {
            searchers[threadIdx] = new RealTimeSearcher(params, pScorer, pendingScans);
            // run searchers in parallel
            new Thread(searchers[threadIdx]).start();
        }
        // This extra searcher is never started as a thread; the sync call runs it on the gRPC
        // calling thread.
        searcher = new RealTimeSearcher(params, pScorer, pendingScans);
    }

    /**
     * An asynchronous searcher for real time data. This real time searcher works in the bidirectional streaming manner.
     * A client can keep sending the RPC requests to the server and get search results in real time. The number of input
     * and output are uncertain. That means, there might not be a output for each input spectrum. The multithread search
     * is managed by the RealTimeSearch searcher.
     */
    @Override
    public final StreamObserver<Measurement> realTimeSearcherAsync(StreamObserver<PageResponse> responseObserver) {
        // With auto-request disabled, no message arrives until request(n) is called, so the ready
        // handler and onNext drive flow control.
        ServerCallStreamObserver<PageResponse> serverCallStreamObserver =
                (ServerCallStreamObserver<PageResponse>) responseObserver;
        serverCallStreamObserver.disableAutoRequest();
        ReadyHandler readyHandler = new ReadyHandler(this, serverCallStreamObserver);
        serverCallStreamObserver.setOnReadyHandler(readyHandler);
        final ConcurrentLinkedQueue<PageResponse> results = new ConcurrentLinkedQueue<>();

        return new StreamObserver<Measurement>() {
            @Override
            public void onNext(Measurement m) {
                try {
                    // Sequence 0 carries a scan and sequence 1 asks for replies. Lengths are
                    // checked first because the copy loop indexes both lists by the m/z length.
                    if (m != null && m.getSequence() == 0 && m.getSamplesCount() != m.getWeightsCount()) {
                        this.onError(new Exception("The numbers of m/z values and intensities do not match."));
                    } else if (m != null && m.getSequence() == 0) {
                        int channel = m.getChannel();

                        float[] mz = new float[m.getSamplesCount()];
                        float[] intensity = new float[m.getWeightsCount()];
                        for (int i = 0; i < mz.length; i++) {
                            mz[i] = m.getSamples(i);
                            intensity[i] = m.getWeights(i);
                        }

                        // Arguments map by position: channel becomes the type, mode the charge,
                        // gain the selected ion m/z, and scale and bias the window bounds.
                        ScanRequest request = new ScanRequest(
                                channel,
                                m.getMode(),
                                m.getGain(),
                                mz,
                                intensity,
                                m.getScale(),
                                m.getBias()
                        );
                        request.replies = results;
                        pendingScans.add(request);
                    } else if (m != null && m.getSequence() == 1) {
                        // send search results to client
                        while (!results.isEmpty()) {
                            responseObserver.onNext(results.poll());
                        }
                    } else {
                        this.onError(new Exception("Got an NULL request or the request type is incorrect."));
                    }

                    // Ask for the next message only while the stream can take output; otherwise
                    // clear the flag so onReady asks later.
                    if (serverCallStreamObserver.isReady()) {
                        // Signal the sender to send one message.
                        serverCallStreamObserver.request(1);
                    } else {
                        // Not ready: let the ready handler request the next message later.
                        readyHandler.requested = false;
                    }
                } catch (Exception e) {
                    // An exception skips the request(1) step above, and nothing is sent to the
                    // client.
                    System.err.println(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable t) {
                System.err.println(t.getMessage());
                // An error closes the stream with onError, so the client sees the failure.
                responseObserver.onError(t);
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }
        };
    }

    /**
     * A synchronous searcher for real time data. The search result for the input spectrum is returned immediately.
     */
    @Override
    public final void realTimeSearcherSync(Measurement m, StreamObserver<PageResponse> responseObserver) {
        try {
            // Same length rule as the async path.
            if (m != null && m.getSamplesCount() != m.getWeightsCount()) {
                responseObserver.onError(new Exception("The numbers of m/z values and intensities do not match."));
            } else if (m != null) {
                int channel = m.getChannel();

                float[] mz = new float[m.getSamplesCount()];
                float[] intensity = new float[m.getWeightsCount()];
                for (int i = 0; i < mz.length; i++) {
                    mz[i] = m.getSamples(i);
                    intensity[i] = m.getWeights(i);
                }

                ScanRequest request = new ScanRequest(
                        channel,
                        m.getMode(),
                        m.getGain(),
                        mz,
                        intensity,
                        m.getScale(),
                        m.getBias()
                );
                // Runs on the caller's thread, sharing one searcher across all sync calls.
                PageResponse reply = searcher.searchSpectrum(request);
                responseObserver.onNext(reply);
                responseObserver.onCompleted();
            } else {
                responseObserver.onError(new Exception("Got an NULL request."));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            responseObserver.onError(e);
        }
    }

    /** Force all searcher threads to terminate */
    public final void shutdown() {
        // The null checks also cover an array that was only partly filled.
        if (searchers != null)
            for (RealTimeSearcher searcher : searchers) {
                if (searcher != null)
                    searcher.stop();
            }
    }
}
