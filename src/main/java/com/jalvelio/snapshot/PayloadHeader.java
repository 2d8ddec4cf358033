/*
 * Describes, writes and parses the header at the start of a snapshot payload stream, which is one
 * of three kinds chosen by a leading 64-bit magic number: data, index or container. Instances are
 * immutable. The factories build headers with UNKNOWN_VERSION, and persisted returns a copy that
 * carries a real version. parse reads the magic, then a version that must equal
 * PayloadReader.SNAPSHOT_VERSION, then kind-specific fields, and write emits the same fields in
 * the same order.
 */
package com.jalvelio.snapshot;

import com.jalvelio.payload.PayloadType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

public class PayloadHeader
{
  /**
   * Version of a header built by a factory and not yet passed through persisted; parse never
   * yields it, since readVersion accepts only SNAPSHOT_VERSION.
   */
  public static final int UNKNOWN_VERSION = -1;
  /**
   * Marks the container id as absent in index and data headers; the constructor rejects every
   * other negative id.
   */
  public static final short INVALID_CONTAINER_ID = -1;

  /**
   * parse compares against these constants while write emits type.getMagic(), so a round trip
   * depends on the two agreeing.
   */
  static final long PAYLOAD_DATA_MAGIC = 4698750039437744650L;        // A5PD

  static final long PAYLOAD_INDEX_MAGIC = 4698750060912581130L;       // A5PI

  static final long PAYLOAD_CONTAINER_MAGIC = 4698750035142777354L;   // A5PC

  private final int version;
  private final ContainerType type;
  private final UUID indexId;
  private final short containerId;
  private final PayloadType payloadType;

  public static PayloadHeader newPayloadContainer(short containerId, PayloadType payloadType)
  {
    return new PayloadHeader(ContainerType.A5PC, null, containerId, payloadType);
  }

  /**
   * Index headers hold only an index id; getContainerId and getPayloadType throw
   * IllegalStateException on them.
   */
  public static PayloadHeader newPayloadIndex(UUID indexId)
  {
    return new PayloadHeader(ContainerType.A5PI, indexId, INVALID_CONTAINER_ID, null);
  }

  public static PayloadHeader newPayloadData(UUID indexId, PayloadType payloadType)
  {
    return new PayloadHeader(ContainerType.A5PD, indexId, INVALID_CONTAINER_ID, payloadType);
  }

  private PayloadHeader(ContainerType type, UUID indexId, short containerId, PayloadType payloadType)
  {
    this(UNKNOWN_VERSION, type, indexId, containerId, payloadType);
  }

  /**
   * The index id and payload type may be null. containerId must be INVALID_CONTAINER_ID or
   * non-negative: -1 and 7 pass, while -2 fails with IllegalArgumentException.
   */
  PayloadHeader(int version, ContainerType type, UUID indexId, short containerId, PayloadType payloadType)
  {
    Preconditions.checkNotNull(type, "type");
    Preconditions
        .checkArgument(containerId == INVALID_CONTAINER_ID || containerId >= 0, "negative id (%s) not allowed",
                       containerId);

    this.version = version;
    this.type = type;
    this.indexId = indexId;
    this.containerId = containerId;
    this.payloadType = payloadType;
  }

  PayloadHeader persisted(int version)
  {
    return new PayloadHeader(version, type, indexId, containerId, payloadType);
  }

  public ContainerType getType()
  {
    return type;
  }

  public int getVersion()
  {
    return version;
  }

  /**
   * Throws for container headers, which hold no index id.
   */
  public UUID getIndexId()
  {
    Preconditions.checkState(indexId != null, "index id not supported");
    return indexId;
  }

  public short getContainerId()
  {
    Preconditions.checkState(containerId != INVALID_CONTAINER_ID, "container id not supported");
    return containerId;
  }

  public PayloadType getPayloadType()
  {
    Preconditions.checkState(payloadType != null, "payload type not supported");
    return payloadType;
  }

  /**
   * An unknown magic throws InvalidPayloadMagicException before anything else is read. A data
   * header reads an index id and a one-byte payload type, an index header reads only the index id,
   * and a container header reads an int16 container id and a payload type. A negative container id
   * other than -1 makes the constructor throw.
   */
  public static PayloadHeader parse(SnapshotDataInput input) throws IOException
  {
    ContainerType type;
    short containerId;
    UUID indexId;
    PayloadType payloadType;
    final int version;
    long magic = input.readInt64();
    if (magic == PAYLOAD_DATA_MAGIC) {
      type = ContainerType.A5PD;
      version = readVersion(input);
      indexId = input.readUuid();
      containerId = INVALID_CONTAINER_ID;
      payloadType = getPayloadType(input.readInt8());
    } else if (magic == PAYLOAD_INDEX_MAGIC) {
      type = ContainerType.A5PI;
      version = readVersion(input);
      indexId = input.readUuid();
      containerId = INVALID_CONTAINER_ID;
      payloadType = null;
    } else if (magic == PAYLOAD_CONTAINER_MAGIC) {
      type = ContainerType.A5PC;
      version = readVersion(input);
      indexId = null;
      containerId = input.readInt16();
      payloadType = getPayloadType(input.readInt8());
    } else {
      throw new InvalidPayloadMagicException(magic);
    }

    return new PayloadHeader(version, type, indexId, containerId, payloadType);
  }

  /**
   * Any value other than SNAPSHOT_VERSION (8) throws InvalidPayloadVersionException.
   */
  private static int readVersion(SnapshotDataInput input) throws IOException
  {
    int version = input.readInt32();
    if (version != PayloadReader.SNAPSHOT_VERSION) {
      throw new InvalidPayloadVersionException(version);
    }

    return version;
  }

  /**
   * Maps 0 to FULL and 1 to PARTIAL; any other byte throws InvalidPayloadTypeException.
   */
  private static PayloadType getPayloadType(byte payloadType) throws IOException
  {
    switch (payloadType) {
      case 0:
        return PayloadType.FULL;
      case 1:
        return PayloadType.PARTIAL;
      default:
        throw new InvalidPayloadTypeException(payloadType);
    }
  }

  /**
   * A container header with id 5 and PARTIAL is written as the magic, the version as int32, 5 as
   * int16, then 1 as int8. The version is written as held, so a header straight from a factory
   * writes UNKNOWN_VERSION, which parse refuses; persisted supplies a real one.
   */
  public void write(SnapshotDataOutput output) throws IOException
  {
    output.writeInt64(type.getMagic());
    output.writeInt32(getVersion());

    switch (type) {
      case A5PC:
        output.writeInt16(getContainerId());
        output.writeInt8(getPayloadTypeId(getPayloadType()));
        break;
      case A5PI:
        output.writeUuid(getIndexId());
        break;
      case A5PD:
        output.writeUuid(getIndexId());
        output.writeInt8(getPayloadTypeId(getPayloadType()));
        break;
      default:
        throw new IllegalStateException("unsupported payload: " + type);
    }
  }

  /**
   * Inverse of getPayloadType(byte): FULL becomes 0 and PARTIAL becomes 1.
   */
  private byte getPayloadTypeId(PayloadType payloadType)
  {
    switch (payloadType) {
      case FULL:
        return 0;
      case PARTIAL:
        return 1;
      default:
        throw new IllegalStateException("unknown payload type: " + payloadType);
    }
  }
}
