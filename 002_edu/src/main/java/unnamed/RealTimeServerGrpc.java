/*
 * Describes the two RPCs of the RealTimeServer service and binds an implementation to them: a
 * bidirectional stream and a unary call, both taking Measurement and returning PageResponse.
 * Descriptors are built lazily and cached in volatile fields. bindService2 pairs each descriptor
 * with a MethodHandlers instance whose numeric id picks the service method it forwards to. The
 * descriptor suppliers resolve schema information by name from the file descriptor that
 * SampleProto builds.
 */
package unnamed;

import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

@io.grpc.stub.annotations.GrpcGenerated
public final class RealTimeServerGrpc {
  /**
   * Holds only static members, so it is never instantiated.
   */
  private RealTimeServerGrpc() {
  }

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<Measurement,
          PageResponse> requestMethod;

  /**
   * The annotation joins SERVICE_NAME and the method name with '/'. The builder below produces the
   * same text through generateFullMethodName from an identical literal, so the two must change
   * together.
   */
  @io.grpc.stub.annotations.RpcMethod(
          fullMethodName = SERVICE_NAME + '/' + "RealTimeSearcherAsync",
          requestType = Measurement.class,
          responseType = PageResponse.class,
          methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<Measurement,
          PageResponse> getRealTimeSearcherAsyncMethod() {
    io.grpc.MethodDescriptor<Measurement, PageResponse> getRealTimeSearcherAsyncMethod;
    // Double-checked locking: the volatile read skips the lock once the descriptor exists, and the
    // second check under the class lock makes concurrent first callers build it only once.
    if ((getRealTimeSearcherAsyncMethod = RealTimeServerGrpc.requestMethod) == null) {
      synchronized (RealTimeServerGrpc.class) {
        if ((getRealTimeSearcherAsyncMethod = RealTimeServerGrpc.requestMethod) == null) {
          // Assigns the cached field and the local together, so the return needs no second
          // volatile read.
          RealTimeServerGrpc.requestMethod =
                  getRealTimeSearcherAsyncMethod =
                          io.grpc.MethodDescriptor.<Measurement, PageResponse>newBuilder()
                                  .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
                                  .setFullMethodName(MethodDescriptor.generateFullMethodName(
                                          "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer", "RealTimeSearcherAsync"))
                                  .setSampledToLocalTracing(true)
                                  .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                          Measurement.getDefaultInstance()))
                                  .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                          PageResponse.getDefaultInstance()))
                                  .setSchemaDescriptor(new RealTimeServerMethodDescriptorSupplier("RealTimeSearcherAsync"))
                                  .build();
        }
      }
    }
    return getRealTimeSearcherAsyncMethod;
  }

  /**
   * Cache for the unary descriptor, filled by the same locking pattern as requestMethod.
   */
  private static volatile io.grpc.MethodDescriptor<Measurement,
          PageResponse> requestSpecMethod;

  @io.grpc.stub.annotations.RpcMethod(
          fullMethodName = SERVICE_NAME + '/' + "RealTimeSearcherSync",
          requestType = Measurement.class,
          responseType = PageResponse.class,
          methodType = MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Measurement,
          PageResponse> getRealTimeSearcherSyncMethod() {
    io.grpc.MethodDescriptor<Measurement, PageResponse> getRealTimeSearcherSyncMethod;
    if ((getRealTimeSearcherSyncMethod = RealTimeServerGrpc.requestSpecMethod) == null) {
      synchronized (RealTimeServerGrpc.class) {
        if ((getRealTimeSearcherSyncMethod = RealTimeServerGrpc.requestSpecMethod) == null) {
          // UNARY means one Measurement in and one PageResponse out per call, which matches
          // realTimeSearcherSync.
          RealTimeServerGrpc.requestSpecMethod =
                  getRealTimeSearcherSyncMethod =
                          io.grpc.MethodDescriptor.<Measurement, PageResponse>newBuilder()
                                  .setType(MethodDescriptor.MethodType.UNARY)
                                  .setFullMethodName(MethodDescriptor.generateFullMethodName(
                                          "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer", "RealTimeSearcherSync"))
                                  .setSampledToLocalTracing(true)
                                  .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                          Measurement.getDefaultInstance()))
                                  .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                          PageResponse.getDefaultInstance()))
                                  .setSchemaDescriptor(new RealTimeServerMethodDescriptorSupplier("RealTimeSearcherSync"))
                                  .build();
        }
      }
    }
    return getRealTimeSearcherSyncMethod;
  }

  /**
   * Built lazily by getServiceDescriptor2 from both method descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;
  private static final String SERVICE_NAME = "edu.umich.andykong.msfragger.realtimesearch.RealTimeServer";

  /**
   * Support methods for service descriptor as well as descriptor of methods
   */
  private static final class ServiceDescriptorSupplier
          extends RealTimeServerBaseDescriptorSupplier {
    /**
     * Adds nothing to its base and supplies the file and service descriptors for the service as a
     * whole.
     */
    ServiceDescriptorSupplier() {}
  }

  private static io.grpc.ServiceDescriptor getServiceDescriptor2() {
    io.grpc.ServiceDescriptor getServiceDescriptor;
    // Uses the same double-checked pattern, and building it also forces both method descriptors
    // into existence, since both are added here.
    if ((getServiceDescriptor = RealTimeServerGrpc.serviceDescriptor) == null) {
      synchronized (RealTimeServerGrpc.class) {
        if ((getServiceDescriptor = RealTimeServerGrpc.serviceDescriptor) == null) {
          RealTimeServerGrpc.serviceDescriptor = getServiceDescriptor = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ServiceDescriptorSupplier())
              .addMethod(getRealTimeSearcherAsyncMethod())
              .addMethod(getRealTimeSearcherSyncMethod())
              .build();
        }
      }
    }
    return getServiceDescriptor;
  }

  /**
   * Each default body answers the call with an UNIMPLEMENTED status, so an implementation need
   * override only the calls it supports.
   */
  public interface RealTimeServerService {

    default StreamObserver<Measurement> realTimeSearcherAsync(
        StreamObserver<PageResponse> responseObserver) {
      return ServerCalls.asyncUnimplementedStreamingCall(getRealTimeSearcherAsyncMethod(), responseObserver);
    }

    default void realTimeSearcherSync(Measurement request,
                               StreamObserver<PageResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getRealTimeSearcherSyncMethod(), responseObserver);
    }

  }

  /**
   * Base class for the server implementation of the service RealTimeServer.
   */
  public static abstract class RealTimeServerImplBase
          implements io.grpc.BindableService, RealTimeServerService {

    /**
     * Declared final, so every subclass is bound through bindService2 with the same handler table.
     */
    @java.lang.Override
    public final io.grpc.ServerServiceDefinition bindService() {
      return RealTimeServerGrpc.bindService2(this);
    }
  }

  private static abstract class RealTimeServerBaseDescriptorSupplier
          implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RealTimeServerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from SampleProto's static initializer, which runs on first use
      // of that class.
      return SampleProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by its plain name without the package; protobuf returns null when the
      // file has no service of that name.
      return getFileDescriptor().findServiceByName("RealTimeServer");
    }
  }

  /**
   * Id 1 is registered as a bidi-streaming call and id 0 as unary. Each id must match a switch
   * case in MethodHandlers, because a mismatch reaches the default branch and throws
   * AssertionError.
   */
  public static final ServerServiceDefinition bindService2(RealTimeServerImplBase service) {
    return ServerServiceDefinition.builder(getServiceDescriptor2())
        .addMethod(
            getRealTimeSearcherAsyncMethod(),
            ServerCalls.asyncBidiStreamingCall(
                new MethodHandlers<
                        Measurement,
                        PageResponse>(
                        service, 1)))
        .addMethod(
            getRealTimeSearcherSyncMethod(),
            ServerCalls.asyncUnaryCall(
                new MethodHandlers<
                        Measurement,
                        PageResponse>(
                        service, 0)))
        .build();
  }

  /**
   * These ids are the only link between bindService2 and the switches in MethodHandlers, yet
   * bindService2 passes the same numbers as literals.
   */
  private static final int METHODID_REAL_TIME_SEARCHER_SYNC = 0;
  private static final int METHODID_REAL_TIME_SEARCHER_ASYNC = 1;

  /**
   * Implements all four ServerCalls method shapes, but only the unary and bidi paths are
   * registered. gRPC calls the two-argument invoke for unary requests and the one-argument invoke
   * for streaming ones.
   */
  private static final class MethodHandlers<Req, Resp> implements
        ServerCalls.UnaryMethod<Req, Resp>,
        ServerCalls.ServerStreamingMethod<Req, Resp>,
        ServerCalls.ClientStreamingMethod<Req, Resp>,
        ServerCalls.BidiStreamingMethod<Req, Resp> {

    private final RealTimeServerService serviceImpl;
    private final int methodId;

    MethodHandlers(RealTimeServerService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary path: the request arrives whole, so it is cast and handed to realTimeSearcherSync
     * along with the observer for the single reply.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_REAL_TIME_SEARCHER_SYNC:
          serviceImpl.realTimeSearcherSync((Measurement) request,
                  (StreamObserver<PageResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming path: runs once per call and returns the observer that receives every incoming
     * Measurement of that stream.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_REAL_TIME_SEARCHER_ASYNC:
          return (StreamObserver<Req>) serviceImpl.realTimeSearcherAsync(
                  (StreamObserver<PageResponse>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Carries one RPC's name so that its method descriptor can be resolved from the service
   * descriptor.
   */
  private static final class RealTimeServerMethodDescriptorSupplier
      extends RealTimeServerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    RealTimeServerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolved on each call rather than cached, and the name must match the RPC name in the
      // service schema.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }
}
