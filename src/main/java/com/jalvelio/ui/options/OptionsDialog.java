/*
 * A modal settings dialog that loads its data on a background thread and then builds a tree of
 * categories and pages beside the selected page. The constructor shows a busy panel with a
 * disabled OK button, then the request service runs load (context, model and each page's data),
 * followed on the UI thread by addPages, buildGUI and setActivePage, or by an error message if
 * loading failed. Selecting another tree row saves the current page before switching, and OK saves
 * the active page, commits the model and disposes. While open, the dialog listens on the event bus
 * and reloads every page when settings are retrieved. Each button action is sent to telemetry with
 * the time elapsed since construction.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.jalvelio.ui.options.models.OptionsUiModel;
import com.jalvelio.ui.options.pages.OptionPageSaver;
import com.jalvelio.ui.validation.QuietValidationException;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.telemetry.TelemetryOperations;

import jakarta.annotation.Nullable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionsDialog extends JDialog implements ActionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsDialog.class);
    /**
     * Nodes in registration order; setActivePage searches this list by id, and register adds to it
     * while holding its lock because registration runs off the UI thread.
     */
    private final List<PageTreeNode> panels = new ArrayList<>(30); //panels added to the dialog.
    private OptionsUiModel model;
    private final JLabel pageTitleLabel = new JLabel(""); // holds the title of the currently selected page.
    private final DefaultMutableTreeNode rootNode; //the root node of the tree view.
    private final JTree optionsTree; //tree view control.
    private final JPanel pagePanel = new JPanel(new MigLayout("fillx, ins 0", "[fill]"));  // panel that holds the currently selected page.
    /**
     * An EnumMap put replaces any earlier entry, so if two nodes shared an id, only the later page
     * would be reachable by id, while loadedPages would keep both.
     */
    private final Map<OptionPageId, AbstractOptionsPage> createdPages = new EnumMap<OptionPageId, AbstractOptionsPage>(OptionPageId.class); // just one instance of an OptionPage is created for each page.
    /**
     * Filled by loadPage on the background thread and read by addPages on the UI thread, which
     * adds the pages to pagePanel in this order.
     */
    private final List<AbstractOptionsPage> loadedPages = new ArrayList<AbstractOptionsPage>();
    private final UiStyles styles;
    private final StringResource strRes;
    private final AsyncRequestService requestService;
    private final UiPreconditions uiPreconditions;
    private final WorkerPanel workerPanel;
    /**
     * Not final because buildGUI swaps the disabled loading-time panel for a new one.
     */
    private ButtonPanel buttonPanel;
    private final TelemetryOperations telemetry;
    private PageTreeNode activePageNode = null;  // current page. Contained in pagePanel. (one page in pagePanel at a time)
    /**
     * Reassigned on every button action, so it is true only when the most recent action was
     * CANCEL_ACTION; closing the window by other means leaves it unchanged.
     */
    private boolean cancelled = false;
    private OptionPageSaver optionsPageSaver;
    private OptionsPageErrorHandler optionsPageErrorHandler;
    private final OptionsPageContextFactory optionsPageContextFactory;
    private UiBrand uiBrand;
    /**
     * Started in the constructor and never reset, so reported durations include the background
     * loading time.
     */
    private final Stopwatch optionsDialogTimer; // Used to measure how long the user has had open the options window.

    static class EventBusWindowRegistrar extends WindowAdapter {
        private final Dialog registeredDialog;
        private final EventBus eventBus;

        /**
         * Registers a dialog with an {@link EventBus} for the duration that the dialog is open.
         *
         * @param eventBus         the {@link EventBus} that will receive events
         * @param dialogToRegister the Dialog that will receive the events
         */
        static void register(EventBus eventBus, Dialog dialogToRegister) {
            dialogToRegister.addWindowListener(new EventBusWindowRegistrar(eventBus, dialogToRegister));
            eventBus.register(dialogToRegister);
        }

        private EventBusWindowRegistrar(EventBus eventBus, Dialog dialogToRegister) {
            this.registeredDialog = Preconditions.checkNotNull(dialogToRegister);
            this.eventBus = Preconditions.checkNotNull(eventBus);
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // With DISPOSE_ON_CLOSE, windowClosed follows dispose(); without this call, the bus
            // would keep delivering events to a disposed dialog.
            eventBus.unregister(registeredDialog);
        }
    }

    /**
     * initialPage must match a page that registerPages actually adds, or setActivePage throws
     * IllegalArgumentException once loading has finished.
     */
    OptionsDialog(
            Window owner,
            OptionsPageContextFactory optionsPageContextFactory,
            EventBus eventBus,
            UiStyles styles,
            StringResource strRes,
            UiImages uiImages,
            AsyncRequestService requestService,
            UiPreconditions uiPreconditions,
            OptionPageId initialPage,
            TelemetryOperations telemetry) {

        super(owner);
        this.styles = styles;
        this.strRes = strRes;
        this.telemetry = telemetry;
        optionsDialogTimer = Stopwatch.createStarted();
        setTitle(strRes.getString("ui.aod.title"));
        setModal(true);
        rootNode = new DefaultMutableTreeNode(strRes.getString("ui.aod.rootnode"));
        optionsTree = new JTree(rootNode);
        // Registered before loading finishes, so a SettingsRetrievedEvent can arrive early; its
        // handler uses model and activePageNode, which are set only later.
        EventBusWindowRegistrar.register(eventBus, this);

        this.optionsPageContextFactory = optionsPageContextFactory;
        this.requestService = requestService;
        this.uiPreconditions = uiPreconditions;

        // The size comes from string resources and is clamped to the screen work area, but it
        // never goes below the minimum. Example: a width of 1200 on a 1024-wide work area becomes
        // max(700, 1024) = 1024, while a 600-wide work area gives 700.
        Dimension minimum = new Dimension(700, 480);
        int width = minimum.width;
        int height = minimum.height;
        try { // read the size from resources, limited to the screen work area, falling back to default if needed
            Dimension screenSize = UiUtilities.getWindowWorkArea(owner).getSize();
            width = Integer.parseInt(strRes.getString("ui.aod.options.width"));
            if (width > screenSize.width) {
                width = Math.max(minimum.width, screenSize.width);
            }

            height = Integer.parseInt(strRes.getString("ui.aod.options.height"));
            if (height > screenSize.height) {
                height = Math.max(minimum.height, screenSize.height);
            }
        } catch (Exception ex) {
            LOGGER.warn("Could not set dialog width and height from resource property values", ex);
        }

        setSize(new Dimension(width, height));
        setMinimumSize(minimum);

        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        new GlobalEscapeListener(this, true);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());

        workerPanel = new WorkerPanel(uiImages);
        workerPanel.showBusyMessage(strRes.getString("ui.options.dialog.loading"));
        content.add(workerPanel, BorderLayout.CENTER);

        buttonPanel = new ButtonPanel(strRes, 2);
        buttonPanel.setBorder(new TopEtchedBorder());
        buttonPanel.createOkCancelHelp(this);
        // The user cannot press OK before pages exist; buildGUI later installs a new button panel
        // that has not been disabled.
        buttonPanel.disableOkButton();  // disable ok button while loading.
        content.add(buttonPanel, BorderLayout.SOUTH);

        setLocationRelativeTo(owner);

        // The first lambda runs in the background; the second and third run on the UI thread.
        // addPages must come before setActivePage, because pages are hidden and placed in
        // pagePanel there, and buildGUI must come before it, because setActivePageNode uses the
        // tree and the title label that buildGUI configures.
        requestService.doCommand(
                OptionsDialog.this::load,  // <-- Load in the background.
                () -> {  // <- Build the UI on the EDT.
                    addPages();
                    buildGUI(strRes);
                    setActivePage(initialPage);

                }, throwable -> {  // <-- Handle loading errors on the EDT.
                    LOGGER.error("Error in options dialog", throwable);
                    // uiBrand is still null if the failure happened before the context supplied
                    // it, so a generic message is used and the brand argument is null.
                    String key = uiBrand == null
                            ? "ui.options.dialog.loading.error.generic"
                            : "ui.options.dialog.loading.error";
                    String brandName = uiBrand == null ? null : uiBrand.getBrandName();
                    workerPanel.showErrorMessage(strRes.format(key, new Object[]{brandName}));
                });
    }

    //===========================================================================
    // LOAD

    private void load() {
        // Runs on the background thread and sets model and uiBrand for later use on the UI thread.
        // The model is loaded before pages are registered, so each page loads against populated
        // settings.
        try {
            OptionsPageContext optionsPageContext = optionsPageContextFactory.createContext(telemetry);
            model = optionsPageContext.optionsModel();
            uiBrand = optionsPageContext.uiBrand();
            model.load();
            registerPages(optionsPageContext, strRes);
        } catch (Exception e) {// <-- if the load fails, GUI won't be created, just display a message.
            // Checked exceptions are wrapped so that they reach the request service's failure
            // callback; a failure at any page stops the remaining registrations.
            throw new RuntimeException(e);
        }
    }

    //===========================================================================
    // REGISTER PAGES

    private void registerPages(OptionsPageContext optionsPageContext, StringResource strRes) throws Exception {
        // 1) Account Settings
        CategoryTreeNode accountSettingsCategory = new CategoryTreeNode(strRes.getString("ui.aod.account.settings.category"));
        // Categories and pages are all appended as direct children of the root, so the tree is
        // flat. A page records its category rather than being nested, and this order decides which
        // page a category click opens.
        getOptionsTreeModel().insertNodeInto(accountSettingsCategory, rootNode, rootNode.getChildCount());
        register(accountSettingsCategory, optionsPageContext.backupAccountPage());
        register(accountSettingsCategory, optionsPageContext.emailPage());

        // 2) Backups
        CategoryTreeNode backupsCategory = new CategoryTreeNode(strRes.getString("ui.aod.backups.category"));
        getOptionsTreeModel().insertNodeInto(backupsCategory, rootNode, rootNode.getChildCount());
        register(backupsCategory, optionsPageContext.backupSchedulePage());
        register(backupsCategory, optionsPageContext.scriptsPage());
        register(backupsCategory, optionsPageContext.localCopyPage());
        register(backupsCategory, optionsPageContext.globalExclusionsPage());
        register(backupsCategory, optionsPageContext.performancePage());
        register(backupsCategory, optionsPageContext.throttlingPage());
        // Optional pages registered without a category appear as top-level rows after the Backups
        // pages.
        if (optionsPageContext.isArchivingPagePresent()) {
            register(optionsPageContext.archivingPage());
        }
        if (optionsPageContext.isInsightPagePresent()) {
            register(optionsPageContext.insightPage());
        }

        // 3) Communications
        CategoryTreeNode connectionCategoryNode = new CategoryTreeNode(strRes.getString("ui.aod.communications.category"));
        getOptionsTreeModel().insertNodeInto(connectionCategoryNode, rootNode, rootNode.getChildCount());
        register(connectionCategoryNode, optionsPageContext.advancedCommunicationsPage());
        register(connectionCategoryNode, optionsPageContext.remoteAccessPage());

        // 4) Advanced
        register(optionsPageContext.advancedPage());

        // 5) Logging
        register(optionsPageContext.loggingPage());

        if (optionsPageContext.isWindowsImageBackupPagePresent()) {
            register(optionsPageContext.windowsImageBackupPage());
        }
    }

    /**
     * Returns defaultCol when the resource is null or empty; otherwise Color.decode parses it as a
     * number such as "#RRGGBB" and throws NumberFormatException if it is malformed.
     */
    private Color getColour(String resource, Color defaultCol) {
        String colourCode = strRes.getString(resource);
        if (!Strings.isNullOrEmpty(colourCode)) {
            return Color.decode(colourCode);
        } else {
            return defaultCol;
        }

    }


    //===========================================================================
    // GUI BUILDING

    private void buildGUI(StringResource strRes) {
        Container content = getContentPane();
        // The loading-time components are removed so the content can be rebuilt; workerPanel is
        // reused inside pagePanel, hidden, so setBusy can show it during later reloads.
        content.remove(workerPanel);
        content.remove(buttonPanel);
        content.setLayout(new BorderLayout());

        //pagePanel start
        workerPanel.setVisible(false);
        // With hidemode 3, invisible components take no space, so only the visible page and, when
        // busy, the worker panel take up room in pagePanel.
        pagePanel.add(workerPanel, "al center, push, grow, hidemode 3, wrap");
        pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        //scroll bar for the pagePanel.
        JPanel rightPanel = new JPanel(new BorderLayout());
        JScrollPane pageScrollPane = new JScrollPane(pagePanel);
        pageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        pageScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pageScrollPane.setBorder(BorderFactory.createEmptyBorder());
        rightPanel.add(pageScrollPane, BorderLayout.CENTER);
        rightPanel.setBackground(Color.decode("#FFF2CC"));

        //add to center.
        content.add(rightPanel, BorderLayout.CENTER);

        //page heading at top of screen.
        JPanel titlePanel = new JPanel();
        // The colours fall back to blue and white when the resources are blank.
        Color titleColor = getColour("ui.options.title.font.background", new Color(33, 89, 201));
        titlePanel.setBackground(titleColor);

        pageTitleLabel.setFont(styles.getOptionsPageTitleFont());
        pageTitleLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        pageTitleLabel.setBackground(titleColor);
        pageTitleLabel.setOpaque(true);
        pageTitleLabel.setForeground(getColour("ui.options.title.font.foreground", Color.WHITE));

        titlePanel.add(pageTitleLabel);
        rightPanel.add(titlePanel, BorderLayout.NORTH);


        //TREEEVIEW start
        TreeCellRenderer topPageTreeCellRenderer = new OptionNodeTreeCellRenderer<PageTreeNode>(strRes,
                "ui.options.cell.top",
                node -> node == activePageNode,
                PageTreeNode::getTitle);
        TreeCellRenderer subPageTreeCellRenderer =
                new OptionNodeTreeCellRenderer<PageTreeNode>(strRes,
                        "ui.options.cell.sub",
                        node -> node == activePageNode,
                        PageTreeNode::getTitle);

        TreeCellRenderer categoryTreeCellRenderer =
                new OptionNodeTreeCellRenderer<CategoryTreeNode>(strRes,
                        "ui.options.cell.category",
                        node -> {
                            if (activePageNode != null) {
                                return node.contains(activePageNode);
                            } else {
                                return false;
                            }
                        },
                        CategoryTreeNode::getTitle);

        OptionsTreeSelectionListener pageChangeListener = new OptionsTreeSelectionListener();

        TreeCellRenderer treeCellRenderer =
                new OptionsTreeCellRendererSelector(categoryTreeCellRenderer, topPageTreeCellRenderer, subPageTreeCellRenderer);
        optionsTree.setCellRenderer(treeCellRenderer);
        optionsTree.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, pagePanel.getBackground().brighter()),
                BorderFactory.createMatteBorder(0, 0, 0, 1, pagePanel.getBackground().darker()))
        );
        optionsTree.setEditable(false);
        // Hiding the root makes categories and pages look like top-level rows.
        optionsTree.setRootVisible(false);
        optionsTree.addTreeSelectionListener(pageChangeListener);
        optionsTree.addTreeExpansionListener(new OptionsTreeExpansionListener());

        optionsTree.setRowHeight(30);
        JScrollPane optionsTreeScrollPane = new JScrollPane(optionsTree);
        optionsTreeScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        optionsTreeScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        optionsTreeScrollPane.setBorder(BorderFactory.createEmptyBorder());
        content.add(optionsTreeScrollPane, BorderLayout.WEST);
        //TREEEVIEW end

        //set the 1st page active.
        setActivePageNode(getActivePageNode());

        // Unlike the loading-time panel, this panel's OK button is left enabled and is made the
        // default button, so Enter triggers actionPerformed with OK_ACTION.
        buttonPanel = new ButtonPanel(strRes, 2);
        buttonPanel.setBorder(new TopEtchedBorder());
        buttonPanel.createOkCancelHelp(this);
        content.add(buttonPanel, BorderLayout.SOUTH);
        JButton okBtn = buttonPanel.getButtonByAction("OK_ACTION");
        getRootPane().setDefaultButton(okBtn);

        optionsPageSaver = new OptionPageSaver(
                optionsTree, pageChangeListener, okBtn
        );

        // Both handlers are created only here, so save and commit failures assume buildGUI has
        // already run.
        optionsPageErrorHandler = new OptionsPageErrorHandler();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    //===========================================================================
    // UTILITY / HELPER METHODS

    private DefaultTreeModel getOptionsTreeModel() {
        return (DefaultTreeModel) optionsTree.getModel();
    }

    private void register(CategoryTreeNode category, OptionPanelFactory factory) throws Exception {
        synchronized (panels) {
            PageTreeNode node = new PageTreeNode(category, factory);
            panels.add(node);
            // The node is inserted under the root, not under category; the category is only stored
            // on the node.
            getOptionsTreeModel().insertNodeInto(node, rootNode, rootNode.getChildCount());
            // Each page is created and its data loaded during registration, so a failure here
            // propagates out of registerPages and into load's wrapper.
            loadPage(node);
        }
    }

    private void addPages() {
        // Must run on the UI thread. Every page starts hidden, and setActivePageNode shows exactly
        // one of them.
        uiPreconditions.checkUiThread();
        for (AbstractOptionsPage page : loadedPages) {
            page.enableControls();
            page.doLayout();
            page.setVisible(false);
            pagePanel.add(page, "hidemode 3, wrap");
        }
    }

    private void loadPage(PageTreeNode node) throws Exception {
        // Must run in the background because page.load() may block, and the page is recorded in
        // both collections so it can be laid out and found by id later.
        uiPreconditions.checkBackgroundThread();
        AbstractOptionsPage page = node.createComponent();
        page.load();
        loadedPages.add(page);
        createdPages.put(node.getId(), page);
    }


    private void register(CategoryTreeNode category, Optional<OptionPanelFactory> factoryOptional) throws Exception {
        if (factoryOptional.isPresent()) {
            register(category, factoryOptional.get());
        }
    }

    private void register(OptionPanelFactory factory) throws Exception {
        register(null, factory);
    }

    /**
     * Walks parent links upward and then reverses them. Example: a page directly under the root
     * gives [page, root], which is stored as path [root, page].
     */
    private TreePath getPath(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<TreeNode>(10);
        while (node != null) {
            nodes.add(node);
            node = node.getParent();
        }

        Object[] path = new Object[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            path[path.length - i - 1] = nodes.get(i);
        }

        return new TreePath(path);
    }

    // Refreshes the model and reloads the data of all pages when settings are retrieved
    @Subscribe
    public void handleSettingsRetrievedEvent(SettingsRetrievedEvent event) {
        // The active page is hidden and the tree and buttons are disabled while the model and
        // every created page reload in the background.
        setBusy(true, strRes.getString("ui.options.dialog.reloading"));
        requestService.doCommand(() -> {
            model.refresh();
            reloadPageData(createdPages.values());
        }, success -> {
            setBusy(false, null);
            // On failure the user is told and the dialog is disposed; in either case the page
            // controls are then re-enabled on the UI thread.
            if (!success) {
                JOptionPane.showMessageDialog(
                        this,
                        strRes.getString("ui.options.dialog.reloading.failed"),
                        strRes.getString("ui.error"),
                        JOptionPane.ERROR_MESSAGE);
                dispose();
            }
            enablePageControls(createdPages.values());
        });
    }

    private void reloadPageData(Collection<AbstractOptionsPage> pages) {
        uiPreconditions.checkBackgroundThread();
        // Must run in the background; each page reloads its data from the refreshed model.
        pages.forEach(FormManagerI::load);
    }

    private void enablePageControls(Collection<AbstractOptionsPage> pages) {
        uiPreconditions.checkUiThread();
        pages.forEach(FormManagerI::enableControls);
    }

    private void setBusy(boolean busy, String busyMessage) {
        // Requires an active page node, so this must only run after buildGUI.
        activePageNode.getComponent().setVisible(!busy);
        workerPanel.setVisible(busy);
        optionsTree.setEnabled(!busy);
        buttonPanel.setEnabled(!busy);
        if (busy) {
            workerPanel.showBusyMessage(busyMessage);
        }
    }

    /**
     * Linear search where the first match wins; an id that was never registered throws.
     */
    private void setActivePage(OptionPageId pageId) {
        for (PageTreeNode page : panels) {
            if (pageId.equals(page.getId())) {
                setActivePageNode(page);
                return;
            }
        }
        throw new IllegalArgumentException("Could not find page \"" + pageId + "\"");
    }

    private void setActivePageNode(PageTreeNode node) {
        // Re-selecting the current node or passing null, which getActivePageNode returns when
        // there are no pages, does nothing.
        if (activePageNode == node || node == null) {
            return;
        }

        PageTreeNode previousPage = activePageNode;
        // The field is set before the tree selection changes, so when the selection listener runs
        // again, it finds this node already active and falls through to this method's early return
        // instead of saving or switching a second time.
        activePageNode = node;
        optionsTree.setSelectionPath(getPath(node));

        if (previousPage != null) {
            // Every registered node has an entry because loadPage stores it under the node's id.
            AbstractOptionsPage previousPageComponent = createdPages.get(previousPage.getId());
            previousPageComponent.setVisible(false);
        }
        JComponent pageComponent = createdPages.get(node.getId());
        LOGGER.debug("Page component with ID {} visible", node.getId());
        pageComponent.setVisible(true);
        pageTitleLabel.setText(node.getTitle());

        //inform NodeRenderer they should marked as selected
        fireNodesChanged(previousPage);
        fireNodesChanged(node);

        node.getComponent().focused();

        // Visibility changes alter the MigLayout result, so the panel is laid out again and
        // repainted.
        pagePanel.invalidate();
        pagePanel.validate();
        pagePanel.repaint();
    }

    private void fireNodesChanged(PageTreeNode page) {
        DefaultTreeModel model = (DefaultTreeModel) optionsTree.getModel();
        if (page == null) {
            return;
        }

        // The category is refreshed too because its highlight depends on whether it contains the
        // active page.
        model.nodeChanged(page);
        if (page.hasCategory()) {
            model.nodeChanged(page.getCategory());
        }
    }

    private PageTreeNode getActivePageNode() {
        if (activePageNode != null) {
            return activePageNode;
        }

        // DefaultMutableTreeNode.getFirstChild throws when the root has no children; registerPages
        // always adds categories, so the root is never empty here.
        TreeNode node = rootNode.getFirstChild();
        while (node != null) {
            if (node instanceof PageTreeNode ptn) {
                return ptn;
            }
            node = rootNode.getChildAfter(node);
        }
        return null;
    }

    private AbstractOptionsPage getActivePage() {
        PageTreeNode node = getActivePageNode();
        if (node != null) {
            return node.getComponent();
        }
        return null;
    }

    /**
     * A commit failure is reported and the dialog is then closed regardless.
     */
    private void handlePageCommitFailure(Throwable throwable) {
        LOGGER.error("Failed to commit page.", throwable);
        optionsPageErrorHandler.handlePageCommitFailure(this, strRes, throwable);
        OptionsDialog.this.dispose();
    }

    private void handlePageSaveFailure(Throwable throwable) {
        // A QuietValidationException leaves the dialog open without logging or showing an error,
        // and the user stays on the page.
        if (throwable instanceof QuietValidationException) {
            return; // Fail quietly
        } else {
            LOGGER.error("Failed to validate page.", throwable);
        }
        optionsPageErrorHandler.handlePageSaveFailure(this, strRes, throwable);
    }

    /**
     * The steps are chained: save the active page, and if that succeeds, commit the model; a
     * successful commit disposes the dialog and a failed one goes to handlePageCommitFailure. With
     * no active page, the commit runs directly.
     */
    private void handleOkButtonPressed(@Nullable AbstractOptionsPage activePage) {
        Runnable commitAndDispose = () -> model.commit(
                OptionsDialog.this::dispose,
                OptionsDialog.this::handlePageCommitFailure);
        if (activePage != null) {
            optionsPageSaver.save(
                    activePage.saver(),
                    commitAndDispose,
                    OptionsDialog.this::handlePageSaveFailure
            );
        } else {
            commitAndDispose.run();
        }
    }

    //===========================================================================
    // BUTTON PANEL

    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();
        cancelled = action.equals("CANCEL_ACTION");
        if (cancelled) {
            OptionsDialog.this.dispose();
        } else if (action.equals("OK_ACTION")) {
            handleOkButtonPressed(getActivePage());
        } else {
            // Any other action is forwarded to the active page if that page implements
            // ActionListener; errors are only logged.
            unhandledActionPerformed(event);
        }
        // Tracking runs after handling, including after a cancel has already disposed the dialog.
        trackActionPerformed(action);
    }

    // Measure how long the user has had the options dialog open, and track this information.
    private void trackActionPerformed(String actionName) {
        Map<String, Double> metrics = Maps.newHashMap();
        metrics.put("duration ms", (double) optionsDialogTimer.elapsed().toMillis());
        telemetry.trackEvent(String.format("Options action: %s", actionName), Collections.emptyMap(), metrics);
    }

    private void unhandledActionPerformed(ActionEvent event) {
        try {
            AbstractOptionsPage panel = getActivePage();
            if (panel instanceof ActionListener al) {
                al.actionPerformed(event);
            }
        } catch (Exception e) {
            //can't really do anything, but log.
            LOGGER.error("Failed to invoke action on active component.", e);
        }
    }

    //===========================================================================
    // OPTIONS TREE SELECTION LISTENER

    public class OptionsTreeSelectionListener implements TreeSelectionListener {
        /**
         * When false, selection events are ignored. The listener is handed to OptionPageSaver
         * together with the tree.
         */
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            if (!isEnabled()) {
                return;
            }
            handleValueChange(e);
        }

        private void handleValueChange(TreeSelectionEvent e) {
            TreePath path = e.getNewLeadSelectionPath();
            if (path == null) {
                return;
            }

            TreeNode pathNode = (TreeNode) path.getLastPathComponent();
            // Clicking a category row opens the sibling that follows it, which is the category's
            // first page because of the flat order built in registerPages; this assumes that
            // sibling is a page node.
            PageTreeNode pageNode = pathNode instanceof PageTreeNode ptn ? ptn : (PageTreeNode) rootNode.getChildAfter(pathNode);

            AbstractOptionsPage currentPage = getActivePage();
            Optional<AbstractOptionsPage> nextPage = pageNode.peekComponent();

            Runnable setNextActivePageNode = () -> OptionsDialog.this.setActivePageNode(pageNode);
            // A save is needed only when moving to a different component; a page whose component
            // has not been created yet gives null, which also counts as different.
            boolean saveCurrentPage = nextPage.orElse(null) != currentPage;

            if (saveCurrentPage && currentPage != null) {
                Consumer<Throwable> saveOnPageChangeFailure = error -> {
                    OptionsDialog.this.handlePageSaveFailure(error);
                    // Restoring the old selection fires this listener again; normally the old
                    // node's page is still the active one, so that pass just reaches
                    // setActivePageNode's early return.
                    optionsTree.setSelectionPath(e.getOldLeadSelectionPath()); // reset page selection
                };
                optionsPageSaver.save(
                        currentPage.saver(),
                        setNextActivePageNode,
                        saveOnPageChangeFailure
                );
            } else {
                setNextActivePageNode.run();
            }

            // Track the fact that a tab setting has been opened
            telemetry.trackEvent(String.format("Options tab: %s", pageNode.getTitle()));
        }
    }

    private static class OptionsTreeExpansionListener implements TreeExpansionListener {

        @Override
        public void treeExpanded(TreeExpansionEvent event) {

        }

        @Override
        public void treeCollapsed(TreeExpansionEvent event) {
            JTree tree = (JTree) event.getSource();
            // Any collapsed path is expanded again at once, so rows stay visible.
            tree.expandPath(event.getPath());
        }
    }

    //===========================================================================
    // WORKER PANEL

    class WorkerPanel extends JPanel {
        private final UiImages uiImages;
        private JLabel busylabel;
        private JLabel errorlabel;

        WorkerPanel(UiImages uiImages) {
            this.uiImages = uiImages;
            build();
        }

        private void build() {
            setLayout(new MigLayout("fill"));

            ImageIcon imageIcon = uiImages.loadingMedium();
            busylabel = new JLabel(imageIcon);
            // Makes the label the image observer so that the animated icon repaints it frame by
            // frame.
            imageIcon.setImageObserver(busylabel);
            busylabel.setFont(busylabel.getFont().deriveFont(12.0f));
            busylabel.setHorizontalTextPosition(SwingConstants.CENTER);
            busylabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            busylabel.setIconTextGap(20);

            errorlabel = new JLabel();
            errorlabel.setForeground(styles.getWarningForeground());
            errorlabel.setFont(styles.getWarningFont());
            // Replaces the style font with a bold 12-point version of it.
            errorlabel.setFont(errorlabel.getFont().deriveFont(Font.BOLD, 12.0f));

            add(busylabel, "al center, push, hidemode 3, wrap");
            add(errorlabel, "al center, push, hidemode 3, wrap");
        }

        void showBusyMessage(String message) {
            errorlabel.setVisible(false);
            busylabel.setVisible(true);
            busylabel.setText(message);
        }

        void showErrorMessage(String message) {
            busylabel.setVisible(false);
            errorlabel.setVisible(true);
            errorlabel.setText(message);
        }
    }


}
