package com.jalvelio.ui.options;

import com.jalvelio.common.functional.CheckedRunnable;
import com.jalvelio.ui.AsyncRequestService;
import com.talrotro.shared.util.ExceptionUtils;

import java.awt.LayoutManager;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class AbstractOptionsPage extends JPanel implements FormManagerI {
  private final AsyncRequestService asyncRequestService;

  protected AbstractOptionsPage(AsyncRequestService asyncRequestService) {
    this.asyncRequestService = asyncRequestService;
  }

  protected AbstractOptionsPage(AsyncRequestService asyncRequestService, LayoutManager layoutManager) {
    super(layoutManager);
    this.asyncRequestService = asyncRequestService;
  }

  /**
   * Used to save the form contents into the UI Model but not persist that state to storage
   */
  protected abstract void saveContentsToUiModel();

  protected void beforeValidateUiModel() {
  }

  protected abstract void validateUiModel() throws Exception;

  protected void afterValidateUiModel() {
  }

  public Saver saver() {
    return new Saver();
  }

  protected void focused() {
  }

  /**
   * Each call to saver() returns a new Saver bound to this page; it holds no state of its own.
   */
  public class Saver {
    public void save(final Runnable successHandler, final Consumer<Throwable> errorHandler) {
      //ensure last part of the form is valid by changing focus.
      transferFocus();
      //Force an update of the model with whatever is in the controls.
      SwingUtilities.invokeLater(AbstractOptionsPage.this::saveContentsToUiModel);

      // Queued after saveContentsToUiModel on the event thread, so validation always sees the
      // model refreshed from the controls.
      SwingUtilities.invokeLater(() -> doValidate(successHandler, errorHandler));
    }

    void doValidate(final Runnable successHandler, final Consumer<Throwable> errorHandler) {
      beforeValidateUiModel();
      // Validation runs through the async request service, so a slow validateUiModel does not
      // block the event thread.
      asyncRequestService.commandChain(CheckedRunnable.wrap(AbstractOptionsPage.this::validateUiModel))
              .withSuccessHandler(() -> {
                afterValidateUiModel();
                successHandler.run();
              })
              .withFailureHandler(throwable -> {
                // afterValidateUiModel runs on both success and failure, pairing every
                // beforeValidateUiModel call.
                afterValidateUiModel();
                // The handler gets the unpacked cause rather than any wrapper added by
                // CheckedRunnable.wrap or the async chain.
                errorHandler.accept(ExceptionUtils.unpack(throwable));
              })
              .start();
    }
  }
}
