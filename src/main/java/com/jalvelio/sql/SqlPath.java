/*
 * Shared contract for server, instance and database paths: visitor dispatch on the concrete kind,
 * plus VSS, selection and display forms.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;

public interface SqlPath {
	interface Visitor {
		void visit(SqlServerPath serverPath);

		void visit(SqlInstancePath instancePath);

		void visit(SqlDatabasePath databasePath);
	}

	void accept(Visitor visitor);

	TreePath toVssPath();

	TreePath toSelectionPath();

	String getDisplayPath();
}
