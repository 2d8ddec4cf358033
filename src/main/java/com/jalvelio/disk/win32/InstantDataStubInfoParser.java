/*
 * Validates and decodes the fixed header of an Instant Data stub from a byte array into an
 * InstantDataStubInfo. parse moves one ByteBuffer forward through the helpers in file order: an
 * 8-byte signature, a 4-byte version and a 4-byte section count, then for each section a 4-byte
 * id, a 4-byte length and its body. The buffer's byte order is shared state. parseSignature reads
 * big-endian and then leaves the buffer little-endian. parseOriginalSection reads its body
 * big-endian and then restores little-endian for the section headers that follow. Every rejection
 * message comes from the string resource.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.HexFormat;
import com.google.common.collect.Lists;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * Parses {@link InstantDataStubInfo}s from raw stub bytes.
 */
class InstantDataStubInfoParser {
  
  /**
   * Source of every exception message built in this parser.
   */
  private final StringResource strRes;
  
  /**
   * Creates a new instance of this class.
   * 
   * @param strRes a {@link StringResource}; cannot be {@code null}.
   */
  InstantDataStubInfoParser(StringResource strRes) {
    this.strRes = strRes;
  }
  
  /**
   * Parses a {@link InstantDataStubInfo} from the provided array of bytes.
   * 
   * @param bytes the {@code byte[]}; cannot be {@code null}.
   * @return an {@link InstantDataStubInfo}.
   * @throws EOFException Thrown if the provided bytes are shorter than the signature, version
   *         and section count.
   * @throws BadInstantDataStubException Thrown if the provided bytes are not a valid
   *         Instant Data stub file header.
   */
  public InstantDataStubInfo parse(byte[] bytes) throws EOFException, BadInstantDataStubException {
    // 12 bytes covers the 8-byte signature and the 4-byte version read next, so a shorter array
    // fails here with EOFException instead of a buffer underflow.
    if (bytes.length < 12) {
      throw new EOFException(strRes.getString("instantdata.stub.file.eof"));
    }
    
    // wrap starts at position 0 in big-endian order; the helpers below advance the position and
    // switch the order.
    ByteBuffer data = ByteBuffer.wrap(bytes);
    
    // check the signature
    long signature = parseSignature(data);
    
    // version
    int version = parseVersion(data);
    
    // 114 is the smallest stub that can hold both required sections: 16 bytes of signature,
    // version and count, plus 8 + 16 for the state section header and body, plus 8 + 66 for the
    // original section (16 + 24 + 74). This is checked only after signature and version, so a bad
    // signature is reported before truncation.
    if (bytes.length < 114) {
      throw new BadInstantDataStubException(strRes.getString("instantdata.stub.file.truncated"));
    }
    
    // sections
    List<InstantDataStubInfo.Section> sections = getSections(data);
    
    // the first two sections must be the state section (1) and the original section (2)
    if (sections.get(0).getSectionId() != 1) {
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.missing.section.0", 1));
    }
    // get(0) and get(1) are in range because getSections rejects counts below 2. The list is in
    // file order, so ids 1 and 2 must be the first two sections, not merely present somewhere.
    if (sections.get(1).getSectionId() != 2) {
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.missing.section.0", 2));
    }
    
    // The position here is just past the last section, since each section parser has consumed its
    // body.
    return new InstantDataStubInfo(data.position(), signature, version, sections);
  }

  
  /**
   * Reads the first 8 bytes big-endian and compares them to the expected constant; the message
   * shows a mismatch in hex.
   */
  private long parseSignature(ByteBuffer data) throws BadInstantDataStubException {
    data.order(ByteOrder.BIG_ENDIAN);
    long signature = data.getLong();
    
    if (4698753346562562570L != signature) {
      // invalid signature
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.invalid.signature.0", HexFormat.toHexString(signature)));
    }
    data.order(ByteOrder.LITTLE_ENDIAN);
    return signature;
  }
  
  
  /**
   * Read little-endian; only version 3 is accepted, and any other value is put in the message.
   */
  private int parseVersion(ByteBuffer data) throws BadInstantDataStubException {
    int version = data.getInt();
    if (version != 3) {
      // unsupported version
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.unsupported.version.0", version));
    }
    return version;
  }
  
  
  private List<InstantDataStubInfo.Section> getSections(ByteBuffer data)
      throws BadInstantDataStubException {
    // Read as a signed int, so a count with its high bit set is negative and fails the check
    // below.
    int sectionCount = data.getInt();
    if (sectionCount < 2) {
      // there must be at least two sections (StateSection, OriginalSection)
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.invalid.section.count",
          sectionCount));
    }
    
    // get all sections
    List<InstantDataStubInfo.Section> list = Lists.newArrayListWithCapacity(sectionCount);
    // Each pass reads an 8-byte header (id, then length) and then the body, so the next header
    // starts right after it.
    for (int n = 0; n < sectionCount; n++) {
      int sectionId = data.getInt();
      int sectionLength = data.getInt();
      
      // The length is checked against the bytes left after the header. For example, with 20 bytes
      // remaining, a length of 24 is rejected before any body is read.
      if (sectionLength < 0) {
        throw new BadInstantDataStubException(strRes.format(
            "instantdata.stub.file.invalid.section.length.negative", sectionLength));
      } else if (sectionLength > data.remaining()) {
        throw new BadInstantDataStubException(strRes.format(
            "instantdata.stub.file.invalid.section.length.too.large",
            sectionLength, data.remaining()));
      }
      
      // A later repeat of id 1 or 2 is parsed again with the same fixed-length rules and kept in
      // the list.
      if (sectionId == 1) {
        list.add(parseStateSection(sectionLength, data));
      } else if (sectionId == 2) {
        list.add(parseOriginalSection(sectionLength, data));
      } else {
        list.add(parseUnknownSection(sectionId, sectionLength, data));
      }
    }
    return list;
  }
  
  private InstantDataStubInfo.StateSection parseStateSection(int sectionLength, ByteBuffer data) 
      throws BadInstantDataStubException {
    // 16 = 8-byte hydration end offset + 4-byte block size + 4-byte attributes, all read
    // little-endian.
    if (sectionLength != 16) {
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.invalid.section.0.length",
          1, sectionLength, 16));
    }
    
    long hydrationEndOffset = data.getLong();
    int blockSize = data.getInt();
    int fileAttributes = data.getInt();
    
    return new InstantDataStubInfo.StateSection(hydrationEndOffset, blockSize, fileAttributes);
  }
  
  private InstantDataStubInfo.OriginalSection parseOriginalSection(int sectionLength,
      ByteBuffer data) throws BadInstantDataStubException {
    // 66 = 1 hash-type byte + 32 thumbprint bytes + 1 block-size byte + four 8-byte longs (length,
    // last modified and two UUID halves).
    if (sectionLength != 66) {
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.invalid.section.0.length",
          2, sectionLength, 66));
    }
    
    // the original section is read big-endian
    data.order(ByteOrder.BIG_ENDIAN);
    
    byte hashTypeRaw = parseHashType(data);
    byte[] thumbprint = get(data, 32);
    byte blockSizeRaw = parseBlockSize(data);
    long originalFileLength = data.getLong();
    long lastModified = data.getLong();
    long mostSigBits = data.getLong();
    long leastSigBits = data.getLong();
    
    // Restored so that later section headers and bodies are read little-endian again.
    data.order(ByteOrder.LITTLE_ENDIAN);
    
    // The most significant half comes first in the bytes, matching the UUID(long, long) argument
    // order.
    UUID accountId = new UUID(mostSigBits, leastSigBits);
    
    return new InstantDataStubInfo.OriginalSection(
        hashTypeRaw, thumbprint, blockSizeRaw, originalFileLength, lastModified, accountId);
  }
  
  
  /**
   * The body is kept uninterpreted with its id, so sections with other ids still move the buffer
   * past their bytes.
   */
  private InstantDataStubInfo.UnknownSection parseUnknownSection(
      int sectionId, int sectionLength, ByteBuffer data) throws BadInstantDataStubException {
    return new InstantDataStubInfo.UnknownSection(sectionId, get(data, sectionLength));
  }
  
  private byte parseHashType(ByteBuffer data) throws BadInstantDataStubException {
    byte hashType = data.get();
    // only the low four bits identify the hash type
    if ((hashType & 0xf) != 4) {
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.unsupported.thumbprint.hash.type.0", hashType));
    }
    // The whole byte, high bits included, is returned; for example, 0x14 passes the low-bit check
    // and is stored as 0x14.
    return hashType;
  }
  
  
  private byte parseBlockSize(ByteBuffer data) throws BadInstantDataStubException {
    byte blockSize = data.get();
    // Compared as a signed byte, so only the raw value 100 passes; the message shows the rejected
    // byte in hex.
    if (blockSize != 100) {
      throw new BadInstantDataStubException(strRes.format(
          "instantdata.stub.file.unsupported.thumbprint.block.size.0",
          HexFormat.toHexString(blockSize)));
    }
    return blockSize;
  }
  
  /**
   * Fills the array from Memory.newByteArray with the next bytes, advancing the position by the
   * array's length.
   */
  private static byte[] get(ByteBuffer data, int length) {
    byte[] bytes = Memory.newByteArray(length);
    data.get(bytes);
    return bytes;
  }
}
