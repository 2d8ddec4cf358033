/*
 * Modal Swing dialog that hosts RestoreSetupUI and connects it to a RestoreSetupController: the
 * UI's events go to InternalRestoreSetupUICallback, and the controller drives the dialog back
 * through the RestoreSetupView methods. The callback forwards restore, cancel and target changes
 * to the controller, and handles directory browsing and the advanced-options toggle itself. The
 * controller is not passed to the constructor, so setController must run before any Escape key,
 * window close or UI event fires.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.filechooser.FileChooserUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class RestoreSetupDialog extends JDialog implements RestoreSetupView {
   private final RestoreSetupUI ui;

   private final StringResource strRes;
   private final FileChooserFactory fileChooserFactory;

   private RestoreSetupController controller;

   RestoreSetupDialog(Frame parent, StringResource strRes, FileChooserFactory fileChooserFactory, UiDeveloperMode mode) {
      super(parent, true);

      this.strRes = strRes;
      this.fileChooserFactory = fileChooserFactory;

      setTitle(strRes.getString("ui.restore.options"));
      // Closing the window does not hide it directly; windowClosing sends the close to
      // controller.cancel(), so the controller decides when the dialog goes away.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      ui = new RestoreSetupUI(new InternalRestoreSetupUICallback(), strRes, mode);
      JComponent content = ui.getContent();
      // Escape pressed anywhere inside the content takes the same cancel path as the cancel button
      // and the window close.
      content.registerKeyboardAction(e-> controller.cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      setContentPane(content);

      pack();

      setLocationRelativeTo(parent);

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            controller.cancel();
         }
      });
   }

   void setController(RestoreSetupController controller) {
      this.controller = controller;
   }

   public void display() {
      // The dialog is packed again because binding a model or toggling advanced options may have
      // changed its preferred size since construction. Because the dialog is modal,
      // setVisible(true) blocks until the dialog is hidden.
      pack();
      setLocationRelativeTo(getOwner());
      setVisible(true);
   }

   public void close() {
      ui.close();
      setVisible(false);
   }

   public void error(String message) {
      // The message box is queued with invokeLater and parented to the owner frame rather than to
      // this dialog, so it still appears after the dialog is hidden in the next step.
      error(getOwner(), message);

      setVisible(false);
   }

   private void error(final Component parent, final String message) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, strRes.getString("ui.restore.error"), JOptionPane.ERROR_MESSAGE));
   }

   public void bind(RestoreSetupModel model) {
      ui.bind(model);
   }

   public void save() {
      ui.save();
   }

   public void setRestoreEnabled(boolean enabled) {
      ui.setRestoreButtonEnabled(enabled);
   }

   public boolean isOriginalTargetSelected() {
      return ui.isOriginalTargetSelected();
   }

   public String getRestorePath() {
      return ui.getRestorePath();
   }

   private class InternalRestoreSetupUICallback implements RestoreSetupUICallback {
      @Override
      public void restoreTargetChanged() {
         controller.restoreTargetChanged();
      }

      @Override
      public void browseClicked() {
         JFileChooser fc = fileChooserFactory.createFileChooser();
         fc.setDialogTitle(strRes.getString("ui.restore.select.directory"));
         fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         fc.setMultiSelectionEnabled(false);
         fc.setAcceptAllFileFilterUsed(false);

         String restorePath = ui.getRestorePath();
         // The chooser opens at the path currently in the field.
         FileChooserUtils.selectDirectory(fc, restorePath);

         int ret = fc.showDialog(RestoreSetupDialog.this, strRes.getString("ui.file.chooser.select"));
         // If the chooser is cancelled, the path field is left unchanged.
         if (ret == JFileChooser.APPROVE_OPTION) {
            final File selectedDir = fc.getSelectedFile();
            ui.setRestorePath(selectedDir.toString());
         }
      }

      @Override
      public void restoreClicked() {
         controller.restore();
      }

      @Override
      public void cancelClicked() {
         controller.cancel();
      }

      @Override
      public void toggleAdvancedOptions() {
         ui.setShowAdvancedOptions(!ui.isShowAdvancedOptions());
         // The dialog is re-packed so its size fits the advanced panel being shown or hidden.
         pack();
      }
   }
}
