/*
 * Common read interface that Sample and SampleBuilder implement; declares nothing further.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface SampleOrBuilder extends
    MessageOrBuilder {
}
