/*
 * Extends protobuf's MessageOrBuilder without adding members, only naming that read-only view.
 */
package unnamed;

import com.google.protobuf.MessageOrBuilder;

public interface MetaOrBuilder extends MessageOrBuilder {

}
