/*
 * Marker event posted when the report progress dialog is hidden.
 */
package com.jalvelio.ui.selection.report.generator.progress;

public class ReportGenerationProgressHideEvent {
}
