/*
 * Base for one restore destination choice. It owns an ordered list of common sub-parameters and
 * one of advanced sub-parameters, and forwards load, save and apply to each of them in that order.
 * When applied, it also tags the request with its own name under "location".
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.UiSettings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

abstract class LocationChoiceParameter implements RestoreParameter {

    public static final String KEY = "location";
    private final String name;
    private final List<RestoreParameter> commonParameters;
    private final List<RestoreParameter> advancedParameters;

    LocationChoiceParameter(String name, List<RestoreParameter> commonParameters, List<RestoreParameter> advancedParameters) {
        this.name = name;
        this.commonParameters = commonParameters;
        this.advancedParameters = advancedParameters;
    }

    List<RestoreParameter> getAllParameters() {
        // The list is rebuilt on each call with the common parameters first. A parameter placed in
        // both lists is visited twice.
        return ImmutableList.<RestoreParameter>builder().addAll(commonParameters).addAll(advancedParameters).build();
    }

    @Override
    public void load(UiSettings settings) {
        for (RestoreParameter parameter : getAllParameters()) {
            parameter.load(settings);
        }
    }

    @Override
    public void save(UiSettings settings) {
        for (RestoreParameter parameter : getAllParameters()) {
            parameter.save(settings);
        }
    }

    @Override
    public void apply(ImmutableMap.Builder<String, Object> params) {
        // Written before the sub-parameters. ImmutableMap.Builder.build rejects duplicate keys, so
        // no sub-parameter may also put "location".
        params.put(KEY, name);
        for (RestoreParameter parameter : getAllParameters()) {
            parameter.apply(params);
        }
    }
}
