package com.jalvelio.service.templates;

import com.jalvelio.common.config.InstallPath;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;

/**
 * Builds HTML template engines over a folder of the install path (beside the report images), so
 * templates are read from disk. A template name without extension gets ".html"; a name that
 * already ends in ".html" is taken as it is.
 */
@Component
public class TemplateEngineFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateEngineFactory.class);
    private static final String SUFFIX = ".html";

    private final InstallPath installPath;

    @Autowired
    public TemplateEngineFactory(InstallPath installPath) {
        this.installPath = installPath;
    }

    /**
     * @param templateFolder folder under the install path that holds the templates
     */
    public TemplateEngine templateEngine(String templateFolder) {
        // A null or empty folder fails with IllegalArgumentException, else the prefix would be the
        // install path itself.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(templateFolder), "templateFolder");
        // The trailing separator makes a template name a file inside the folder, e.g. "report"
        // resolves to "{folder}/report.html".
        String prefix = installPath.resolve(templateFolder).toAbsolutePath().toString() + File.separator;
        LOGGER.debug("Template engine reads templates from {}", prefix);

        FileTemplateResolver resolver = new FileTemplateResolver();
        resolver.setPrefix(prefix);
        resolver.setSuffix(SUFFIX);
        resolver.setForceSuffix(false);
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // Once a template is cached, later edits to its file may not show.
        resolver.setCacheable(true);
        // A missing file makes the resolver report no match instead of a template that fails when
        // read.
        resolver.setCheckExistence(true);

        TemplateEngine engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
        return engine;
    }
}
