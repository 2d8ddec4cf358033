/*
 * Creates CalculatorFunctions bound to a given storage system and issue handler.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;

public interface CalculatorFunctionsFactory {
    CalculatorFunctions create(StorageSystem storageSystem, IssueHandler issueHandler);
}
