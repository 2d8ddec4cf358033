/*
 * Builds the ordered pages of the account connection wizard and the models that carry data between
 * them. The constructor decides which pages go into one list of suppliers, and createNextPage
 * takes the supplier whose index equals the length of the path walked so far. getData gathers the
 * data object of every page created so far into a map keyed by type. It fills in defaults for the
 * storage platform, account type and additional info models when their page was skipped or not yet
 * shown. The summary, progress and result pages and the connect request supplier read their inputs
 * back through this map, so they depend on the earlier pages having been created first.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelDtoTranslator;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.UiEditStoragePlatformSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.jalvelio.ui.wizard.PageFactory;
import com.jalvelio.ui.wizard.WizardPage;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;

public class AccountWizardPageFactory implements PageFactory 
{
  private final StringResource strRes;
  private final UiImages uiRes;
  private final UiStyles.WizardStyle style;
  private final UiSettingsTransaction settings;
  private final DefaultsDto defaults;
  private final AccountSetting accountSetting;
  private final UiEditStoragePlatformSetting uiEditStoragePlatformSetting;
  private final SetupConnectionAction setupConnectionAction;
  private final ConnectAccountRequestSupplier connectAccountRequestSupplier;
  private final CreateAccountRequestControlAttacher createAccountRequestControlAttacher;
  private final ReconnectAccountRequestControlAttacher reconnectAccountRequestControlAttacher;
  private final ByteSizeFormatter byteSizeFormatter;
  private final TaskLogModelFactory taskLogModelFactory;
  private final UiProxyModelContext.ProxyModel proxyModel;
  private final PasswordFactory passwordFactory;
  private final EventBus eventBus;
  /**
   * Page suppliers in wizard order, set once by initPageCreators; a supplier's position in the
   * list is its page position, because createNextPage indexes the list by path length.
   */
  private ArrayList<WizardPageSupplier> pageCaches;
  
  
  AccountWizardPageFactory(boolean performAccountCreationOnly, StringResource strRes, UiImages uiRes, UiStyles.WizardStyle style, UiSettingsTransaction settings, DefaultsDto defaults, ByteSizeFormatter byteSizeFormatter, TaskLogModelFactory taskLogModelFactory, UiProxyModelDtoTranslator uiProxyModelDtoTranslator, UiProxyModelContext.ProxyModel proxyModel, AccountSetting accountSetting, UiEditStoragePlatformSetting uiEditStoragePlatformSetting, SetupConnectionAction setupConnectionAction, CreateAccountRequestControlAttacher createAccountRequestControlAttacher, ReconnectAccountRequestControlAttacher reconnectAccountRequestControlAttacher, PasswordFactory passwordFactory, EventBus eventBus)
  {
    this.strRes = strRes;
    this.uiRes = uiRes;
    this.style = style;
    this.settings = settings;
    this.defaults = defaults;
    this.byteSizeFormatter = byteSizeFormatter;
    this.taskLogModelFactory = taskLogModelFactory;
    this.proxyModel = proxyModel;
    this.accountSetting = accountSetting;
    this.uiEditStoragePlatformSetting = uiEditStoragePlatformSetting;
    this.setupConnectionAction = setupConnectionAction;
    this.createAccountRequestControlAttacher = createAccountRequestControlAttacher;
    this.reconnectAccountRequestControlAttacher = reconnectAccountRequestControlAttacher;
    // Passes a method reference rather than a snapshot, so the request is built from whatever
    // pages exist when the supplier asks for the models.
    this.connectAccountRequestSupplier = new ConnectAccountRequestSupplier(uiProxyModelDtoTranslator, this::getWizardModels);
    this.passwordFactory = passwordFactory;
    this.eventBus = eventBus;
    // Runs last because choosing the pages reads the defaults, settings and edit setting assigned
    // above.
    initPageCreators(performAccountCreationOnly);
  }

  
  /**
   * Note: getWizardModels() should only be called once the wizard is populated
   */
  private ConnectAccountRequestSupplier.WizardModels getWizardModels() {
    // capture data objects now to point to the current set
    Map<Class<?>, Object> wizardModelData = getData();
    // The returned view keeps the map captured above, so later calls to getData do not change
    // which model objects it hands out; only the proxy model comes from the field. The storage
    // platform and additional info models are always present because getData defaults them, but
    // accountDetails is null until the details page has been created.
    return new ConnectAccountRequestSupplier.WizardModels() {
      <T> T getData(Class<T> klass) {
        // get from captured wizard data
        return getWizardData(wizardModelData, klass);
      }
      @Override
      public SpSettingsModel spSettings() {
        return getData(SpSettingsModel.class);
      }

      @Override
      public AccountDetailsModel accountDetails() {
        return getData(AccountDetailsModel.class);
      }

      @Override
      public UiProxyModelContext.ProxyModel proxyModel() {
        return proxyModel;
      }

      @Override
      public AdditionalInfoModel additionalInfo() {
        return getData(AdditionalInfoModel.class);
      }
    };
  }

  /**
   * Unchecked cast: the map is keyed by each model's type, so the value under klass is taken to be
   * of that type; an absent key yields null.
   */
  private <T> T getWizardData(Map<Class<?>, Object> classDataMap, Class<T> klass) {
    return (T)classDataMap.get(klass);
  }
  
  /**
   * Collects a fresh map on each call, so the result reflects the pages created up to now.
   */
  private <T> T getWizardData(Class<T> klass) {
    return getWizardData(getData(), klass);
  }
  
  /**
   * Both conditions are needed. Example: edit setting off, server and group name given, no group
   * key gives true, and the storage platform and account type pages are left out.
   */
  private boolean forceAccountReconnect() {
    // if the storage platform page is hidden and no group create key is provided, force a reconnect
    return hideSpSettingsPage() && !defaults.getAccountGroupKey().isPresent();
  }
  
  private boolean hideSpSettingsPage() {
    boolean changeable= uiEditStoragePlatformSetting.getValue(settings);
    // The page shows if editing is allowed or if either the server or the group name default is
    // missing; it is hidden only when editing is off and both are present.
    boolean show = changeable || !defaults.getAccountServer().isPresent() || !defaults.getAccountGroupName().isPresent();
    return !show;
  }
  
  private boolean showAdditionalInfoPage() {
    // add additional info page if additional fields are defined. 
    return !defaults.getCustomFields().isEmpty();
  }
  
  private void initPageCreators(boolean performAccountCreationOnly) {
    // List order is page order: storage platform and account type (unless a reconnect is forced),
    // account details, additional info (only with custom fields), summary, progress, result.
    // Example: a forced reconnect with no custom fields gives four suppliers, so a path of length
    // 0 yields the details page and a path of length 3 yields the result page.
    ArrayList<WizardPageSupplier> pageCreators = new ArrayList<>();
    // Storage platform page is only displayed if a forced account reconnection is NOT required.
    if(!forceAccountReconnect()) {
      // start with storage platform page
      pageCreators.add(new CachingWizardPageSupplier(new SpSettingsPage.Creator(strRes, style, new SpSettingsModel(defaults), passwordFactory)));
      // Account type (create vs. reconnect vs. restore) page
      pageCreators.add(new CachingWizardPageSupplier(new AccountTypePage.Creator(strRes, style)));
    }
    
    // Account details page
    pageCreators.add(new AccountDetailsWizardPageSupplier(new AccountDetailsPage.Creator(strRes, style, this::createAccountDetailsModel, setupConnectionAction, passwordFactory, this::getAccountTypeModel, uiRes), this::getAccountTypeModel));
    // Add additional info page if defined.
    if(showAdditionalInfoPage()) {
      // One AdditionalInfoModel is shared with every page this creator makes, and the page writes
      // its field text back into it.
      pageCreators.add(new CachingWizardPageSupplier(new AdditionalInfoPage.Creator(strRes, style, new AdditionalInfoModel(defaults))));
    }
    
    // Confirmation/summary page
    pageCreators.add(new RecreatingWizardPageSupplier(new AccountSummaryPage.Creator(strRes, style, this::createAccountSummaryModel)));
    // progress page shown while the account task runs
    pageCreators.add(new CachingWizardPageSupplier(new AccountProgressPage.Creator(strRes, style, byteSizeFormatter, taskLogModelFactory, this::getAccountSummaryModel, this::getAccountTypeModel, this::getConnectAccountTaskControlAttacher, connectAccountRequestSupplier)));
    // Last page displays the task results
    pageCreators.add(new RecreatingWizardPageSupplier(new AccountResultPage.Creator(strRes, this::createAccountResultModel, style, performAccountCreationOnly)));
    pageCaches = pageCreators;
  }

  /**
   * Chosen on each call from the current account type model, so the progress page gets the
   * reconnect attacher only when isReconnect is true at that moment, and the create attacher
   * otherwise.
   */
  private GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest> getConnectAccountTaskControlAttacher() {
    if(getAccountTypeModel().isReconnect()) {
      return reconnectAccountRequestControlAttacher;
    } else {
      return createAccountRequestControlAttacher;
    }
  }
  
  
  @Override
  public boolean isLastPage(List<WizardPage> path) {
    // An empty path is never last; otherwise only a path that ends on the result page is.
    return path.size() != 0 && path.get(path.size() - 1) instanceof AccountResultPage;
  }

  @Override
  public int getPageCount() {
    // Counts only suppliers whose creator reports pageNeedsProgress, so the count can be lower
    // than the number of pages in the list.
    return (int)pageCaches.stream().filter(p -> p.pageNeedsProgress()).count();
  }
  
  @Override
  public WizardPage createNextPage(List<WizardPage> path) {
    // The next page is the supplier at index path.size(). A path that already covers every
    // supplier throws IndexOutOfBoundsException, so callers must stop once isLastPage is true.
    WizardPageSupplier pageCache = pageCaches.get(path.size());
    return pageCache.getPage();
  }


  /**
   * Seeds the details model with the reconnect and restore choices from the account type model,
   * plus the defaults.
   */
  private AccountDetailsModel createAccountDetailsModel(AccountConnectionSettingsModel settingsModel) {
       return new AccountDetailsModel(settingsModel.isReconnect(), settingsModel.isRestoreWorkspace(), defaults);
  }

  private AccountSummaryModel createAccountSummaryModel() {
    // Taken once so every section reads the same set of models. The storage platform entry is
    // always present through the default, but the details entry is not defaulted, so this must run
    // only after the details page exists.
    Map<Class<?>, Object> dataObjects = getData();
    
    AccountSummaryModel m = new AccountSummaryModel();
    // add contents
    SpSettingsModel spSettings = getWizardData(dataObjects, SpSettingsModel.class);
    m.addSection(strRes.getString("ui.wizard.storage.platform.settings"));
    m.addNameValuePair(new Pair<>(strRes.getString("ui.wizard.storage.platform.settings.address"), spSettings.getAccountServerName()));
    m.addNameValuePair(new Pair<>(strRes.getString("ui.wizard.storage.platform.settings.group"), spSettings.getBackupGroupName()));
    AccountDetailsModel accountDetails = getWizardData(dataObjects, AccountDetailsModel.class);
    m.addSection(strRes.getString("ui.wizard.backup.account.summary.settings"));
    m.addNameValuePair(new Pair<>(strRes.getString("ui.wizard.backup.account.summary.name"), accountDetails.getAccountName()));
    // Secrets appear only as asterisks, one per character.
    m.addNameValuePair(new Pair<>(strRes.getString("ui.wizard.backup.account.summary.password"), mask(accountDetails.getPassword())));
    m.addSection(strRes.getString("ui.wizard.backup.account.summary.encryption"));
    m.addNameValuePair(new Pair<>(strRes.getString("ui.wizard.backup.account.summary.encryption.key"), mask(accountDetails.getEncryptionKey())));
    return m;
  }

  private AccountSummaryModel getAccountSummaryModel() {
    return getWizardData(AccountSummaryModel.class);
  }

  private String mask(char[] chars) {
    // Example: a 6-character password gives "******", and a null array gives an empty string.
    return Strings.repeat("*", chars == null ? 0 : chars.length);
  }


  private AccountResultModel createAccountResultModel() {
    Map<Class<?>, Object> dataObjects = getData();
    
    AccountResultModel resultModel = new AccountResultModel();
    // The progress model has no default in getData, so this must run after the progress page has
    // been created and returns non-null data.
    AccountProgressModel progressModel = getWizardData(dataObjects, AccountProgressModel.class);
    progressModel.getTaskLogModel().ifPresent(resultModel::setTaskLogModel);
    progressModel.getAccountTaskError().ifPresent(resultModel::setAccountTaskError);
    // A reconnect result carries only the task log, the error and the reconnect flag; limit, user
    // and group are set only for a new account.
    if(getWizardData(dataObjects, AccountConnectionSettingsModel.class).isReconnect()) {
      resultModel.setReconnect(true);
      return resultModel;
    } else {
      // Summary and details models also have no default, so both pages must have been created
      // before this branch runs.
      AccountSummaryModel model = getWizardData(dataObjects, AccountSummaryModel.class);
      resultModel.setLimit(model.getLimit());

      AccountDetailsModel accountDetails = getWizardData(dataObjects, AccountDetailsModel.class);
      resultModel.setUser(accountDetails.getAccountName());

      SpSettingsModel spSettings = getWizardData(dataObjects, SpSettingsModel.class);
      resultModel.setGroup(spSettings.getBackupGroupName());
        
      return resultModel;
    }
  }

  private AccountConnectionSettingsModel getAccountTypeModel() {
    return getWizardData(AccountConnectionSettingsModel.class);
  }

  /**
   * Collects the data models of the created pages, adding defaults for missing ones
   */
  private Map<Class<?>, Object> getData() {
    // Pages not yet created are skipped, and so are pages with null data, which also keeps toMap
    // from failing on a null value. Each entry is keyed by the type that getDataType reports; two
    // pages reporting the same type would make toMap throw IllegalStateException.
    Map<Class<?>, Object> result = pageCaches.stream().map(WizardPageSupplier::getPageIfExists).
            filter(Optional::isPresent).map(Optional::get).
            filter(page -> page.getData() != null) // ignore null data
            .collect(Collectors.toMap(page -> page.getDataType(page.getData()), WizardPage::getData));
    
    
    // If a model has not been retrieved, replace with default model.
    if(!result.containsKey(SpSettingsModel.class)) {
      // get default settings record object
      SpSettingsModel m = new SpSettingsModel(defaults);
      // If given settings, use them as default values
      m.setAccountServerName(m.defaultAccountServerName());
      // an empty create key indicates an account reconnect
      m.setBackupGroupCreateKey(m.defaultBackupGroupCreateKey());
      // group name is pre-populated
      m.setBackupGroupName(m.defaultBackupGroupName());
      // Filled from the defaults, so a skipped storage platform page still supplies server, group
      // name and create key to the later pages.
      result.put(SpSettingsModel.class, m);
    }
    
    // Always present after the block above; captured for the default account type model below.
    SpSettingsModel spSettings = Preconditions.checkNotNull(getWizardData(result, SpSettingsModel.class));
    if(!result.containsKey(AccountConnectionSettingsModel.class)) {
      result.put(AccountConnectionSettingsModel.class, new AccountConnectionSettingsModel() {
        @Override
        public boolean isReconnect() {
          // Reads the create key on each call, so a null or zero-length key means reconnect at
          // that moment.
          char[] key = spSettings.getBackupGroupCreateKey();
          return key == null || key.length == 0;
        }

        @Override
        public boolean isRestoreWorkspace() {
          // The default never chooses workspace restore, so finished posts no restore event when
          // the account type page was skipped.
          return false;
        }
      });
    }
    
    // Defaulted even when the additional info page is not shown, so additionalInfo() on the wizard
    // models never returns null.
    if(!result.containsKey(AdditionalInfoModel.class)) {
      result.put(AdditionalInfoModel.class, new AdditionalInfoModel(defaults));
    }

    return result;
  }

  @Override
  public Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path) {
    // The wizard's default cancel action is handed on and runs only after the user confirms.
    return new CancelAccountWizardAction(strRes, parent, defaultAction, accountSetting);
  }

  @Override
  public void canceled(List<WizardPage> path) {
    //no action needed
  }

  @Override
  public void finished(List<WizardPage> path) {
    // Posts a WorkspaceRestoredEvent only when the account type model chose workspace restore;
    // create and reconnect post nothing.
    AccountConnectionSettingsModel accountTypeModel = getAccountTypeModel();
    if(accountTypeModel.isRestoreWorkspace()) {
      eventBus.post(new WorkspaceRestoredEvent());
    }
  }
}
