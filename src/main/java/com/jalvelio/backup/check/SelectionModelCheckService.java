/*
 * Warns about invalid format exclusions in the user and profile layers of a basic selection model.
 * For each layer, a file-filter visitor walks the layer and collects its format exclusions, which
 * are matched against a fixed list of invalid exclusions. Each match is logged and passed to the
 * issue handler as a warning.
 */
package com.jalvelio.backup.check;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.StandardSelection;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.shared.file.FileExclusion;
import com.jalvelio.vss.scan.FileFiltersVisitor;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionModelCheckService implements SelectionModelCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionModelCheckService.class);
    private final List<String> invalidExclusions;
    private final StringResource stringResource;

    public SelectionModelCheckService(StringResource stringResource) {
        // Loaded once for each service instance and reused for every layer check.
        this.invalidExclusions = FileExclusion.getInvalidFileExclusions();
        this.stringResource = stringResource;
    }

    @Override
    public void check(BasicSelectionModel selectionModel, IssueHandler issueHandler) {
        // The user layer is checked before the profile layer, so its warnings reach the handler
        // first; the profile layer is reported under the name "administrator".
        checkLayer(selectionModel.getLayer(Authority.User), issueHandler, "user");
        checkLayer(selectionModel.getLayer(Authority.Profile), issueHandler, "administrator");
    }

    private void checkLayer(StandardSelection selectionModelLayer, IssueHandler issueHandler, String authorityName) {
        FileFiltersVisitor fileFiltersVisitor = new FileFiltersVisitor();
        selectionModelLayer.traverse(fileFiltersVisitor);
        List<String> exclusions = fileFiltersVisitor.getFormatExclusionList();
        // The local list shadows the field, so the filter reads the field through this. The
        // visitor's order and duplicates are kept: an exclusion listed twice in a layer yields two
        // warnings.
        List<String> invalidExclusions = exclusions.stream()
                .filter(this.invalidExclusions::contains)
                .collect(Collectors.toList());

        invalidExclusions.forEach(invalidExclusion -> {
            // The message key takes two arguments, the offending exclusion and then the authority
            // name.
            Issue warning = Issue.warning("ui.gfp.invalid.filter.in.backup.0.1", new String[]{invalidExclusion, authorityName});

            String message = warning.format(stringResource);
            LOGGER.warn(message);

            issueHandler.handle(warning);
        });
    }
}
