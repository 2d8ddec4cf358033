/*
 * Spring configuration that wires the script feature. It builds a model store for
 * ScriptsModel.json in the configuration directory and the feature service on top of it. It also
 * builds one of two ScriptService variants, picked by WindowsCondition or NotWindowsCondition.
 * Component scanning of this package supplies Powershell and ScriptExecutorService, which the
 * ScriptService beans receive.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import java.nio.file.Path;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ScriptFeatureConfig {

    @Bean
    public ScriptModelIO scriptModelIO(ObjectMapper objectMapper, FileService fileService, StringResource stringResource, ConfigPath configPath) {
        // Each bean resolves the model path the same way, so the store and the services share one
        // file.
        Path modelPath = configPath.resolve(ScriptMetaInfo.MODEL_NAME);
        return new ScriptModelIO(objectMapper, fileService, stringResource, modelPath);
    }

    @Bean
    public ScriptFeatureService scriptFeatureService(ScriptModelIO scriptModelIO, TreePathFactory treePathFactory,
                                                     StringResource strRes, FileService fileService, MetaDataUtils metaDataUtils) {
        return new ScriptFeatureService(scriptModelIO, treePathFactory, strRes, fileService, metaDataUtils);
    }

    /**
     * Registered only when WindowsCondition matches; the ForNix bean below uses
     * NotWindowsCondition.
     */
    @Bean
    @Conditional(WindowsCondition.class)
    public ScriptService.ForWindows scriptServiceForWindows(ScriptExecutorService scriptExecutorService,
                                                            ScriptFeatureService scriptFeatureService, StringResource stringResource,
                                                            TreePathFactory treePathFactory, ConfigPath configPath) {
        Path modelPath = configPath.resolve(ScriptMetaInfo.MODEL_NAME);
        return new ScriptService.ForWindows(scriptExecutorService,
                scriptFeatureService, stringResource, treePathFactory, modelPath);
    }

    @Bean
    @Conditional(NotWindowsCondition.class)
    public ScriptService.ForNix scriptServiceForNix(ScriptExecutorService scriptExecutorService,
                                                    ScriptFeatureService scriptFeatureService,
                                                    StringResource stringResource, TreePathFactory treePathFactory, ConfigPath configPath) {
        Path modelPath = configPath.resolve(ScriptMetaInfo.MODEL_NAME);
        return new ScriptService.ForNix(scriptExecutorService,
                scriptFeatureService, stringResource, treePathFactory, modelPath);
    }
}
