/*
 * Spring component that holds the wizard's shared services and hands out a new
 * AccountWizardPageFactory for each wizard run. The services arrive once, through the autowired
 * constructor. create adds the values that differ per run: the defaults, the settings transaction
 * and the proxy model. Each call builds an independent page factory with its own page list, so
 * pages and models from one run are not carried into the next.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelDtoTranslator;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.UiEditStoragePlatformSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountWizardStepsFactory
{
  private final StringResource strRes;
  private final UiImages uiImages;
  private final UiStyles uiStyles;
  private final AccountSetting accountSetting;
  private final ByteSizeFormatter byteSizeFormatter;
  private final TaskLogModelFactory accountWizardTaskLogModelFactory;
  private final UiProxyModelDtoTranslator uiProxyModelDtoTranslator;
  private final UiEditStoragePlatformSetting uiEditStoragePlatformSetting;
  private final SetupConnectionAction setupConnectionAction;
  private final CreateAccountRequestControlAttacher createAccountTaskControlAttacher;
  private final ReconnectAccountRequestControlAttacher reconnectAccountTaskControlAttacher;
  private final PasswordFactory passwordFactory;
  private final EventBus eventBus;
  
  /**
   * Spring resolves each parameter from the context when the component is created, and the same
   * instances are then passed to every page factory built later.
   */
  @Autowired
  public AccountWizardStepsFactory(StringResource strRes, UiImages uiImages, UiStyles uiStyles, AccountSetting accountSetting, ByteSizeFormatter byteSizeFormatter, TaskLogModelFactory accountWizardTaskLogModelFactory, UiProxyModelDtoTranslator uiProxyModelDtoTranslator, UiEditStoragePlatformSetting uiEditStoragePlatformSetting, SetupConnectionAction setupConnectionAction, CreateAccountRequestControlAttacher createAccountTaskControlAttacher, ReconnectAccountRequestControlAttacher reconnectAccountTaskControlAttacher, PasswordFactory passwordFactory, EventBus eventBus)
  {
    this.strRes = strRes;
    this.uiImages = uiImages;
    this.uiStyles = uiStyles;
    this.accountSetting = accountSetting;
    this.byteSizeFormatter = byteSizeFormatter;
    this.accountWizardTaskLogModelFactory = accountWizardTaskLogModelFactory;
    this.uiProxyModelDtoTranslator = uiProxyModelDtoTranslator;
    this.uiEditStoragePlatformSetting = uiEditStoragePlatformSetting;
    this.setupConnectionAction = setupConnectionAction;
    this.createAccountTaskControlAttacher = createAccountTaskControlAttacher;
    this.reconnectAccountTaskControlAttacher = reconnectAccountTaskControlAttacher;
    this.passwordFactory = passwordFactory;
    this.eventBus = eventBus;
  }

  /**
   * displayResults is forwarded as the page factory's first argument, which reaches the result
   * page creator as performAccountCreationOnly. The wizard style is read from uiStyles on each
   * call. The transaction becomes the settings the page factory reads to decide whether the
   * storage platform page is shown.
   */
  public AccountWizardPageFactory create(boolean displayResults, DefaultsDto defaults, UiSettingsTransaction transaction, UiProxyModelContext.ProxyModel proxyModel) {
    return new AccountWizardPageFactory(displayResults, strRes, uiImages, uiStyles.getWizard(), transaction, defaults, byteSizeFormatter, accountWizardTaskLogModelFactory, uiProxyModelDtoTranslator, proxyModel, accountSetting, uiEditStoragePlatformSetting, setupConnectionAction, createAccountTaskControlAttacher, reconnectAccountTaskControlAttacher, passwordFactory, eventBus);
  }
}
