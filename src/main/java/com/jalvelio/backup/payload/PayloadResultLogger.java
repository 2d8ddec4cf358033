/*
 * Consumes payload results by handing each one to a fixed PayloadResult.Visitor, so the visitor's
 * per-type methods decide what is logged.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;

import java.util.function.Consumer;

public class PayloadResultLogger implements Consumer<PayloadResult> {

  private final PayloadResult.Visitor visitor;

  PayloadResultLogger(PayloadResult.Visitor payloadResultLoggerVisitor) {
    this.visitor = payloadResultLoggerVisitor;
  }

  @Override
  public void accept(PayloadResult result) {
    result.accept(visitor);
  }

}
