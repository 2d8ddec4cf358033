/*
 * Unchecked exception whose message is the localized cancellation text, naming the cancellation
 * token's source value.
 */
package com.jalvelio.service.report;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

public class ReportCancelledException extends RuntimeException {

  public ReportCancelledException(StringResource strRes, CancellationToken cancellationToken) {
    super(
        strRes.format(
            "cancelled.by.0", new Object[] {cancellationToken.getSource().toValue()}
            ));
  }
}
