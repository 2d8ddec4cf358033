/*
 * Builds the serialized content for the selection model editor. It loads the Windows system model
 * through the loader and turns the environment, plus the profile list and registry exclusions when
 * a model is present, into JSON byte entries, each tagged with a ContentSetKey and a named tree
 * path. loadSet wraps those entries together with the model in a SelectionModelEditorContentSet,
 * while getContentSetObjectEntries returns the entries alone. Each public call loads the model
 * again from the loader rather than caching it.
 */
package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.selectionmodel.ContentSetKey;
import com.jalvelio.service.selectionmodel.ContentSetObjectEntry;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.service.selectionmodel.SystemSelectionModelEditorContentSetFactory;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowsSystemSelectionModelEditorContentSetFactory
implements SystemSelectionModelEditorContentSetFactory {
    
    private static final Logger LOGGER =
        LoggerFactory.getLogger(WindowsSystemSelectionModelEditorContentSetFactory.class);
    
    private static final String SYSTEM_USER_SID = "S-1-5-18";
    
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final SystemService systemService;
    private final WindowsSystemModelLoader windowsSystemModelLoader;
    private final StringResource stringResource;
    
    @Autowired
    public WindowsSystemSelectionModelEditorContentSetFactory(
    		final TreePathFactory treePathFactory,
            final ObjectMapper objectMapper,
            final FileService fileService,
            final SystemService systemService,
            final WindowsSystemModelLoader windowsSystemModelLoader,
            final StringResource stringResource) {
    	this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.systemService = systemService;
        this.windowsSystemModelLoader = windowsSystemModelLoader;
        this.stringResource = stringResource;
    }
    
    /**
     * The model is loaded once and passed both raw and serialized, so the content set and its
     * entries come from the same registry read. The suggestive flag and the setting set pass
     * through unchanged, and currentSettings is not read here.
     */
    @Override
    public SelectionModelEditorContentSet loadSet(
        final SettingStore currentSettings,
        final boolean suggestive,
        final SelectionModelEditorFileSet settingSet)
            throws IOException {
        
        final Optional<WindowsSystemModel> windowsSystemModel = this.windowsSystemModelLoader
            .loadSystemModel(this.stringResource);
        final List<ContentSetObjectEntry> pathAndBytesList = contentSetObjectEntries(windowsSystemModel);
        
        return new SelectionModelEditorContentSet(
            this.treePathFactory,
            this.fileService,
            suggestive,
            settingSet,
            windowsSystemModel,
            pathAndBytesList);
    }
    
    /**
     * Builds the same kinds of entries as loadSet, but loads the system model anew, so registry
     * changes between calls show up.
     */
    @Override
    public List<ContentSetObjectEntry> getContentSetObjectEntries()
            throws IOException {
        
        final Optional<WindowsSystemModel> windowsSystemModel = this.windowsSystemModelLoader
            .loadSystemModel(this.stringResource);
        return contentSetObjectEntries(windowsSystemModel);
    }
    
    /**
     * Serialization uses Jackson's writeValueAsBytes, whose JsonProcessingException is an
     * IOException. That is why this method and both public methods declare IOException.
     */
    private List<ContentSetObjectEntry> contentSetObjectEntries(
    		final Optional<WindowsSystemModel> windowsSystemModel)
            throws IOException {
        
        // The environment entry is added on every platform, so the returned list is never empty.
        final ImmutableMap<String, String> environment = this.systemService.getEnvironment();
        
        final List<ContentSetObjectEntry> pathAndBytesList = Lists.newArrayList();
        pathAndBytesList.add(new ContentSetObjectEntry(
        		ContentSetKey.ENVIRONMENT,
        		this.treePathFactory.create("Environment.json"),
                this.objectMapper.writeValueAsBytes(environment)));
        
        // Without a model, as from the Disabled loader or when Platform reports another system,
        // the list keeps one entry. With a model it holds three, in the order environment, profile
        // list, registry exclusions.
        if (windowsSystemModel.isPresent()) {
            final WindowsSystemModel m = windowsSystemModel.get();
            
            pathAndBytesList.add(new ContentSetObjectEntry(
            		ContentSetKey.PROFILE_LIST,
            		this.treePathFactory.create("ProfileList.json"),
                    this.objectMapper.writeValueAsBytes(m.getProfileList())));
            
            pathAndBytesList.add(new ContentSetObjectEntry(
            		ContentSetKey.REGISTRY_EXCLUSION_LIST,
            		this.treePathFactory.create("RegistryExcludes.json"),
                    this.objectMapper.writeValueAsBytes(m.getRegistryExclusionList())));
        }
        
        return pathAndBytesList;
    }
}
