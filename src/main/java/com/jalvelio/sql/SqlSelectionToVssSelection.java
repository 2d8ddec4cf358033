/*
 * Turns the SQL selection model into inclusion and exclusion rules on VSS component paths.
 * configure can first check each server's default instance for selected databases whose component
 * path coincides with a named instance's path. Each clash is reported as a fatal issue, then one
 * exception is thrown, which stops configure before any editor is touched. Otherwise every
 * database of every instance is visited and its selection mirrored into two layered editors, the
 * second receiving the same rules as the first. The selection model is taken once in the
 * constructor from the SqlModel.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSelectionToVssSelection {
	private final static Logger LOGGER = LoggerFactory.getLogger(SqlSelectionToVssSelection.class);
	private final SqlPathSupport sqlPathSupport;
	private final StringResource strRes;
	private final SqlModel sqlModel;
	private final BasicSelectionModel sqlSelectionModel;
	private final boolean checkForConflicts;
	private final boolean filterOutDatabasesWithErrors;

	public SqlSelectionToVssSelection(SqlPathSupport sqlPathSupport,
									  StringResource strRes,
									  SqlModel sqlModel,
									  boolean checkForConflicts,
									  boolean filterOutDatabasesWithErrors
	) {
		this.sqlPathSupport = sqlPathSupport;
		this.strRes = strRes;
		this.sqlModel = sqlModel;
		this.sqlSelectionModel = sqlModel.getSelectionModel();
		this.checkForConflicts = checkForConflicts;
		this.filterOutDatabasesWithErrors = filterOutDatabasesWithErrors;
	}

	/**
	 * Main configuration method.
	 *
	 * @param includeEditor	 inclusions which would be used subsequently for backup.
	 * @param disabledUnchangedOptimizationEditor  same inclusions as @{includeEditor} but used only to
	 *                                            set disabled unchanged optimization option.
	 */
	public void configure(IssueHandler issueHandler,
							  LayeredSelectionModelEditor includeEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor
	) {
		// Database name conflict check on default instances.
		// SQL backup system does not currently support such databases.
		if (checkForConflicts) {
			for (final Server server : sqlModel.getServers()) {
				failIfInstanceHasDatabaseWhichConflictsWithNamedInstance(issueHandler, server);
			}
		}

		for (final Server server : sqlModel.getServers()) {
			for (final Instance instance : server.getInstances()) {
				configureDatabases(includeEditor, disabledUnchangedOptimizationEditor, server, instance);
			}
		}
	}

	/**
	 * Only the first instance flagged as default is used; a server with none skips the check.
	 */
	private Optional<Instance> getDefaultInstance(final Server server) {
		return server.getInstances().stream()
				.filter(Instance::isDefault)
				.findFirst();
	}

	private void failIfInstanceHasDatabaseWhichConflictsWithNamedInstance(final IssueHandler issueHandler, final Server server) {
		final Optional<Instance> defaultInstanceOptional = getDefaultInstance(server);
		if (!defaultInstanceOptional.isPresent()) return;
		final Instance defaultInstance = defaultInstanceOptional.get();

		int conflictCount = 0;
		for (final Database database : defaultInstance.getDatabases()) {
			// Only databases with InclusionResult.Yes are checked; any other inclusion result
			// skips the database.
			if (sqlSelectionModel.isIncluded(new SelectionNode(database.getPath().toSelectionPath())) !=
					InclusionResult.Yes) {
				continue;
			}
			final TreePath databaseComponentPath = database.getPath().toVssPath();

			for (final Instance instance : server.getInstances()) {
				if (instance.isDefault()) {
					continue;
				}
				final TreePath instanceLogicalPath = sqlPathSupport.getVssInstanceLogicalPath(server, instance);
				// The database's VSS path is compared with the getVssInstanceLogicalPath result
				// for each non-default instance of the same server.
				if (databaseComponentPath.equals(instanceLogicalPath)) {
					Issue issue = Issue.fatal(
							strRes.getString("database.0.on.default.sql.server.instance.conflicts.with.named.instance.1"),
							database.getName(), instance.getName()
					);
					issueHandler.handle(issue);
					LOGGER.error(issue.format(strRes));
					// Counting instead of throwing here lets every clash on the server be reported
					// first; two clashes give two issues and a single exception.
					conflictCount++;
				}
			}
		}
		// Unchecked, so it leaves configure at once: later servers are not checked and no database
		// is configured.
		if (conflictCount > 0) {
			throw new SqlServerDefaultInstanceDatabaseConflictsWithNamedInstanceException(
					strRes.getString("detected.a.sql.server.default.instance.database.which.conflicts.with.a.named.instance"));
		}
	}

	private void configureDatabases(final LayeredSelectionModelEditor includeEditor,
									final LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, final Server server, final Instance instance) {
		for (final Database database : instance.getDatabases()) {
			// With filtering on, a database with an error is skipped entirely and gets neither an
			// include nor an exclude rule.
			if (filterOutDatabasesWithErrors && database.getError().isPresent()) {
				continue;
			}
			final TreePath databasePath = database.getPath().toSelectionPath();
			final TreePath componentPath = database.getPath().toVssPath();

			selectDatabase(includeEditor, disabledUnchangedOptimizationEditor, databasePath, componentPath);
		}
	}

	private void selectDatabase(final LayeredSelectionModelEditor includeEditor,
								final LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, final TreePath databasePath,
								final TreePath databaseComponentPath) {
		final SelectionNode selectionNode = new SelectionNode(databasePath);
		// Full inclusion adds the component on the PrimaryFeature layer of both editors.
		if (sqlSelectionModel.isIncluded(selectionNode) == InclusionResult.Yes) {
			includeEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
			disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
		} else {
			// Otherwise only an explicit Exclusion rule on this node adds an exclude on the
			// SecondaryFeature layer; no state, no rule type or any other rule type leaves both
			// editors unchanged.
			sqlSelectionModel.getSelectionState(selectionNode).ifPresent(selection ->
					selection.getRuleType().ifPresent(type -> {
						if (type.equals(NodeRuleType.Exclusion)) {
							includeEditor.getLayerEditor(Authority.SecondaryFeature).excludeNode(databaseComponentPath);
							disabledUnchangedOptimizationEditor.getLayerEditor(Authority.SecondaryFeature).excludeNode(databaseComponentPath);
						}
					}));
		}
	}
}
