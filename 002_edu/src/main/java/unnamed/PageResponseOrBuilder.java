/*
 * Read interface implemented by PageResponse and its builder; declares no members.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface PageResponseOrBuilder extends MessageOrBuilder {

}
