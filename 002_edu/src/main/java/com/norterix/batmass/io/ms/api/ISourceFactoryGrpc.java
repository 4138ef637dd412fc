/*
 * Describes the four unary RPCs of the ISourceFactory service (Check, Open, Close and
 * SelectDataSource) for gRPC clients and servers. Each RPC has a lazily built, cached
 * MethodDescriptor that pairs its full name with protobuf marshallers for its request and response
 * types. Clients get async, blocking or future stubs that create calls through those descriptors
 * on a Channel. Servers implement AsyncService (usually through ISourceFactoryImplBase), and
 * bindService routes each incoming call by integer id to the matching method. All lazy caches here
 * share one lock on the class object.
 */
package com.norterix.batmass.io.ms.api;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * Only a static holder: every member is static or nested, and the private constructor below keeps
 * it from being instantiated.
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class ISourceFactoryGrpc {

  /**
   * No instances are needed because all state is held in the static descriptor caches.
   */
  private ISourceFactoryGrpc() {}

  /**
   * Forms the prefix of every full method name, for example
   * "com.norterix.batmass.io.ms.api.ISourceFactory/Check", so it must match the service name
   * clients and servers agree on.
   */
  public static final String SERVICE_NAME = "com.norterix.batmass.io.ms.api.ISourceFactory";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.OpenRequest,
      com.norterix.batmass.io.ms.api.CheckResponse> getCheckMethod;

  /**
   * Check takes an OpenRequest, the same request type as Open; only the response type
   * (CheckResponse) differs between the two.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Check",
      requestType = com.norterix.batmass.io.ms.api.OpenRequest.class,
      responseType = com.norterix.batmass.io.ms.api.CheckResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.OpenRequest,
      com.norterix.batmass.io.ms.api.CheckResponse> getCheckMethod() {
    // Reads the volatile field once into a local, so the common path after initialisation does one
    // volatile read and takes no lock.
    io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.OpenRequest, com.norterix.batmass.io.ms.api.CheckResponse> getCheckMethod;
    // Double-checked locking: this first test avoids the lock once the descriptor exists.
    if ((getCheckMethod = ISourceFactoryGrpc.getCheckMethod) == null) {
      // Locks the class object, the same monitor used by every other descriptor getter and by
      // getServiceDescriptor, so all lazy initialisation in this class is serialised.
      synchronized (ISourceFactoryGrpc.class) {
        // Re-checks under the lock, because another thread may have built the descriptor after
        // this thread's first test; without this, two different descriptor objects could be
        // published.
        if ((getCheckMethod = ISourceFactoryGrpc.getCheckMethod) == null) {
          // Builds a unary descriptor whose marshallers parse bytes using the message default
          // instances, and marks it as sampled for local tracing. The schema supplier looks the
          // method up by the name "Check". Writing the volatile field only after build() finishes
          // means other threads never see a partly built descriptor.
          ISourceFactoryGrpc.getCheckMethod = getCheckMethod =
              io.grpc.MethodDescriptor.<com.norterix.batmass.io.ms.api.OpenRequest, com.norterix.batmass.io.ms.api.CheckResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Check"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.OpenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.CheckResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("Check"))
              .build();
        }
      }
    }
    // Every call after the first returns the same cached instance.
    return getCheckMethod;
  }

  /**
   * Cache for the Open descriptor; stays null until getOpenMethod first runs and is volatile so
   * the double-checked read in that getter sees a fully built object.
   */
  private static volatile io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.OpenRequest,
      com.norterix.batmass.io.ms.api.OpenResponse> getOpenMethod;

  /**
   * Same lazy pattern as getCheckMethod, for Open, which maps an OpenRequest to an OpenResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Open",
      requestType = com.norterix.batmass.io.ms.api.OpenRequest.class,
      responseType = com.norterix.batmass.io.ms.api.OpenResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.OpenRequest,
      com.norterix.batmass.io.ms.api.OpenResponse> getOpenMethod() {
    io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.OpenRequest, com.norterix.batmass.io.ms.api.OpenResponse> getOpenMethod;
    // Fast path without the lock once the descriptor is cached.
    if ((getOpenMethod = ISourceFactoryGrpc.getOpenMethod) == null) {
      synchronized (ISourceFactoryGrpc.class) {
        // Second test under the shared class lock, so only one thread builds the descriptor.
        if ((getOpenMethod = ISourceFactoryGrpc.getOpenMethod) == null) {
          // The name "Open" is used both in the full method name and for the schema lookup, so the
          // two must stay identical.
          ISourceFactoryGrpc.getOpenMethod = getOpenMethod =
              io.grpc.MethodDescriptor.<com.norterix.batmass.io.ms.api.OpenRequest, com.norterix.batmass.io.ms.api.OpenResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Open"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.OpenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.OpenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("Open"))
              .build();
        }
      }
    }
    return getOpenMethod;
  }

  /**
   * Cache for the Close descriptor, filled on the first getCloseMethod call.
   */
  private static volatile io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.CloseRequest,
      com.norterix.batmass.io.ms.api.CloseResponse> getCloseMethod;

  /**
   * Close is the only RPC here using CloseRequest and CloseResponse; otherwise it follows the same
   * lazy, locked construction as the others.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Close",
      requestType = com.norterix.batmass.io.ms.api.CloseRequest.class,
      responseType = com.norterix.batmass.io.ms.api.CloseResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.CloseRequest,
      com.norterix.batmass.io.ms.api.CloseResponse> getCloseMethod() {
    io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.CloseRequest, com.norterix.batmass.io.ms.api.CloseResponse> getCloseMethod;
    // Unlocked first test; most calls return from here.
    if ((getCloseMethod = ISourceFactoryGrpc.getCloseMethod) == null) {
      synchronized (ISourceFactoryGrpc.class) {
        // Re-check under the lock closes the race between two first callers.
        if ((getCloseMethod = ISourceFactoryGrpc.getCloseMethod) == null) {
          // The schema lookup name "Close" must match a method in the ISourceFactory service, or
          // getMethodDescriptor on the supplier yields null.
          ISourceFactoryGrpc.getCloseMethod = getCloseMethod =
              io.grpc.MethodDescriptor.<com.norterix.batmass.io.ms.api.CloseRequest, com.norterix.batmass.io.ms.api.CloseResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Close"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.CloseRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.CloseResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("Close"))
              .build();
        }
      }
    }
    return getCloseMethod;
  }

  /**
   * Cache for the SelectDataSource descriptor; null until first use.
   */
  private static volatile io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.SelectSourceRequest,
      com.norterix.batmass.io.ms.api.SelectSourceResponse> getSelectDataSourceMethod;

  /**
   * The Java method and field are named getSelectDataSourceMethod, while the wire name is
   * "SelectDataSource", built from SERVICE_NAME.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "SelectDataSource",
      requestType = com.norterix.batmass.io.ms.api.SelectSourceRequest.class,
      responseType = com.norterix.batmass.io.ms.api.SelectSourceResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.SelectSourceRequest,
      com.norterix.batmass.io.ms.api.SelectSourceResponse> getSelectDataSourceMethod() {
    io.grpc.MethodDescriptor<com.norterix.batmass.io.ms.api.SelectSourceRequest, com.norterix.batmass.io.ms.api.SelectSourceResponse> getSelectDataSourceMethod;
    // Same two-step check as the other descriptor getters.
    if ((getSelectDataSourceMethod = ISourceFactoryGrpc.getSelectDataSourceMethod) == null) {
      synchronized (ISourceFactoryGrpc.class) {
        if ((getSelectDataSourceMethod = ISourceFactoryGrpc.getSelectDataSourceMethod) == null) {
          // Builds and publishes the descriptor for SelectSourceRequest to SelectSourceResponse in
          // one volatile write.
          ISourceFactoryGrpc.getSelectDataSourceMethod = getSelectDataSourceMethod =
              io.grpc.MethodDescriptor.<com.norterix.batmass.io.ms.api.SelectSourceRequest, com.norterix.batmass.io.ms.api.SelectSourceResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "SelectDataSource"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.SelectSourceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.norterix.batmass.io.ms.api.SelectSourceResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ISourceFactoryMethodDescriptorSupplier("SelectDataSource"))
              .build();
        }
      }
    }
    return getSelectDataSourceMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ISourceFactoryStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub create the concrete stub type without reflection.
    io.grpc.stub.AbstractStub.StubFactory<ISourceFactoryStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ISourceFactoryStub>() {
        @java.lang.Override
        public ISourceFactoryStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Reaches the private constructor, which only code inside this class can call.
          return new ISourceFactoryStub(channel, callOptions);
        }
      };
    // Returns a stub bound to the channel with default CallOptions; per-call settings come from
    // the stub's with... methods, which go through build().
    return ISourceFactoryStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ISourceFactoryBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing the blocking stub type.
    io.grpc.stub.AbstractStub.StubFactory<ISourceFactoryBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ISourceFactoryBlockingStub>() {
        @java.lang.Override
        public ISourceFactoryBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ISourceFactoryBlockingStub(channel, callOptions);
        }
      };
    // The resulting stub runs each call on the caller's thread.
    return ISourceFactoryBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ISourceFactoryFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future-returning stub.
    io.grpc.stub.AbstractStub.StubFactory<ISourceFactoryFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ISourceFactoryFutureStub>() {
        @java.lang.Override
        public ISourceFactoryFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ISourceFactoryFutureStub(channel, callOptions);
        }
      };
    // Bound to the channel with default call options, as with the other two stubs.
    return ISourceFactoryFutureStub.newStub(factory, channel);
  }

  /**
   * Every method has a default body, so an implementation overrides only the RPCs it supports and
   * the others answer with an error.
   */
  public interface AsyncService {

    default void check(com.norterix.batmass.io.ms.api.OpenRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.CheckResponse> responseObserver) {
      // Completes the call through the observer with status UNIMPLEMENTED for this method instead
      // of leaving the client waiting.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCheckMethod(), responseObserver);
    }

    default void open(com.norterix.batmass.io.ms.api.OpenRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.OpenResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getOpenMethod(), responseObserver);
    }

    default void close(com.norterix.batmass.io.ms.api.CloseRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.CloseResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCloseMethod(), responseObserver);
    }

    default void selectDataSource(com.norterix.batmass.io.ms.api.SelectSourceRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.SelectSourceResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSelectDataSourceMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service ISourceFactory.
   */
  public static abstract class ISourceFactoryImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final, so subclasses supply only RPC bodies; the route table always comes from the static
     * bindService, which dispatches through this object's AsyncService methods.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return ISourceFactoryGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service ISourceFactory.
   */
  public static final class ISourceFactoryStub
      extends io.grpc.stub.AbstractAsyncStub<ISourceFactoryStub> {
    /**
     * Private: instances come only from newStub's factory or from build().
     */
    private ISourceFactoryStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ISourceFactoryStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // AbstractStub calls build when a with... method (deadline, executor and similar) derives a
      // copy; the copy shares the channel but carries the new options.
      return new ISourceFactoryStub(channel, callOptions);
    }

    public void check(com.norterix.batmass.io.ms.api.OpenRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.CheckResponse> responseObserver) {
      // Starts a fresh ClientCall per invocation; the observer receives one onNext and then
      // onCompleted on success, or onError on failure.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCheckMethod(), getCallOptions()), request, responseObserver);
    }

    public void open(com.norterix.batmass.io.ms.api.OpenRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.OpenResponse> responseObserver) {
      // Same non-blocking pattern for Open; this method returns at once.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getOpenMethod(), getCallOptions()), request, responseObserver);
    }

    public void close(com.norterix.batmass.io.ms.api.CloseRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.CloseResponse> responseObserver) {
      // Non-blocking Close; the result arrives only through the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCloseMethod(), getCallOptions()), request, responseObserver);
    }

    public void selectDataSource(com.norterix.batmass.io.ms.api.SelectSourceRequest request,
        io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.SelectSourceResponse> responseObserver) {
      // Non-blocking SelectDataSource with the stub's current call options.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSelectDataSourceMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service ISourceFactory.
   */
  public static final class ISourceFactoryBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<ISourceFactoryBlockingStub> {
    /**
     * Private, created only through newBlockingStub or build().
     */
    private ISourceFactoryBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ISourceFactoryBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Keeps the blocking type when options are changed through with... methods.
      return new ISourceFactoryBlockingStub(channel, callOptions);
    }

    public com.norterix.batmass.io.ms.api.CheckResponse check(com.norterix.batmass.io.ms.api.OpenRequest request) {
      // Blocks the calling thread until the response arrives; a failed call surfaces as a
      // StatusRuntimeException rather than a return value.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCheckMethod(), getCallOptions(), request);
    }

    public com.norterix.batmass.io.ms.api.OpenResponse open(com.norterix.batmass.io.ms.api.OpenRequest request) {
      // Blocking Open; the response is returned directly.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getOpenMethod(), getCallOptions(), request);
    }

    public com.norterix.batmass.io.ms.api.CloseResponse close(com.norterix.batmass.io.ms.api.CloseRequest request) {
      // Blocking Close with the same error behaviour as check.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCloseMethod(), getCallOptions(), request);
    }

    public com.norterix.batmass.io.ms.api.SelectSourceResponse selectDataSource(com.norterix.batmass.io.ms.api.SelectSourceRequest request) {
      // Blocking SelectDataSource; the stub's deadline, if set, bounds how long this waits.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSelectDataSourceMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ISourceFactory.
   */
  public static final class ISourceFactoryFutureStub
      extends io.grpc.stub.AbstractFutureStub<ISourceFactoryFutureStub> {
    /**
     * Private, created only through newFutureStub or build().
     */
    private ISourceFactoryFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ISourceFactoryFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Preserves the future-returning stub type across option changes.
      return new ISourceFactoryFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.norterix.batmass.io.ms.api.CheckResponse> check(
        com.norterix.batmass.io.ms.api.OpenRequest request) {
      // Returns a ListenableFuture at once; it completes with the response or fails with the
      // call's error status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCheckMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.norterix.batmass.io.ms.api.OpenResponse> open(
        com.norterix.batmass.io.ms.api.OpenRequest request) {
      // Future-based Open on a new call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getOpenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.norterix.batmass.io.ms.api.CloseResponse> close(
        com.norterix.batmass.io.ms.api.CloseRequest request) {
      // Future-based Close on a new call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCloseMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.norterix.batmass.io.ms.api.SelectSourceResponse> selectDataSource(
        com.norterix.batmass.io.ms.api.SelectSourceRequest request) {
      // Future-based SelectDataSource on a new call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSelectDataSourceMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids only need to be distinct and to match the cases in MethodHandlers.invoke;
   * bindService pairs each one with its descriptor.
   */
  private static final int METHODID_CHECK = 0;
  private static final int METHODID_OPEN = 1;
  private static final int METHODID_CLOSE = 2;
  private static final int METHODID_SELECT_DATA_SOURCE = 3;

  /**
   * One class serves as every handler kind, but only unary handlers are created in bindService, so
   * just the first invoke is reached for real calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation that requests are forwarded to; shared by all four handlers of one
     * binding.
     */
    private final AsyncService serviceImpl;
    /**
     * Chooses which AsyncService method invoke calls; set once per handler.
     */
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The unchecked casts hold because bindService gives each id the descriptor whose
      // marshallers produce exactly these request and response types.
      switch (methodId) {
        case METHODID_CHECK:
          // Check receives an OpenRequest, mirroring the descriptor.
          serviceImpl.check((com.norterix.batmass.io.ms.api.OpenRequest) request,
              (io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.CheckResponse>) responseObserver);
          break;
        case METHODID_OPEN:
          serviceImpl.open((com.norterix.batmass.io.ms.api.OpenRequest) request,
              (io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.OpenResponse>) responseObserver);
          break;
        case METHODID_CLOSE:
          serviceImpl.close((com.norterix.batmass.io.ms.api.CloseRequest) request,
              (io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.CloseResponse>) responseObserver);
          break;
        case METHODID_SELECT_DATA_SOURCE:
          serviceImpl.selectDataSource((com.norterix.batmass.io.ms.api.SelectSourceRequest) request,
              (io.grpc.stub.StreamObserver<com.norterix.batmass.io.ms.api.SelectSourceResponse>) responseObserver);
          break;
        default:
          // Reached only for an id with no case, which none of the handlers built in bindService
          // has.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server route table: each descriptor is paired with a unary handler carrying its id,
   * under the service descriptor from getServiceDescriptor. The set of methods added here must
   * agree with the methods listed in that service descriptor.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getCheckMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.norterix.batmass.io.ms.api.OpenRequest,
              com.norterix.batmass.io.ms.api.CheckResponse>(
                service, METHODID_CHECK)))
        .addMethod(
          getOpenMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.norterix.batmass.io.ms.api.OpenRequest,
              com.norterix.batmass.io.ms.api.OpenResponse>(
                service, METHODID_OPEN)))
        .addMethod(
          getCloseMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.norterix.batmass.io.ms.api.CloseRequest,
              com.norterix.batmass.io.ms.api.CloseResponse>(
                service, METHODID_CLOSE)))
        .addMethod(
          getSelectDataSourceMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.norterix.batmass.io.ms.api.SelectSourceRequest,
              com.norterix.batmass.io.ms.api.SelectSourceResponse>(
                service, METHODID_SELECT_DATA_SOURCE)))
        .build();
  }

  /**
   * Gives reflection-style tooling the protobuf schema: the file descriptor comes from
   * BatmassIoMsApi and the service is looked up by the name "ISourceFactory".
   */
  private static abstract class ISourceFactoryBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ISourceFactoryBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The same file descriptor object is returned for the service and for every method supplier.
      return com.norterix.batmass.io.ms.api.BatmassIoMsApi.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null if the schema has no service of that name, so this string
      // must match the schema.
      return getFileDescriptor().findServiceByName("ISourceFactory");
    }
  }

  /**
   * Adds nothing to the base; used as the service-level schema descriptor in getServiceDescriptor.
   */
  private static final class ISourceFactoryFileDescriptorSupplier
      extends ISourceFactoryBaseDescriptorSupplier {
    ISourceFactoryFileDescriptorSupplier() {}
  }

  /**
   * Holds one RPC name and resolves it lazily into the protobuf MethodDescriptor when asked.
   */
  private static final class ISourceFactoryMethodDescriptorSupplier
      extends ISourceFactoryBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * One of "Check", "Open", "Close" or "SelectDataSource", as passed by the descriptor getters.
     */
    private final String methodName;

    ISourceFactoryMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // findMethodByName gives null for an unknown name, so the names passed in the getters must
      // match the schema.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the whole-service descriptor, filled once by getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Lazily builds, using the same double-checked locking as the method getters, a descriptor
   * listing all four methods under SERVICE_NAME.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // The method getters called inside this block take the same class monitor again; Java
      // monitors are reentrant, so this nesting cannot deadlock.
      synchronized (ISourceFactoryGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calling the getters here ensures the service lists the same cached MethodDescriptor
          // instances that the stubs and bindService use.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ISourceFactoryFileDescriptorSupplier())
              .addMethod(getCheckMethod())
              .addMethod(getOpenMethod())
              .addMethod(getCloseMethod())
              .addMethod(getSelectDataSourceMethod())
              .build();
        }
      }
    }
    // Returns the cached instance on every later call.
    return result;
  }
}
