package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.StubModifiedException;

/**
 * A {@code StubModifiedException} that uses a localized default message.
 */
class InstantDataStubModifiedException extends StubModifiedException {

  /**
   * Creates a new instance of this class.
   * 
   * @param strRes a {@link StringResource}; cannot be {@code null}.
   */
  InstantDataStubModifiedException(StringResource strRes) {
    // The message is always the localized text for a modified stub; callers supply no detail.
    super(strRes.getString("instantdata.stub.file.modified"));
  }
}
