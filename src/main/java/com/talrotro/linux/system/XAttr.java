/*
 * Holds one extended attribute as a raw byte key and value. Arrays are cloned on the way in and
 * out, so the object cannot be changed after construction. Equality and hashing use array
 * contents, not array identity.
 */
package com.talrotro.linux.system;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.talrotro.shared.util.ToStringUtil;

import java.nio.charset.Charset;
import java.util.Arrays;

public class XAttr {
  private final byte[] key;
  private final byte[] value;

  public XAttr(byte[] key, byte[] value) {
    // Cloning keeps later edits to the caller's arrays from reaching this attribute. A null
    // argument fails with a NullPointerException naming that argument.
    this.key = Preconditions.checkNotNull(key, "key").clone();
    this.value = Preconditions.checkNotNull(value, "value").clone();
  }

  @VisibleForTesting
  XAttr(String key, String value) {
    // Strings are encoded with the platform default charset, so the same text can give different
    // bytes on another system.
    this.key = Preconditions.checkNotNull(key, "key").getBytes(Charset.defaultCharset());
    this.value = Preconditions.checkNotNull(value, "value").getBytes(Charset.defaultCharset());
  }

  public byte[] getKey() {
    return key.clone();
  }

  public byte[] getValue() {
    return value.clone();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    XAttr xAttr = (XAttr) o;
    return Arrays.equals(key, xAttr.key) && Arrays.equals(value, xAttr.value);
  }

  @Override
  public int hashCode() {
    int result = Arrays.hashCode(key);
    result = 31 * result + Arrays.hashCode(value);
    return result;
  }

  @Override
  public String toString() {
    return "XAttr{"
        + "key="
        + ToStringUtil.toStringOrHex(key, 32, Charset.defaultCharset())
        + ", value="
        + ToStringUtil.toStringOrHex(value, 64, Charset.defaultCharset())
        + '}';
  }
}
