package com.jalvelio.ui.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the pages of a wizard one at a time inside a page template and drives the navigation:
 * pages come from the page factory, the pages gone through form the path, and listeners hear of
 * page changes, finish and cancel.
 */
class WizardContainer extends JPanel implements WizardController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WizardContainer.class);

    private final PageFactory pageFactory;
    private final WizardPageTemplate template;
    /**
     * Pages in the order they joined, skipped pages included; the last one is the current page.
     */
    private final List<WizardPage> path = new ArrayList<>();
    /**
     * A copy-on-write list lets a listener add or remove listeners while being notified without
     * breaking the loop.
     */
    private final List<WizardListener> listeners = new CopyOnWriteArrayList<>();
    private final Action nextAction;
    private final Action backAction;
    private final Action finishAction;
    private final Action cancelAction;

    WizardContainer(WizardActionFactory wizardActionFactory, PageFactory pageFactory, WizardPageTemplate template) {
        super(new BorderLayout());
        this.pageFactory = pageFactory;
        this.template = template;
        // Each action calls back into this container, so the buttons drive next, back, finish and
        // cancel.
        this.nextAction = wizardActionFactory.createNextAction(this::next);
        this.backAction = wizardActionFactory.createBackAction(this::back);
        this.finishAction = wizardActionFactory.createFinishAction(this::finish);
        this.cancelAction = wizardActionFactory.createCancelAction(this::cancel);

        template.getBackButton().setAction(backAction);
        template.getNextButton().setAction(nextAction);
        template.getCancelButton().setAction(cancelAction);
        add(template, BorderLayout.CENTER);
    }

    void addWizardListener(WizardListener listener) {
        listeners.add(listener);
    }

    void removeWizardListener(WizardListener listener) {
        listeners.remove(listener);
    }

    private WizardPage currentPage() {
        // Null only while no page has been added yet.
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private List<WizardPage> readOnlyPath() {
        return Collections.unmodifiableList(path);
    }

    /**
     * Leaves the current page and shows the next one; pages that may be skipped on next are
     * passed through without being shown.
     */
    @Override
    public void next() {
        WizardPage current = currentPage();
        if (current != null) {
            // The current page leaves before the next page is created, so anything it stores on
            // exit is in place when the factory picks the next page.
            current.onExit(readOnlyPath());
        }
        WizardPage page = pageFactory.createNextPage(readOnlyPath());
        // A skippable page is still shown when it would be the last one, so the wizard always ends
        // on a shown page.
        while (page.canSkipOnNext() && !pageFactory.isLastPage(withPage(page))) {
            LOGGER.debug("Skipping wizard page {}", page.getTitle());
            // Skipped pages still join the path and get the controller and a position.
            addToPath(page);
            page = pageFactory.createNextPage(readOnlyPath());
        }
        addToPath(page);
        show(page);
    }

    private List<WizardPage> withPage(WizardPage page) {
        List<WizardPage> next = new ArrayList<>(path);
        next.add(page);
        return next;
    }

    private void addToPath(WizardPage page) {
        page.registerController(this);
        path.add(page);
        if (page.needsProgress()) {
            // Position counts the progress pages in the path, the new one included. The count is
            // raised to the position if needed, e.g. a sixth progress page with getPageCount 5
            // gets {6, 6}.
            int position = (int) path.stream().filter(WizardPage::needsProgress).count();
            page.setPosition(position, Math.max(position, pageFactory.getPageCount()));
        }
    }

    /**
     * Goes back to the previous page that was shown, dropping the current one (and any skipped
     * pages before it) from the path. A page that cannot be left backwards (one that runs a task
     * when entered) is passed over too, so going back never enters it again.
     */
    void back() {
        // With fewer than two pages there is no page to go back to.
        if (path.size() < 2) {
            return;
        }
        WizardPage current = currentPage();
        current.onExit(readOnlyPath());
        path.remove(path.size() - 1);
        // The first page is never removed, so back always ends on a page.
        while (path.size() > 1 && (currentPage().canSkipOnNext() || !currentPage().supportsReverseTraversal())) {
            path.remove(path.size() - 1);
        }
        show(currentPage());
    }

    private void finish() {
        WizardPage current = currentPage();
        if (current != null) {
            current.onExit(readOnlyPath());
        }
        // Listeners get a copy, so later changes to the path do not reach them.
        List<WizardPage> finishedPath = new ArrayList<>(path);
        for (WizardListener listener : listeners) {
            listener.onFinished(finishedPath);
        }
    }

    private void cancel() {
        // Cancel does not call onExit on the current page.
        List<WizardPage> cancelledPath = new ArrayList<>(path);
        for (WizardListener listener : listeners) {
            listener.onCanceled(cancelledPath);
        }
    }

    /**
     * Buttons are set up for the page before it is entered, so a page can change them in onEnter.
     */
    private void show(WizardPage page) {
        updateButtons(page);
        template.setPage(page);
        page.onEnter(readOnlyPath());
        for (WizardListener listener : listeners) {
            listener.onPageChanged(page, readOnlyPath());
        }
        Component focus = page.getDefaultFocusElement();
        if (focus != null) {
            // Requested later on the event queue, once the page is added and laid out.
            SwingUtilities.invokeLater(focus::requestFocusInWindow);
        }
        revalidate();
        repaint();
    }

    private void updateButtons(WizardPage page) {
        JButton backButton = template.getBackButton();
        // setAction also copies the action's enabled state, so the enabled state is set after it.
        // Reassigning the action undoes any action a page put on the button.
        backButton.setAction(backAction);
        backButton.setVisible(true);
        backButton.setEnabled(path.size() > 1 && page.supportsReverseTraversal());

        JButton nextButton = template.getNextButton();
        // On the last page the next button carries the finish action.
        nextButton.setAction(pageFactory.isLastPage(readOnlyPath()) ? finishAction : nextAction);
        nextButton.setVisible(true);
        nextButton.setEnabled(page.validateControls());

        JButton cancelButton = template.getCancelButton();
        // The page factory picks the cancel action and is given the default one.
        cancelButton.setAction(pageFactory.getCancelAction(this, cancelAction, readOnlyPath()));
        cancelButton.setVisible(true);
        cancelButton.setEnabled(true);
    }

    @Override
    public JButton getNextBtn() {
        return template.getNextButton();
    }

    @Override
    public JButton getBackBtn() {
        return template.getBackButton();
    }

    @Override
    public JButton getCancelBtn() {
        return template.getCancelButton();
    }

    @Override
    public Action getNextAction() {
        return nextAction;
    }

    @Override
    public Action getFinishAction() {
        return finishAction;
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        template.getBackButton().setEnabled(enabled);
    }

    @Override
    public Cursor setWizardCursor(Cursor cursor) {
        Cursor previous = getCursor();
        setCursor(cursor);
        return previous;
    }
}
