/*
 * Swing panel shown while a log summary is being produced: a busy title above a progress bar,
 * centred on a white background with a wait cursor. Callers drive it by calling reset before a run
 * and setProgressValue with percentages as the run advances. When no summary can be shown they
 * call unavailable, which swaps the title and hides the bar.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.MountProgressUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel displayed whilst the log summary task is being created.
 * 
 */
class SummaryPanel extends JPanel {

   private final StringResource strRes;
   private final JLabel progressTitle;
   private final MountProgressUI mountProgressUI;

   SummaryPanel(StringResource strRes, UiStyles uiStyles) {
      this.strRes = strRes;
      progressTitle = new JLabel(strRes.getString("ui.log.summary.busy"));
      mountProgressUI = new MountProgressUI(new ComponentFactory(strRes), uiStyles.getCenterTextProgress());
      mountProgressUI.getUI().setMaximumSize(new Dimension(150, 20));

      JPanel progressPanel = new JPanel(new MigLayout("fillx", "[::]"));
      progressPanel.add(progressTitle, "growx, wrap");
      progressPanel.add(mountProgressUI.getUI(), "growx, wrap");
      progressPanel.setOpaque(false);

      // One centred column, and the single row is aligned a third of the way down, so the progress
      // block sits above the vertical middle.
      setLayout(new MigLayout("fill", "[center]", "[align 33%]"));
      setOpaque(true);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setBackground(Color.WHITE);
      add(progressPanel);

      reset();
   }

   public void reset() {
      progressTitle.setText(strRes.getString("ui.log.summary.busy"));
      mountProgressUI.setVisible(true);
      mountProgressUI.setProgress(0, 0);
   }

   /**
    * Sets the progress percent value (0 - 100).
    */
   void setProgressValue(int value) {
      // The scale is fixed at 100, so a value of 40 shows as 40 of 100.
      mountProgressUI.setProgress(value, 100);
   }

   public void unavailable() {
      progressTitle.setText(strRes.getString("ui.log.summary.unavailable"));
      // Hiding the bar and zeroing it leaves only the unavailable text visible until reset is
      // called again.
      mountProgressUI.setVisible(false);
      mountProgressUI.setProgress(0, 0);
   }
}
