/*
 * Unchecked failure from saving options: the title-and-detail constructors mark it for a dialog,
 * while the no-argument form carries no text and asks for no dialog.
 */
package com.jalvelio.ui.options;

public class CouldNotSaveOptionsException extends RuntimeException {
  private final String title;
  private final String detail;
  private final boolean showDialogBox;

  public CouldNotSaveOptionsException(String title, String detail) {
    this(title, detail, null);
  }

  public CouldNotSaveOptionsException(String title, String detail, Exception cause) {
    super(title, cause);
    this.title = title;
    this.detail = detail;
    showDialogBox = true;
  }

  public CouldNotSaveOptionsException() {
    title = null;
    detail = null;
    showDialogBox = false;
  }

  boolean showDialogBox() {
    return showDialogBox;
  }

  String getTitle() {
    return title;
  }

  @Override
  public String getMessage() {
    return detail;
  }
}
