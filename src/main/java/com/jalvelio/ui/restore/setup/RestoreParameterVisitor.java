/*
 * Double dispatch over the concrete restore parameter types. Each parameter's visit calls back the
 * overload that matches its own class, so an implementation can handle every kind without
 * instanceof checks. Adding a parameter type means adding an overload here.
 */
package com.jalvelio.ui.restore.setup;

interface RestoreParameterVisitor {
    void visit(OverwriteParameter restoreParameter);
    void visit(RestoreExtraParameter restoreParameter);
    void visit(RestoreEmptyDirectoriesParameter restoreParameter);
    void visit(FoldersModeParameter restoreParameter);
    void visit(VerifyFilesParameter restoreParameter);

    void visit(BackupDateParameter restoreParameter);
    void visit(BackupTypeParameter restoreParameter);
    void visit(BackupPathParameter restoreParameter);
    void visit(RestorePathParameter restoreParameter);
    void visit(AlternateServerParameter restoreParameter);

    void visit(OriginalLocationParameter restoreParameter);
    void visit(AlternateLocationParameter restoreParameter);
    void visit(LocationParameter restoreParameter);

    /**
     * Visits the parameters in iteration order. It does not descend into a location choice's
     * sub-parameters; the visitor has to do that itself.
     */
    default <T extends RestoreParameter> void visitAll(Iterable<T> parameters) {
        for (RestoreParameter p : parameters) {
            p.visit(this);
        }
    }
}
