/*
 * Runs the search engine as a child JVM in realtime mode and talks to it over gRPC until its log
 * shows it started. Requests are built by field name from the ScanRequest descriptor in
 * SampleProto, then their bytes are parsed as Measurement, the type the generated stubs accept.
 * Replies arrive as PageResponse and are re-read as ResultReply through their bytes. The server
 * must be running before the unary, streaming and malformed-scan calls, and the finally block
 * stops it before the bad-port start is tried.
 */
package search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import edu.umich.andykong.msfragger.MSFragger;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.Measurement;
import unnamed.PageResponse;
import unnamed.RealTimeServerGrpc;
import unnamed.SampleProto;

/**
 * Starts the search engine's main with --realtime on 127.0.0.1, sends one spectrum of a known
 * peptide through the unary gRPC call and checks that the reply names that peptide; two streams at
 * once each get the reply to their own scan; a start on a bad port ends the program.
 */
class RealTimeSearchTest {

    /**
     * Occurs once, in the first FASTA protein, after a K, so trypsin-style digestion can yield it
     * as a peptide of 10 residues, within the 7 to 30 length limits below.
     */
    private static final String PEPTIDE = "LVNELTEFAK";
    @Test
    void searchesOneSpectrumOverGrpc(@TempDir Path dir) throws Exception {
        Path fasta = dir.resolve("tiny.fasta");
        // The peptide is absent from the second protein, so the single hit must name the first
        // header.
        Files.writeString(fasta, ">sp|P02769|ALBU_BOVIN Serum albumin\n"
                + "MKWVTFISLLLLFSSAYSRGVFRRDTHKSEIAHRFKDLGEEHFKGLVLIAFSQYLQQCPFDEHVKLVNELTEFAKTCVADESHAGCEK\n"
                + ">sp|P00000|TEST_PROT Second protein\n"
                + "MSTNPKPQRKTKRNTNRRPQDVKFPGGGQIVGGVYLLPRRGPRLGVRATRKTSERSQPRGRRQPIPKARRPEGRTWAQPGYPWPLYGNEGCGWAGWLLSPRGSRPSWGPTDPRRRSRNLGK\n");
        Path params = dir.resolve("rts.params");
        // With 17 fragment peaks sent, both minimum_peaks 5 and min_matched_fragments 4 can be
        // met; output_report_topN 1 limits the reply to one hit.
        Files.writeString(params, String.join("\n",
                "database_name = " + fasta,
                "num_threads = 1",
                "precursor_mass_lower = -20",
                "precursor_mass_upper = 20",
                "precursor_mass_units = 1",
                "precursor_true_tolerance = 20",
                "fragment_mass_tolerance = 20",
                "fragment_mass_units = 1",
                "minimum_peaks = 5",
                "min_matched_fragments = 4",
                "output_report_topN = 1",
                "digest_min_length = 7",
                "digest_max_length = 30",
                "digest_mass_range = 500.0 5000.0",
                ""));

        // theoretical b and y ions of the peptide, all singly charged
        List<Float> mz = new ArrayList<>();
        double[] b = PeptideIons.bIons(PEPTIDE);
        double[] y = PeptideIons.yIons(PEPTIDE);
        // For the 10-residue peptide i runs from 0 to 8, adding all 9 y ions and b ions 1 to 8, so
        // 17 m/z values; b[0] is skipped.
        for (int i = 0; i < PEPTIDE.length() - 1; ++i) {
            if (i >= 1) mz.add((float) b[i]);
            mz.add((float) y[i]);
        }
        // b and y values are interleaved when added; sorting with natural order sends the repeated
        // mz field in ascending m/z.
        mz.sort(null);
        // Charge 2 matches the charge field set in the request.
        double precursorMz = PeptideIons.precursorMz(PEPTIDE, 2);

        int port;
        // Port 0 makes the OS pick a free port; the socket is closed before the server binds, so
        // the port is only likely, not certain, to still be free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path log = dir.resolve("server.log");
        Process server = startServer(dir, params, port, log);
        ManagedChannel channel = null;
        try {
            // Polls the log every 200 ms for up to 120 s; both checks put the log text in the
            // failure message.
            long deadline = System.currentTimeMillis() + 120_000;
            while (!Files.readString(log).contains("Server started")) {
                assertTrue(server.isAlive(), () -> "server ended early:\n" + read(log));
                assertTrue(System.currentTimeMillis() < deadline, () -> "server did not start:\n" + read(log));
                Thread.sleep(200);
            }

            // The isolation window below spans precursorMz minus 1 to precursorMz plus 1.
            Descriptors.Descriptor requestType = SampleProto.getDescriptor().findMessageTypeByName("ScanRequest");
            DynamicMessage.Builder request = DynamicMessage.newBuilder(requestType)
                    .setField(requestType.findFieldByName("scanNum"), 42)
                    .setField(requestType.findFieldByName("precursorMz"), (float) precursorMz)
                    .setField(requestType.findFieldByName("charge"), 2)
                    .setField(requestType.findFieldByName("isolationWindowLowerMz"), (float) precursorMz - 1)
                    .setField(requestType.findFieldByName("isolationWindowUpperMz"), (float) precursorMz + 1);
            // Each m/z gets exactly one intensity of 1000, so the two repeated fields have equal
            // length, unlike the bad scan further down.
            for (float m : mz) {
                request.addRepeatedField(requestType.findFieldByName("mz"), m);
                request.addRepeatedField(requestType.findFieldByName("intensity"), 1000f);
            }
            Measurement measurement = Measurement.getDefaultInstance().getParserForType()
                    .parseFrom(request.build().toByteArray());

            channel = NettyChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
            // Blocking call with a 60 s deadline; the returned PageResponse is decoded again below
            // as ResultReply.
            PageResponse reply = ClientCalls.blockingUnaryCall(channel, RealTimeServerGrpc.getRealTimeSearcherSyncMethod(),
                    CallOptions.DEFAULT.withDeadlineAfter(60, TimeUnit.SECONDS), measurement);

            Descriptors.Descriptor replyType = SampleProto.getDescriptor().findMessageTypeByName("ResultReply");
            DynamicMessage result = DynamicMessage.parseFrom(replyType, reply.toByteString());
            // Status 0 is the expected success value; a failure prints the reply and the server
            // log.
            assertEquals(0, result.getField(replyType.findFieldByName("status")), () -> result + read(log));
            assertEquals(42, result.getField(replyType.findFieldByName("scanNum")));
            Descriptors.FieldDescriptor hits = replyType.findFieldByName("hits");
            // output_report_topN 1 means exactly one hit is expected.
            assertEquals(1, result.getRepeatedFieldCount(hits), result::toString);
            DynamicMessage hit = (DynamicMessage) result.getRepeatedField(hits, 0);
            Descriptors.Descriptor hitType = hit.getDescriptorForType();
            assertEquals(PEPTIDE, hit.getField(hitType.findFieldByName("peptideSequence")));
            assertEquals(1, hit.getField(hitType.findFieldByName("rank")));
            assertTrue(((String) hit.getField(hitType.findFieldByName("proteins"))).startsWith("sp|P02769|ALBU_BOVIN"), hit::toString);
            assertEquals(false, hit.getField(hitType.findFieldByName("isDecoy")));

            // two streams at once, each with a scan: a stream that asks for replies gets its own
            // result, never the other stream's
            List<List<Integer>> replies = List.of(new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
            List<StreamObserver<Measurement>> streams = new ArrayList<>();
            for (List<Integer> scanNums : replies) {
                // Each stream gets its own list; the reply's page size is read as the scan number
                // the assertion below compares against.
                streams.add(ClientCalls.asyncBidiStreamingCall(
                        channel.newCall(RealTimeServerGrpc.getRealTimeSearcherAsyncMethod(), CallOptions.DEFAULT.withDeadlineAfter(60, TimeUnit.SECONDS)),
                        new StreamObserver<PageResponse>() {
                            @Override public void onNext(PageResponse value) { scanNums.add(value.getPageSize()); }
                            @Override public void onError(Throwable t) { }
                            @Override public void onCompleted() { }
                        }));
            }
            // Sets scanNum 7 on the shared builder and sends it on stream 1 before stream 0 gets
            // its scan; measurement was built earlier, so it still carries 42.
            streams.get(1).onNext(Measurement.getDefaultInstance().getParserForType()
                    .parseFrom(request.setField(requestType.findFieldByName("scanNum"), 7).build().toByteArray()));
            streams.get(0).onNext(measurement);
            // A request with only type set to 1 and no peaks; the loop below sends it to ask a
            // stream for its pending replies.
            Measurement askForReplies = Measurement.getDefaultInstance().getParserForType().parseFrom(
                    DynamicMessage.newBuilder(requestType).setField(requestType.findFieldByName("type"), 1).build().toByteArray());
            // Each stream is polled every 100 ms for up to 60 s, then must hold exactly its own
            // scan number: 42 for stream 0, 7 for stream 1.
            for (int stream = 0; stream < 2; ++stream) {
                long until = System.currentTimeMillis() + 60_000;
                while (replies.get(stream).isEmpty() && System.currentTimeMillis() < until) {
                    streams.get(stream).onNext(askForReplies);
                    Thread.sleep(100);
                }
                assertEquals(List.of(stream == 0 ? 42 : 7), replies.get(stream), () -> read(log));
            }
            // Closes both client sides once their replies have been checked.
            streams.forEach(StreamObserver::onCompleted);

            // on the streaming call, a scan with more m/z values than intensities ends the call
            // with an error status, not with a normal end
            DynamicMessage.Builder bad = DynamicMessage.newBuilder(requestType);
            // Two m/z values against one intensity make the repeated fields mismatch.
            bad.addRepeatedField(requestType.findFieldByName("mz"), 500f);
            bad.addRepeatedField(requestType.findFieldByName("mz"), 600f);
            bad.addRepeatedField(requestType.findFieldByName("intensity"), 1000f);
            // Completes with the call's final status: the status carried by an error, or OK on a
            // normal end.
            CompletableFuture<Status> end = new CompletableFuture<>();
            StreamObserver<Measurement> requests = ClientCalls.asyncBidiStreamingCall(
                    channel.newCall(RealTimeServerGrpc.getRealTimeSearcherAsyncMethod(), CallOptions.DEFAULT.withDeadlineAfter(60, TimeUnit.SECONDS)),
                    new StreamObserver<PageResponse>() {
                        @Override public void onNext(PageResponse value) { }
                        @Override public void onError(Throwable t) { end.complete(Status.fromThrowable(t)); }
                        @Override public void onCompleted() { end.complete(Status.OK); }
                    });
            requests.onNext(Measurement.getDefaultInstance().getParserForType().parseFrom(bad.build().toByteArray()));
            // Waits up to 60 s for the call to end and expects code UNKNOWN.
            assertEquals(Status.Code.UNKNOWN, end.get(60, TimeUnit.SECONDS).getCode(), () -> read(log));
        } finally {
            // Runs even when an assertion fails: closes the channel, asks the server to stop, and
            // kills it if it is still alive after 30 s.
            if (channel != null) channel.shutdownNow();
            server.destroy();
            if (!server.waitFor(30, TimeUnit.SECONDS)) server.destroyForcibly();
        }

        // a start that fails (port out of range) ends the program by itself, with a non-zero status
        Path failedLog = dir.resolve("failed.log");
        // 99999 is above the largest TCP port number, 65535, so binding cannot succeed.
        Process failed = startServer(dir, params, 99999, failedLog);
        // The process must end by itself within 120 s; destroyForcibly only cleans up if it did
        // not.
        boolean ended = failed.waitFor(120, TimeUnit.SECONDS);
        failed.destroyForcibly();
        assertTrue(ended, () -> "server with a bad port did not end:\n" + read(failedLog));
        // exitValue is safe to call here because the previous assertion proved the process ended.
        assertTrue(failed.exitValue() != 0, () -> read(failedLog));
    }

    /** The search engine's main with --realtime on 127.0.0.1:port, in its own JVM, output to log. */
    private static Process startServer(Path dir, Path params, int port, Path log) throws Exception {
        // Uses the java binary and classpath of the running test JVM, runs in the temp directory,
        // and merges stderr into stdout so both go to the log file.
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MSFragger.class.getName(),
                params.toString(), "--realtime", "127.0.0.1", String.valueOf(port))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /**
     * Returns the exception text instead of throwing, so it can be used inside assertion message
     * suppliers.
     */
    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
