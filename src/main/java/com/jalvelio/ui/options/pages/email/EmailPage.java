/*
 * Options page for email notifications, which builds an EmailPageController and an EmailPageView
 * and forwards loading, saving and validation to the controller. The view is registered as a
 * property change listener on the controller, so controller changes reach it. Pages are created
 * only through the factory from getFactory, whose createPanel builds a new page on each call.
 * Whether the view's controls are enabled depends on the local copy flag, and a profiled setting
 * takes precedence over it.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.settings.UiEmailNotificationTlsVersionSetting;
import com.jalvelio.ui.settings.UiSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class EmailPage extends AbstractOptionsPage
{
    private final StringResource strRes;
    private final EmailPageModelContext modelContext;
    private final UiImages uiImages;
    private final UiSettings settings;
    private EmailPageController controller;
    private final CredentialsUiFactory credentialsFactory;
    private EmailPageView view;

    private EmailPage(
            AsyncRequestService asyncRequestService,
            RestService restService,
            StringResource strRes,
            EmailPageModelContext modelContext,
            UiImages uiImages,
            UiSettings settings,
            CredentialsUiFactory credentialsFactory,
            UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting)
    {
        super(asyncRequestService);

        this.strRes = strRes;
        this.modelContext = modelContext;
        this.uiImages = uiImages;
        this.settings = settings;
        this.credentialsFactory = credentialsFactory;
        build(restService, uiEmailNotificationTlsVersionSetting);
    }

    /**
     * The controller is created first because the view takes it in its constructor. The view is
     * registered as a listener on the controller before it builds its components.
     */
    private void build(RestService restService, UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting)
    {
        controller = new EmailPageController(strRes, restService, modelContext, settings, uiEmailNotificationTlsVersionSetting);
        view = new EmailPageView(this, controller, strRes, uiImages, credentialsFactory);
        controller.addPropertyChangeListener(view);
        view.build();

    }

    @Override
    protected void saveContentsToUiModel()
    {
        controller.saveToUiModel();
    }

    @Override
    protected void validateUiModel() throws Exception
    {
        controller.validateUiModel();
    }

    @Override
    public void load()
    {
        controller.loadModel();
    }

    /**
     * The model's local copy flag decides whether the view's controls are enabled. If
     * "localcopy.enabled" is profiled, the profiled value replaces it: model true with a profiled
     * false disables the controls.
     */
    @Override
    public void enableControls()
    {
        EmailPageModelContext.LocalCopyModel localCopyModel = modelContext.localCopyModel();
        AtomicBoolean enabled = new AtomicBoolean(localCopyModel.isLocalCopyEnabled());

        if(settings.isProfiled("localcopy.enabled")) {
            enabled.getAndSet(settings.getBoolean("localcopy.enabled"));
        }

        view.enableControls(enabled.get());
    }

    /**
     * The returned factory captures all the arguments, and each createPanel call makes a fresh
     * page from them. The page title is read once, when the factory is created.
     */
    public static synchronized OptionPanelFactory getFactory(
            AsyncRequestService asyncRequestService,
            RestService restService,
            StringResource strRes,
            EmailPageModelContext modelContext,
            UiImages uiImages,
            UiSettings settings,
            UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting,
            CredentialsUiFactory credentialsFactory)
    {
        return new AbstractOptionPageFactory(OptionPageId.EMAIL_NOTIFICATIONS_PAGE, strRes.getString("ui.email.page.title"))
        {
            @Override
            public EmailPage createPanel()
            {
                return new EmailPage(asyncRequestService, restService, strRes, modelContext, uiImages, settings, credentialsFactory, uiEmailNotificationTlsVersionSetting);
            }
        };
    }
}
