/*
 * Spring service that builds CalculatorFunctionsImpl objects, supplying its injected
 * StringResource and taking the storage system and issue handler on each call.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CalculatorFunctionsFactoryImpl implements CalculatorFunctionsFactory {
    private final StringResource strRes;

    @Autowired
    public CalculatorFunctionsFactoryImpl(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * Every call returns a new instance; nothing is cached between calls.
     */
    public CalculatorFunctions create(StorageSystem storageSystem, IssueHandler issueHandler) {
        return new CalculatorFunctionsImpl(strRes, storageSystem, issueHandler);
    }
}
