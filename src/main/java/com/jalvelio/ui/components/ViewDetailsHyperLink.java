package com.jalvelio.ui.components;

import com.jalvelio.common.StringResource;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A link-like label that toggles a details view: "show" text while the details are hidden, "hide"
 * text while they are shown. Each click tells the panel to show or hide its details.
 */
public class ViewDetailsHyperLink extends JLabel {

    /**
     * The panel whose details the link toggles, and the resource keys of the link's two texts.
     */
    public interface ViewDetailsPanel {
        /**
         * Called on a click that opens the details.
         */
        void showTaskLogDetails();

        /**
         * Called on a click that closes the details.
         */
        void hideTaskLogDetails();

        default String getShowDetailsResource() {
            return "ui.view.details.show";
        }

        default String getHideDetailsResource() {
            return "ui.view.details.hide";
        }
    }

    private final StringResource strRes;
    private final ViewDetailsPanel panel;
    /**
     * Starts false, so the link first offers to show the details.
     */
    private boolean detailsShown;

    public ViewDetailsHyperLink(StringResource strRes, ViewDetailsPanel panel) {
        this.strRes = strRes;
        this.panel = panel;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A disabled link ignores clicks but keeps its hand cursor.
                if (isEnabled()) {
                    toggle();
                }
            }
        });
        updateText();
    }

    private void toggle() {
        // The state flips before the text updates, so the text always names the next action. After
        // showing, it reads as the hide text.
        detailsShown = !detailsShown;
        updateText();
        if (detailsShown) {
            panel.showTaskLogDetails();
        } else {
            panel.hideTaskLogDetails();
        }
    }

    /**
     * Back to the collapsed state without telling the panel; the caller hides the details itself.
     */
    public void setDefaultState() {
        detailsShown = false;
        updateText();
    }

    private void updateText() {
        String key = detailsShown ? panel.getHideDetailsResource() : panel.getShowDetailsResource();
        // The underline in HTML makes the label look like a link. The keys come from the panel, so
        // each panel can choose its own texts.
        setText("<html><u>" + strRes.getString(key) + "</u></html>");
    }
}
