/*
 * Holds one page of results as a protobuf message: a page number, a page size and a repeated list
 * of Sample items, with field numbers 1, 2 and 3. Reading goes from PARSER through a builder taken
 * from the default instance. That builder's mergeFrom consumes tagged fields from a
 * CodedInputStream, and buildPartial then copies its state into a new PageResponse. Writing goes
 * the other way through writeTo, which skips zero-valued numbers. The builder records which
 * scalars were set in bitField0 and keeps items either as a plain list or, once handed over,
 * inside a RepeatedFieldBuilderV3.
 */
package unnamed;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PageResponse extends GeneratedMessageV3 implements PageResponseOrBuilder {
	private PageResponse(GeneratedMessageV3.Builder<?> paramBuilder) {
		super(paramBuilder);
	}

	/**
	 * Used only for DEFAULT_INSTANCE and newInstance; the builder-based constructor leaves the
	 * fields to buildPartial instead.
	 */
	private PageResponse() {
		this.pageNumber = 0;
		this.pageSize = 0;
		this.items = Collections.emptyList();
	}

	protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter paramUnusedPrivateParameter) {
		return new PageResponse();
	}

	protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
		return SampleProto.resultReplyAccessors.ensureFieldAccessorsInitialized(PageResponse.class,
				PageResponseBuilder.class);
	}

	public final int getPageNumber() {
		return this.pageNumber;
	}

	public final int getPageSize() {
		return this.pageSize;
	}

	/**
	 * The message has no required fields, so the first call caches 1 over the initial -1 and every
	 * call returns true.
	 */
	public final boolean isInitialized() {
		byte b = this.memoizedIsInitialized;
		if (b == 1)
			return true;
		if (b == 0)
			return false;
		this.memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Proto3 style: a zero pageNumber or pageSize is not written at all, so a reader sees it as
	 * the default 0. Each item is written as a length-delimited field 3, in list order.
	 */
	public final void writeTo(CodedOutputStream paramCodedOutputStream) {
		try {
			if (this.pageNumber != 0)
				paramCodedOutputStream.writeInt32(1, this.pageNumber);
			if (this.pageSize != 0)
				paramCodedOutputStream.writeInt32(2, this.pageSize);
			for (int i = 0; i < this.items.size(); ++i)
				paramCodedOutputStream.writeMessage(3, this.items.get(i));
			getUnknownFields().writeTo(paramCodedOutputStream);
		} catch (Throwable localThrowable) {
			// rethrow lets a checked IOException from the stream escape a method that declares
			// none.
			throw rethrow(localThrowable);
		}
	}

	/**
	 * The result is cached in memoizedSize, which starts at -1. This is sound only because the
	 * message is immutable once built. Example: pageNumber 5 with pageSize 0 and no items gives a
	 * 1-byte tag plus a 1-byte varint, so 2 bytes.
	 */
	public final int getSerializedSize() {
		int i = this.memoizedSize;
		if (i != -1)
			return i;
		i = 0;
		if (this.pageNumber != 0)
			i += CodedOutputStream.computeInt32Size(1, this.pageNumber);
		if (this.pageSize != 0)
			i += CodedOutputStream.computeInt32Size(2, this.pageSize);
		for (int j = 0; j < this.items.size(); ++j)
			i += CodedOutputStream.computeMessageSize(3, this.items.get(j));
		i += getUnknownFields().getSerializedSize();
		this.memoizedSize = i;
		return i;
	}

	public final boolean equals(Object paramObject) {
		if (paramObject == this)
			return true;
		// Anything that is not a PageResponse is left to the superclass comparison.
		if (!(paramObject instanceof PageResponse))
			return super.equals(paramObject);
		PageResponse localPageResponse = (PageResponse) paramObject;
		if (getPageNumber() != localPageResponse.getPageNumber())
			return false;
		if (getPageSize() != localPageResponse.getPageSize())
			return false;
		if (!(this.items.equals(localPageResponse.items)))
			return false;
		if (!(getUnknownFields().equals(localPageResponse.getUnknownFields())))
			return false;
		return true;
	}

	/**
	 * The hash is cached with 0 meaning not yet computed, so a hash that truly comes out as 0 is
	 * recomputed on every call. Items are mixed in only when non-empty, which stays consistent
	 * with equals because all empty lists are equal.
	 */
	public final int hashCode() {
		if (this.memoizedHashCode != 0)
			return this.memoizedHashCode;
		int i = 41;
		i = 19 * i + SampleProto.resultReplyDescriptor.hashCode();
		i = 37 * i + 1;
		i = 53 * i + getPageNumber();
		i = 37 * i + 2;
		i = 53 * i + getPageSize();
		if (this.items.size() > 0) {
			i = 37 * i + 3;
			i = 53 * i + this.items.hashCode();
		}
		i = 29 * i + getUnknownFields().hashCode();
		this.memoizedHashCode = i;
		return i;
	}

	public final Parser<PageResponse> getParserForType() {
		return PARSER;
	}

	public static PageResponseBuilder newBuilder() {
		return DEFAULT_INSTANCE.copyToBuilder();
	}

	/**
	 * The default instance has nothing to copy, so it gets a fresh builder and skips the merge.
	 */
	private PageResponseBuilder copyToBuilder() {
		return ((this == DEFAULT_INSTANCE) ? new PageResponseBuilder()
				: new PageResponseBuilder().mergeFromResponse(this));
	}

	public static PageResponse getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	protected PageResponseBuilder newBuilderForType(GeneratedMessageV3.BuilderParent paramBuilderParent) {
		PageResponseBuilder localPageResponseBuilder = new PageResponseBuilder(paramBuilderParent);
		return localPageResponseBuilder;
	}

	public final PageResponseBuilder toBuilder() {
		return copyToBuilder();
	}

	public final PageResponseBuilder newBuilderForType() {
		return DEFAULT_INSTANCE.copyToBuilder();
	}

	public final PageResponse getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

	PageResponse(PageResponseBuilder paramPageResponseBuilder) {
		this((GeneratedMessageV3.Builder) paramPageResponseBuilder);
	}

	/**
	 * Shared empty message returned by getDefaultInstance; mergeFromResponse recognises it by
	 * identity and does nothing.
	 */
	private static final PageResponse DEFAULT_INSTANCE = new PageResponse();

	private static final Parser<PageResponse> PARSER = new AbstractParser<PageResponse>() {
		// On any failure the exception carries whatever was parsed so far as its unfinished
		// message. IOExceptions are wrapped so that only InvalidProtocolBufferException leaves
		// here.
		private static PageResponse parse(CodedInputStream paramCodedInputStream,
				ExtensionRegistryLite paramExtensionRegistryLite) throws InvalidProtocolBufferException {
			PageResponseBuilder localPageResponseBuilder = PageResponse.newBuilder();
			try {
				localPageResponseBuilder.mergeFrom(paramCodedInputStream, paramExtensionRegistryLite);
			} catch (InvalidProtocolBufferException localInvalidProtocolBufferException) {
				throw localInvalidProtocolBufferException.setUnfinishedMessage(localPageResponseBuilder.buildPartial());
			} catch (UninitializedMessageException localUninitializedMessageException) {
				throw localUninitializedMessageException.asInvalidProtocolBufferException()
						.setUnfinishedMessage(localPageResponseBuilder.buildPartial());
			} catch (IOException localIOException) {
				throw new InvalidProtocolBufferException(localIOException)
						.setUnfinishedMessage(localPageResponseBuilder.buildPartial());
			}
			// Uses buildPartial rather than build, so no initialization check happens during
			// parsing.
			return localPageResponseBuilder.buildPartial();
		}

		public final PageResponse parsePartialFrom(CodedInputStream paramAnonymousCodedInputStream,
				ExtensionRegistryLite paramAnonymousExtensionRegistryLite) throws InvalidProtocolBufferException {
			return parse(paramAnonymousCodedInputStream, paramAnonymousExtensionRegistryLite);
		}
	};
	private int pageNumber;
	private int pageSize;
	/**
	 * Immutable in a built message; it may be the same list object the builder held when it built.
	 */
	private List<Sample> items;
	private byte memoizedIsInitialized = -1;

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
		throw ((T) paramThrowable);
	}

	public static final class PageResponseBuilder extends GeneratedMessageV3.Builder<PageResponseBuilder>
			implements PageResponseOrBuilder {
		protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
			return SampleProto.resultReplyAccessors.ensureFieldAccessorsInitialized(PageResponse.class,
					PageResponseBuilder.class);
		}

		private PageResponseBuilder() {
			this.pageNumber = 0;
			this.pageSize = 0;
			this.items = Collections.emptyList();
		}

		private PageResponseBuilder(GeneratedMessageV3.BuilderParent paramBuilderParent) {
			super(paramBuilderParent);
			this.pageNumber = 0;
			this.pageSize = 0;
			this.items = Collections.emptyList();
		}

		/**
		 * With a field builder in place, that builder is cleared and keeps owning the items, so
		 * items stays null.
		 */
		public PageResponseBuilder clear() {
			super.clear();
			this.bitField0 = 0;
			this.pageNumber = 0;
			this.pageSize = 0;
			if (this.itemsBuilder == null) {
				this.items = Collections.emptyList();
			} else {
				this.items = null;
				this.itemsBuilder.clear();
			}
			this.bitField0 &= -5;
			return this;
		}

		public final Descriptors.Descriptor getDescriptorForType() {
			return SampleProto.resultReplyDescriptor;
		}

		public final PageResponse getDefaultInstanceForType() {
			return PageResponse.getDefaultInstance();
		}

		public final PageResponse build() {
			PageResponse localPageResponse = buildPartial();
			if (!localPageResponse.isInitialized()) {
				throw newUninitializedMessageException(localPageResponse);
			}
			return localPageResponse;
		}

		/**
		 * Items are transferred first. Scalars are copied only when some bit of bitField0 is set,
		 * so unset ones keep Java's default 0 in the new message.
		 */
		public final PageResponse buildPartial() {
			PageResponse localPageResponse = new PageResponse(this);
			buildPartialItems(localPageResponse);
			if (this.bitField0 != 0)
				buildPartialFields(localPageResponse);
			onBuilt();
			return localPageResponse;
		}

		/**
		 * The builder's list is frozen and shared with the message. Clearing bit 0x4 forces the
		 * next add to copy it first, so the built message never changes afterwards.
		 */
		private void buildPartialItems(PageResponse paramPageResponse) {
			if (this.itemsBuilder == null) {
				if ((this.bitField0 & 0x4) != 0) {
					this.items = Collections.unmodifiableList(this.items);
					this.bitField0 &= -5;
				}
				paramPageResponse.items = this.items;
			} else {
				paramPageResponse.items = this.itemsBuilder.build();
			}
		}

		private void buildPartialFields(PageResponse paramPageResponse) {
			int i = this.bitField0;
			if ((i & 0x1) != 0)
				paramPageResponse.pageNumber = this.pageNumber;
			if ((i & 0x2) != 0)
				paramPageResponse.pageSize = this.pageSize;
		}

		public PageResponseBuilder clone() {
			return ((PageResponseBuilder) super.clone());
		}

		public PageResponseBuilder setField(Descriptors.FieldDescriptor paramFieldDescriptor, Object paramObject) {
			return ((PageResponseBuilder) super.setField(paramFieldDescriptor, paramObject));
		}

		public PageResponseBuilder clearField(Descriptors.FieldDescriptor paramFieldDescriptor) {
			return ((PageResponseBuilder) super.clearField(paramFieldDescriptor));
		}

		public PageResponseBuilder clearOneof(Descriptors.OneofDescriptor paramOneofDescriptor) {
			return ((PageResponseBuilder) super.clearOneof(paramOneofDescriptor));
		}

		public PageResponseBuilder setRepeatedField(Descriptors.FieldDescriptor paramFieldDescriptor, int paramInt,
				Object paramObject) {
			return ((PageResponseBuilder) super.setRepeatedField(paramFieldDescriptor, paramInt, paramObject));
		}

		public PageResponseBuilder addRepeatedField(Descriptors.FieldDescriptor paramFieldDescriptor,
				Object paramObject) {
			return ((PageResponseBuilder) super.addRepeatedField(paramFieldDescriptor, paramObject));
		}

		public PageResponseBuilder mergeFrom(Message paramMessage) {
			if (paramMessage instanceof PageResponse)
				return mergeFromResponse((PageResponse) paramMessage);
			super.mergeFrom(paramMessage);
			return this;
		}

		/**
		 * Non-zero scalars overwrite the builder's values, while zeros are ignored as
		 * indistinguishable from unset. An empty item list here adopts the other message's list
		 * without copying, and bit 0x4 is cleared so later adds copy it.
		 */
		public PageResponseBuilder mergeFromResponse(PageResponse paramPageResponse) {
			if (paramPageResponse == PageResponse.getDefaultInstance())
				return this;
			if (paramPageResponse.getPageNumber() != 0)
				setPageNumber(paramPageResponse.getPageNumber());
			if (paramPageResponse.getPageSize() != 0)
				setPageSize(paramPageResponse.getPageSize());
			if (this.itemsBuilder == null) {
				if (!(paramPageResponse.items.isEmpty())) {
					if (this.items.isEmpty()) {
						this.items = paramPageResponse.items;
						this.bitField0 &= -5;
					} else {
						ensureItemsIsMutable();
						this.items.addAll(paramPageResponse.items);
					}
					onChanged();
				}
			} else if (!(paramPageResponse.items.isEmpty())) {
				// An empty field builder is discarded and replaced by the incoming list. It is
				// recreated only when alwaysUseFieldBuilders demands it.
				if (this.itemsBuilder.isEmpty()) {
					this.itemsBuilder.dispose();
					this.itemsBuilder = null;
					this.items = paramPageResponse.items;
					this.bitField0 &= -5;
					this.itemsBuilder = ((alwaysUseFieldBuilders) ? getItemsFieldBuilder() : null);
				} else {
					this.itemsBuilder.addAllMessages(paramPageResponse.items);
				}
			}
			mergeUnknownFields(paramPageResponse.getUnknownFields());
			onChanged();
			return this;
		}

		public final boolean isInitialized() {
			return true;
		}

		/**
		 * Reads tags until tag 0, which marks end of input. It also stops when parseUnknownField
		 * returns false, which happens on an end-group tag. Unrecognised tags are kept as unknown
		 * fields.
		 */
		public PageResponseBuilder mergeFrom(CodedInputStream paramCodedInputStream,
				ExtensionRegistryLite paramExtensionRegistryLite) throws IOException {
			if (paramExtensionRegistryLite == null) {
				throw new NullPointerException();
			}
			try {
				boolean bool = false;
				while (!(bool)) {
					int i = paramCodedInputStream.readTag();
					switch (i) {
					case 0:
						bool = true;
						break;
					default:
						if (!(super.parseUnknownField(paramCodedInputStream, paramExtensionRegistryLite, i)))
							bool = true;
						break;
					// Tag 8 is field 1 with wire type 0 (varint), since 1<<3|0 = 8. Likewise tag
					// 16 is field 2, and tag 26 is field 3 length-delimited (3<<3|2). Setting the
					// bit makes buildPartial copy the value.
					case 8:
						this.pageNumber = paramCodedInputStream.readInt32();
						this.bitField0 |= 1;
						break;
					case 16:
						this.pageSize = paramCodedInputStream.readInt32();
						this.bitField0 |= 2;
						break;
					case 26:
						Sample localSample = paramCodedInputStream.readMessage(Sample.parser(),
								paramExtensionRegistryLite);
						if (this.itemsBuilder == null) {
							ensureItemsIsMutable();
							this.items.add(localSample);
						} else {
							this.itemsBuilder.addMessage(localSample);
						}
					}
				}
			} catch (InvalidProtocolBufferException localInvalidProtocolBufferException) {
				throw localInvalidProtocolBufferException.unwrapIOException();
			} finally {
				// Runs even when parsing fails, so listeners still learn about fields merged
				// before the error.
				onChanged();
			}
			return this;
		}

		/**
		 * Setting the bit is what makes buildPartial copy the value, even when it is 0.
		 */
		public final PageResponseBuilder setPageNumber(int paramInt) {
			this.pageNumber = paramInt;
			this.bitField0 |= 1;
			onChanged();
			return this;
		}

		public final PageResponseBuilder setPageSize(int paramInt) {
			this.pageSize = paramInt;
			this.bitField0 |= 2;
			onChanged();
			return this;
		}

		// Bit 0x4 marks the items list as a private mutable copy.
		private void ensureItemsIsMutable() {
			if ((this.bitField0 & 0x4) == 0) {
				this.items = new ArrayList<>(this.items);
				this.bitField0 |= 4;
			}
		}

		/**
		 * The null check covers only the plain-list path; with a field builder the argument goes
		 * straight to addMessage.
		 */
		public final PageResponseBuilder addItems(Sample paramSample) {
			if (this.itemsBuilder == null) {
				if (paramSample == null)
					throw new NullPointerException();
				ensureItemsIsMutable();
				this.items.add(paramSample);
				onChanged();
			} else {
				this.itemsBuilder.addMessage(paramSample);
			}
			return this;
		}

		/**
		 * Hands the current list to the field builder, telling it whether the list is already a
		 * private mutable copy. Items is then nulled, so from here on every item operation must go
		 * through itemsBuilder.
		 */
		private RepeatedFieldBuilderV3<Sample, Sample.SampleBuilder, SampleOrBuilder> getItemsFieldBuilder() {
			if (this.itemsBuilder == null) {
				this.itemsBuilder = new RepeatedFieldBuilderV3<>(this.items, (this.bitField0 & 0x4) != 0,
						getParentForChildren(), isClean());
				this.items = null;
			}
			return this.itemsBuilder;
		}

		public final PageResponseBuilder setUnknownFields(UnknownFieldSet paramUnknownFieldSet) {
			return ((PageResponseBuilder) super.setUnknownFields(paramUnknownFieldSet));
		}

		public final PageResponseBuilder mergeUnknownFields(UnknownFieldSet paramUnknownFieldSet) {
			return ((PageResponseBuilder) super.mergeUnknownFields(paramUnknownFieldSet));
		}

		/**
		 * Bit 1 marks pageNumber set, bit 2 pageSize set, and bit 4 items being a private mutable
		 * list.
		 */
		private int bitField0;
		private int pageNumber;
		private int pageSize;
		private List<Sample> items;
		/**
		 * Null until getItemsFieldBuilder is called; while it is non-null, items is null.
		 */
		private RepeatedFieldBuilderV3<Sample, Sample.SampleBuilder, SampleOrBuilder> itemsBuilder;
	}
}
