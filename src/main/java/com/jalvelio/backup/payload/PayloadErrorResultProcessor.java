/*
 * Callback for each kind of payload error result, with one overload per error type.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;

interface PayloadErrorResultProcessor {
  void process(PayloadResult.AddedError result);
  void process(PayloadResult.ReAddedError result);
  void process(PayloadResult.PatchedError error);
  void process(PayloadResult.MetadataPatchedError metadataPatchedError);
}
