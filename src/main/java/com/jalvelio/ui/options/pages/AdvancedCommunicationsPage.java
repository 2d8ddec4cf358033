/*
 * Options page for connection retries, delay, socket timeout, metered connections and proxy
 * settings. The constructor builds three spinners and two sub-controllers and lays them out. load
 * copies the stored settings into the spinners, showing milliseconds as seconds, and lets both
 * controllers load. validateUiModel rejects the first spinner whose text cannot be committed and
 * then validates the UI model. saveContentsToUiModel writes the values back, converting seconds to
 * milliseconds. Pages are built on demand by the factory from getFactory.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.AdvancedCommunicationsUiModel;
import com.jalvelio.ui.options.models.MeteredConnectionsUiModel;
import com.jalvelio.ui.options.pages.meteredConnections.MeteredConnectionsController;
import com.jalvelio.ui.options.pages.meteredConnections.MeteredConnectionsView;
import com.jalvelio.ui.proxy.UiProxyView;
import com.jalvelio.ui.proxy.UiProxyViewController;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.eventbus.EventBus;

import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class AdvancedCommunicationsPage extends AbstractOptionsPage {

    private final JLabel retryLabel;
    /**
     * Retry count, stored in the setting without any unit conversion.
     */
    private final SpinnerNumberModel retriesModel = GuiUtils.createSpinnerNumberModel(0, 999);
    private final CustomJSpinner<Number> retriesSpinner = new CustomJSpinner<>(retriesModel);
    /**
     * The minimum and maximum of this model are what validateUiModel reports when the delay cannot
     * be committed.
     */
    private final SpinnerNumberModel durationModel = GuiUtils.createSpinnerNumberModel(3000, 600000, 1, 0.001);
    private final CustomJSpinner<Number> durationSpinner = new CustomJSpinner<>(durationModel);
    /**
     * Math.toIntExact throws ArithmeticException for a long outside the int range; both constants
     * fit, so it only converts them.
     */
    private final SpinnerNumberModel socketTimeoutModel = GuiUtils
            .createSpinnerNumberModel(Math.toIntExact(10000L), Math.toIntExact(3600000L), 1, 0.001);
    private final CustomJSpinner<Number> socketTimeoutSpinner = new CustomJSpinner<>(socketTimeoutModel);

    private final JLabel durationLabel;
    private final JLabel durationSecondsLabel;
    private final JLabel socketTimeoutLabel;
    private final JLabel socketTimeoutSecondsLabel;

    private final UiProxyViewController proxyViewController;
    private final AdvancedCommunicationsUiModel uiModel;
    private final UiSettingsTransaction settings;
    private final StringResource strRes;
    private final MeteredConnectionsController meteredConnectionsController;

    private AdvancedCommunicationsPage(AsyncRequestService asyncRequestService,
                                       StringResource strRes,
                                       AdvancedCommunicationsUiModel uiModel,
                                       UiSettingsTransaction settings,
                                       EventBus eventBus,
                                       CredentialsUiFactory credentialsFactory,
                                       MeteredConnectionsUiModel meteredConnectionsUiModel
    ) {
        super(asyncRequestService);
        this.uiModel = uiModel;
        this.settings = settings;
        this.strRes = strRes;

        // Registers the page with the event bus so the bus can deliver events to its subscriber
        // methods.
        eventBus.register(this);

        // Metered connections

        meteredConnectionsController = new MeteredConnectionsController(meteredConnectionsUiModel, strRes);

        // The view is not stored; the page later adds meteredConnectionsController.getView() to
        // its layout.
        new MeteredConnectionsView(
                strRes,
                "ui.acp.metered.connections.heading",
                new MigLayout("fillx, ins 0"),
                meteredConnectionsController
        );

        // Proxy

        proxyViewController = new UiProxyViewController(strRes, uiModel);
        // As with the metered connections view, the page later reaches this view through
        // proxyViewController.getView().
        new UiProxyView(proxyViewController, strRes, credentialsFactory);


        //retries

        retryLabel = new JLabel(strRes.getString("ui.acp.backup.restore.attempts.label"));
        durationLabel = new JLabel(strRes.getString("ui.acp.duration.label"));
        durationSecondsLabel = new JLabel(strRes.getString("ui.acp.seconds"));
        socketTimeoutLabel = new JLabel(strRes.getString("ui.acp.socket.timout.label"));
        socketTimeoutSecondsLabel = new JLabel(strRes.getString("ui.acp.seconds"));


        setLayout(new MigLayout("fillx, ins 0"));
        // Double-brace initialisation: an anonymous SectionPanel subclass whose instance
        // initialiser adds the rows, with MigLayout's wrap ending each row.
        add(new SectionPanel(strRes, "ui.acp.retries.heading", new MigLayout("fillx, ins 0")) {{
            add(retryLabel);

            add(retriesSpinner.getComponent(), "growx, wrap");

            add(durationLabel);
            add(durationSpinner.getComponent(), "growx");
            add(durationSecondsLabel, "push, wrap");

            add(socketTimeoutLabel);
            add(socketTimeoutSpinner.getComponent(), "growx");
            add(socketTimeoutSecondsLabel, "");
        }}, "growx, wrap");

        // Metered connections sit between the retries section and the proxy section.
        add(meteredConnectionsController.getView(), "growx, wrap");

        add(new SectionPanel(strRes, "ui.acp.proxy.server",
                new MigLayout("fillx, ins 0")) {{
            add(proxyViewController.getView(), "grow");
        }}, "growx, wrap");


    }


    @Override
    public void load() {

        retriesModel.setValue(settings.getInteger("backup.max_retry"));
        // Stored in milliseconds and shown in seconds; integer division drops the remainder, so
        // 4500 appears as 4 and is saved back as 4000.
        durationModel.setValue(settings.getInteger("connection.retries.delay") / 1000);
        socketTimeoutModel.setValue(settings.getInteger("connection.timeout") / 1000);

        // Sub-controllers load after the spinners, each from its own model.
        proxyViewController.load();
        meteredConnectionsController.load();
    }



    @Override
    public void enableControls() {
        // Each call hands GuiUtils.profileDisable the profiling tooltip, the setting key and every
        // component of that row, so the label, spinner and seconds label are treated together.
        GuiUtils.profileDisable(strRes.getString("ui.profiling.tooltip"),
                settings,
                "backup.max_retry",
                retryLabel,
                retriesSpinner.getComponent());


        GuiUtils.profileDisable(strRes.getString("ui.profiling.tooltip"),
                settings,
                "connection.retries.delay",
                durationLabel,
                durationSpinner.getComponent(),
                durationSecondsLabel);

        GuiUtils.profileDisable(strRes.getString("ui.profiling.tooltip"),
                settings,
                "connection.timeout",
                socketTimeoutLabel,
                socketTimeoutSpinner.getComponent(),
                socketTimeoutSecondsLabel);
    }

    /**
     * Synchronized on the class; each call returns a new factory whose createPanel builds a fresh
     * page from the captured arguments.
     */
    public static synchronized OptionPanelFactory getFactory(AsyncRequestService asyncRequestService,
                                                             StringResource strRes,
                                                             AdvancedCommunicationsUiModel uiModel,
                                                             UiSettingsTransaction settings,
                                                             EventBus eventBus,
                                                             CredentialsUiFactory credentialsFactory,
                                                             MeteredConnectionsUiModel meteredConnectionsUiModel
    ) {
        return new AbstractOptionPageFactory(
                OptionPageId.CONNECTION_PAGE,
                strRes.getString("ui.connection.page.title")
        ) {
            @Override
            public AdvancedCommunicationsPage createPanel() {
                return new AdvancedCommunicationsPage(asyncRequestService,
                        strRes,
                        uiModel,
                        settings,
                        eventBus,
                        credentialsFactory,
                        meteredConnectionsUiModel);
            }

        };
    }


    @Override
    protected void saveContentsToUiModel() {
        // An empty result, meaning the text could not be committed, leaves that setting unchanged.
        retriesSpinner.commitAndGetOptionalValue().ifPresent(v -> settings.setInteger("backup.max_retry", v.intValue()));
        // Seconds back to milliseconds: 30 is stored as 30000.
        durationSpinner.commitAndGetOptionalValue().ifPresent(v -> settings.setInteger("connection.retries.delay", v.intValue() * 1000));
        socketTimeoutSpinner.commitAndGetOptionalValue().ifPresent(v -> settings.setInteger("connection.timeout", v.intValue() * 1000));

        proxyViewController.saveToUiModel();
        meteredConnectionsController.saveToUiModel();
    }


    @Override
    protected void validateUiModel() throws ValidationException {
        // Checks run in field order and stop at the first failure; that spinner gets focus, and
        // the message is formatted with its model's minimum and maximum.
        if (!retriesSpinner.commitAndGetOptionalValue().isPresent()) {
            retriesSpinner.getComponent().requestFocus();
            throw new ValidationException(
                    strRes.getString("ui.acp.invalid.connection.retry.count.title"),
                    MessageFormat.format(
                            strRes.getString("ui.acp.invalid.connection.retry.count"),
                            retriesModel.getMinimum(),
                            retriesModel.getMaximum()
                    )
            );
        }

        if (!durationSpinner.commitAndGetOptionalValue().isPresent()) {
            durationSpinner.getComponent().requestFocus();
            throw new ValidationException(
                    strRes.getString("ui.acp.duration.before.connection.retries.title"),
                    MessageFormat.format(
                            strRes.getString("ui.acp.duration.before.connection.retries"),
                            durationModel.getMinimum(),
                            durationModel.getMaximum()
                    )
            );
        }

        if (!socketTimeoutSpinner.commitAndGetOptionalValue().isPresent()) {
            socketTimeoutSpinner.getComponent().requestFocus();
            throw new ValidationException(
                    strRes.getString("ui.acp.socket.timout.title"),
                    MessageFormat.format(
                            strRes.getString("ui.acp.socket.timout"),
                            socketTimeoutModel.getMinimum(),
                            socketTimeoutModel.getMaximum()
                    )
            );
        }

        // Reached only when all three spinners hold committable values.
        uiModel.validate();
    }
}
