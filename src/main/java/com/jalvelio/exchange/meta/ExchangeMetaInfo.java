/*
 * Declares the file name constant for the Exchange model JSON.
 */
package com.jalvelio.exchange.meta;

public interface ExchangeMetaInfo {
  String MODEL_NAME = "ExchangeModel.json";
}
