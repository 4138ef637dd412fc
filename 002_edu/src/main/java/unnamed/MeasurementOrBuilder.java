/*
 * Shared read view for Measurement and its Builder, declaring no methods itself.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface MeasurementOrBuilder extends MessageOrBuilder {
}
