/*
 * Builds an options page with two user-editable exclusion sections (file patterns with an optional
 * older-than date, and folder names) plus a read-only section showing exclusions imposed by a
 * profile. load() copies the ExclusionsUiModel's user values into the checkboxes, text areas and
 * date picker and fills the profiled labels, while enableControls() decides which profiled labels
 * and the profiled section are visible. saveContentsToUiModel() splits each text area into one
 * entry per line and writes them, with the checkbox states, back to the model. validateUiModel()
 * checks the model's lists, the date picker and the model's own validate() result, throwing a
 * ValidationException and focusing the offending control on the first failure.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.file.FileExclusion;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.components.CustomJXDatePicker;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.ExclusionsUiModel;
import com.jalvelio.ui.validation.ValidationException;
import com.jalvelio.validation.response.InvalidParameter;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * For managing exclusions. Internally uses a ExclusionsUiModel to get and set available exclusions
 */
public class ExclusionsPage extends AbstractOptionsPage {

  /**
   * Source and destination of every value shown: read in load() and enableControls(), written in
   * saveContentsToUiModel(), checked in validateUiModel().
   */
  private final ExclusionsUiModel exclusionsModel;

  // exclude files page
  private JCheckBox excludeFilesCheckBox;
  private JTextArea excludeFilesTextArea;
  private JCheckBox excludeFilesOlderThanCheckBox;
  private CustomJXDatePicker excludeFilesOlderThanDatePicker;

  // exclude folders page
  private JCheckBox excludeFoldersCheckBox;
  private JTextArea excludeFoldersTextArea;

  // profiled page
  private SectionPanel profilingPanel;

  /**
   * Used only to render the profiled date label: two-digit day and month and a four-digit year,
   * separated by slashes.
   */
  private static final String DATE_MASK = "dd/MM/yyyy";

  /**
   * These three labels sit in profilingPanel, and enableControls() toggles each one's visibility
   * on its own, so a profile with only a date, or only filters, shows just its own rows.
   */
  private JLabel excludeFilterLabel;
  private JLabel excludeFilterValue;
  private JLabel excludeDateLabelValue;

  private final StringResource strRes;

  /**
   * Returns a factory bound to the given services and model; every createPanel() call builds a new
   * ExclusionsPage, which is the only way to get one because the constructor is private.
   */
  public static synchronized OptionPanelFactory getFactory(
      final AsyncRequestService asyncRequestService,
      final StringResource strRes,
      final ExclusionsUiModel model) {
    return new AbstractOptionPageFactory(
        OptionPageId.GLOBAL_EXCLUSIONS_PAGE, strRes.getString("ui.global.exclusions.page.title")) {
      @Override
      public ExclusionsPage createPanel() {
        return new ExclusionsPage(strRes, asyncRequestService, model);
      }
    };
  }

  private ExclusionsPage(
      final StringResource strRes,
      final AsyncRequestService asyncRequestService,
      final ExclusionsUiModel exclusionsModel) {
    super(asyncRequestService);
    this.exclusionsModel = exclusionsModel;
    this.strRes = strRes;

    // A single filled column, so each section added with "wrap" takes its own full-width row.
    setLayout(new MigLayout("fillx, ins 0", "[fill]"));

    // The three builders must run before the listeners below are attached, because they assign the
    // checkbox, text area and date picker fields that the listeners dereference.
    createExcludeFilesPanel(this);
    createExcludeFoldersPanel(this);
    createProfiledExcludeFilesPanel(this);

    // add listeners for the components
    excludeFilesCheckBox.addChangeListener(e -> excludeFilesTextArea.setEnabled(excludeFilesCheckBox.isSelected()));
    // Change listeners fire on any button model change, including the programmatic setSelected()
    // calls in loadUserExclusionPart(), so the enabled state follows both user clicks and loaded
    // values.
    excludeFilesOlderThanCheckBox.addChangeListener(
        e -> excludeFilesOlderThanDatePicker.getComponent().setEnabled(excludeFilesOlderThanCheckBox.isSelected()));
    excludeFoldersCheckBox.addChangeListener(e -> excludeFoldersTextArea.setEnabled(excludeFoldersCheckBox.isSelected()));
  }

  /**
   * Creates the files exclude panel
   */
  private void createExcludeFilesPanel(final JPanel rootPanel) {
    // Three rows: the checkbox, then the text area beside the examples column (top aligned), then
    // the older-than row; the second column is held at its preferred width.
    SectionPanel excludeFilesPanel =
        new SectionPanel(strRes, "ui.gfp.exclude.files", new MigLayout("fillx, ins 0", "[fill][pref!]", "[][top][]"));
    rootPanel.add(excludeFilesPanel, "wrap");

    excludeFilesCheckBox = new JCheckBox(strRes.getString("ui.gfp.exclude.these.files"));
    excludeFilesCheckBox.setVerticalTextPosition(SwingConstants.TOP);
    excludeFilesPanel.add(excludeFilesCheckBox, "wrap, span");

    excludeFilesTextArea = new JTextArea(7, 20);
    excludeFilesPanel.add(
        new JScrollPane(excludeFilesTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
          @Override
          public Dimension getPreferredSize() {
            // Pinning preferred width to minimum width keeps a long line in the text area from
            // widening the whole page; "growx" then stretches the pane over the space available.
            return new Dimension(super.getMinimumSize().width, super.getPreferredSize().height);
          }
        }, "gapleft 21, growx");

    JPanel excludeFileDescriptionPanel = new JPanel(new MigLayout("ins 5"));
    // Fixed width of 100 for the column of sample patterns, each drawn with createStaticLabel().
    excludeFilesPanel.add(excludeFileDescriptionPanel, "w 100!, wrap");
    excludeFileDescriptionPanel.add(new JLabel(strRes.getString("ui.gfp.examples")), "wrap");
    excludeFileDescriptionPanel.add(createStaticLabel("file?.doc"), "gapleft 15, wrap");
    excludeFileDescriptionPanel.add(createStaticLabel("video*.*"), "gapleft 15, wrap");
    excludeFileDescriptionPanel.add(createStaticLabel("*.mp3"), "gapleft 15, wrap");
    excludeFileDescriptionPanel.add(createStaticLabel("specific.avi"), "gapleft 15, wrap");

    JPanel filesOlderThanPanel = new JPanel(new MigLayout("ins 0"));
    excludeFilesPanel.add(filesOlderThanPanel, "gaptop 10, wrap, span, growx");
    excludeFilesOlderThanCheckBox = new JCheckBox(strRes.getString("ui.gfp.files.older.than"));
    excludeFilesOlderThanCheckBox.setVerticalTextPosition(SwingConstants.TOP);
    filesOlderThanPanel.add(excludeFilesOlderThanCheckBox, "");

    excludeFilesOlderThanDatePicker = new CustomJXDatePicker();
    filesOlderThanPanel.add(excludeFilesOlderThanDatePicker.getComponent(), "");
  }

  private JLabel createStaticLabel(final String text) {
    String colourCode = strRes.getString("ui.options.value.foreground");
    // A missing or empty resource falls back to black; otherwise the value goes through
    // Color.decode, which accepts forms such as "#RRGGBB" and throws NumberFormatException on
    // anything else.
    Color fgColour = Strings.isNullOrEmpty(colourCode) ? Color.BLACK : Color.decode(colourCode);
    JLabel label = new JLabel(text);
    label.setForeground(fgColour);
    return label;
  }

  /**
   * Creates the folders exclude panel
   */
  private void createExcludeFoldersPanel(final JPanel rootPanel) {
    SectionPanel excludeFoldersPanel =
        new SectionPanel(strRes, "ui.gfp.exclude.folders", new MigLayout("fillx, ins 0", "[fill][pref!]", "[][top]"));
    rootPanel.add(excludeFoldersPanel, "wrap");

    excludeFoldersCheckBox = new JCheckBox(strRes.getString("ui.gfp.exclude.these.folders"));
    excludeFoldersCheckBox.setVerticalTextPosition(SwingConstants.TOP);
    excludeFoldersPanel.add(excludeFoldersCheckBox, "wrap, span");

    excludeFoldersTextArea = new JTextArea(7, 20);
    excludeFoldersPanel.add(
        new JScrollPane(excludeFoldersTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
          @Override
          public Dimension getPreferredSize() {
            return new Dimension(super.getMinimumSize().width, super.getPreferredSize().height);
          }
        }, "gapleft 21, growx");

    JPanel excludeFolderDescriptionPanel = new JPanel(new MigLayout("ins 5"));
    excludeFoldersPanel.add(excludeFolderDescriptionPanel, "w 100!, wrap");

    excludeFolderDescriptionPanel.add(new JLabel(strRes.getString("ui.gfp.examples")), "wrap");
    excludeFolderDescriptionPanel.add(createStaticLabel("My Music"), "gapleft 15, wrap");
    excludeFolderDescriptionPanel.add(createStaticLabel("Data"), "gapleft 15, wrap");
    excludeFolderDescriptionPanel.add(createStaticLabel("Photos"), "gapleft 15, wrap");
  }

  /**
   * Creates the profiled exclude panel
   */
  private void createProfiledExcludeFilesPanel(final JPanel rootPanel) {
    // Hidden until enableControls() finds a profiled filter list or date.
    SectionPanel panel = new SectionPanel(strRes, "ui.gfp.profiled.exclusions", new MigLayout("ins 5"));
    panel.setVisible(false); // by default, the panel is not visible
    rootPanel.add(panel, "hidemode 3, wrap"); // hide mode = 3 = dont take up space

    profilingPanel = panel;

    // One tooltip shared by all three profiled labels.
    String tooltip = strRes.getString("ui.gfp.profile.tooltip");

    // add labels
    excludeFilterLabel = new JLabel(strRes.getString("ui.gfp.files.or.folders"));
    excludeFilterLabel.setVisible(false); // by default, not visible
    excludeFilterLabel.setToolTipText(tooltip);
    panel.getContentPanel().add(excludeFilterLabel, "hidemode 3, gapleft 15, wrap");

    excludeFilterValue = new JLabel();
    excludeFilterValue.setVisible(false);
    excludeFilterValue.setToolTipText(tooltip);
    panel.getContentPanel().add(excludeFilterValue, "hidemode 3, gapleft 30, wrap");

    excludeDateLabelValue = new JLabel();
    excludeDateLabelValue.setVisible(false);
    excludeDateLabelValue.setToolTipText(tooltip);
    panel.getContentPanel().add(excludeDateLabelValue, "hidemode 3, gapleft 15, gaptop 10, wrap"); // leave some
    // space for contents above
  }

  @Override
  public void enableControls() {
    // The section shows when either part is profiled; for example, filters off and date on shows
    // the panel with only excludeDateLabelValue visible.
    ExclusionsUiModel.ProfiledExclusions profiledExclusions = this.exclusionsModel.profiledExclusions();
    boolean filtersPresent = profiledExclusions.isExclusionsEnabled();
    boolean datePresent = profiledExclusions.isFileExclusionsBeforeDateProfiled();
    profilingPanel.setVisible(filtersPresent || datePresent);
    excludeFilterLabel.setVisible(filtersPresent);
    excludeFilterValue.setVisible(filtersPresent);
    excludeDateLabelValue.setVisible(datePresent);
  }

  @Override
  public void load() {
    // Disable the panels based on the checkboxes state
    excludeFilesTextArea.setEnabled(excludeFilesCheckBox.isSelected());
    excludeFilesOlderThanDatePicker.getComponent().setEnabled(excludeFilesOlderThanCheckBox.isSelected());
    excludeFoldersTextArea.setEnabled(excludeFoldersCheckBox.isSelected());

    // get the lists of exclusions from the model
    loadUserExclusionPart();
    // Only sets the profiled labels' text; their visibility is left to enableControls().
    loadProfiledExclusionPart();
  }

  private void loadProfiledExclusionPart() {
    // We should only show the profiled settings when they exist in the profiled settings.
    ExclusionsUiModel.ProfiledExclusions profileExclusionsModel = exclusionsModel.profiledExclusions();
    if (profileExclusionsModel.isExclusionsEnabled()) {
      // Entries are joined with "<br>" inside an HTML label so each shows on its own line:
      // ["*.tmp", "Cache"] becomes "<html>*.tmp<br>Cache</html>".
      excludeFilterValue.setText(
          "<html>" + Joiner.on("<br>").join(profileExclusionsModel.getExclusions()) + "</html>");
    }
    else {
      excludeFilterValue.setText("");
    }

    if (profileExclusionsModel.isFileExclusionsBeforeDateProfiled()) {
      Optional<Date> profileDate = profileExclusionsModel.getProfiledExcludeFilesBeforeDate();
      // If the date is profiled but the Optional is empty, the label keeps whatever text it had
      // before.
      if (profileDate.isPresent()) {
        // Formatted with DATE_MASK in the default time zone and locale, then shown in bold after
        // the localized prefix.
        String profiledDateString = new SimpleDateFormat(DATE_MASK).format(profileDate.get());
        excludeDateLabelValue.setText(
            "<html>" + strRes.getString("ui.gfp.files.older") + " <b>" + profiledDateString + "</b></html>");
      }
    }
    else {
      excludeDateLabelValue.setText("");
    }
  }

  private void loadUserExclusionPart() {
    ExclusionsUiModel.UserExclusions userExclusionsModel = exclusionsModel.userExclusions();
    // Each setSelected() here triggers the constructor's change listeners, so the enabled state
    // set at the start of load() is brought in line with the loaded selection.
    excludeFilesCheckBox.setSelected(userExclusionsModel.isFileExclusionsEnabled());
    // One exclusion per line, the inverse of the split in saveContentsToUiModel(); an empty list
    // gives an empty text area.
    excludeFilesTextArea.setText(Joiner.on('\n').join(userExclusionsModel.getFileExclusions()));
    excludeFoldersCheckBox.setSelected(userExclusionsModel.isFolderExclusionsEnabled());
    excludeFoldersTextArea.setText(Joiner.on('\n').join(userExclusionsModel.getFolderExclusions()));
    excludeFilesOlderThanCheckBox.setSelected(userExclusionsModel.isFileExclusionsBeforeDateEnabled());
    // With no stored date the picker keeps its current value rather than being cleared.
    userExclusionsModel.getExcludeFilesBeforeDate().ifPresent(date -> excludeFilesOlderThanDatePicker.setDate(date));
  }

  /**
   * False only for an enabled section with an empty list: (true, []) gives false, while (false,
   * []) and (true, ["*.mp3"]) give true.
   */
  private static boolean exclusionsExistWhenEnabled(final boolean enabled, final List<String> list) {
    return !enabled || !list.isEmpty();
  }

  @Override
  protected void saveContentsToUiModel() {
    ExclusionsUiModel.UserExclusions userExclusionsModel = this.exclusionsModel.userExclusions();

    // Get the file exclusions from the text area, one per line
    List<String> excludeFiles = Splitter.on('\n')
        .trimResults()
        .omitEmptyStrings()
        .splitToList(excludeFilesTextArea.getText());

    // The split trims each line and drops blank ones, so "  *.mp3 \n\n video*.* " is stored as
    // ["*.mp3", "video*.*"], and a trailing '\r' is trimmed as whitespace; the list is stored even
    // when the checkbox is off.
    userExclusionsModel.setFileExclusions(excludeFiles);
    userExclusionsModel.setFileExclusionsEnabled(excludeFilesCheckBox.isSelected());

    // Get the folder exclusions from the text area, one per line
    List<String> excludeFolders = Splitter.on('\n')
        .trimResults()
        .omitEmptyStrings()
        .splitToList(excludeFoldersTextArea.getText());

    userExclusionsModel.setFolderExclusions(excludeFolders);
    userExclusionsModel.setFolderExclusionsEnabled(excludeFoldersCheckBox.isSelected());

    // Get the exclude before date
    if (excludeFilesOlderThanCheckBox.isSelected()) {
      // The date is written only when the box is ticked and the picker yields a value; otherwise
      // the model keeps its previous date, while the enabled flag below is still updated.
      Optional<Date> date = excludeFilesOlderThanDatePicker.commitAndGetOptionalValue();
      date.ifPresent(userExclusionsModel::setExcludeFilesBeforeDate);
    }
    userExclusionsModel.setFileExclusionsBeforeDateEnabled(excludeFilesOlderThanCheckBox.isSelected());
  }

  @Override
  protected void validateUiModel() throws Exception {
    // Lists are read from the model, not the text areas, so the checks apply to what was last
    // stored; checks run in a fixed order and the first failure wins.
    ExclusionsUiModel.UserExclusions userExclusionsModel = exclusionsModel.userExclusions();
    List<String> fileExclusions = userExclusionsModel.getFileExclusions();

    if (!exclusionsExistWhenEnabled(userExclusionsModel.isFileExclusionsEnabled(), fileExclusions)) {
      // There are no files listed to exclude from backup.
      excludeFilesCheckBox.requestFocus();
      throw new ValidationException(
          strRes.getString("ui.gfp.invalid.exclusions.file.title"), strRes.getString("ui.gfp.invalid.exclusions.content"));
    }

    // Each entry is matched exactly with contains() against
    // FileExclusion.getInvalidFileExclusions(); only the first match is reported, formatted into
    // the "ui.gfp.invalid.filter.0" message.
    Optional<String> invalidExclusion = fileExclusions.stream()
        .filter(exclusion -> FileExclusion.getInvalidFileExclusions().contains(exclusion))
        .findFirst();

    if (invalidExclusion.isPresent()) {
      excludeFilesTextArea.requestFocus();
      throw new ValidationException(
          strRes.getString("ui.gfp.invalid.file.types.specification"),
          strRes.format("ui.gfp.invalid.filter.0", new Object[] {invalidExclusion.get()}));
    }

    // This check reads the picker, not the model: a ticked box whose picker yields no value fails
    // here.
    if (excludeFilesOlderThanCheckBox.isSelected()) {
      Optional<Date> date = excludeFilesOlderThanDatePicker.commitAndGetOptionalValue();
      if (!date.isPresent()) {
        excludeFilesOlderThanDatePicker.getComponent().requestFocus();
        throw new ValidationException(
            strRes.getString("ui.gfp.invalid.date.format.title"), strRes.getString("ui.gfp.invalid.date.format"));

      }
    }

    List<String> folderExclusions = userExclusionsModel.getFolderExclusions();

    if (!exclusionsExistWhenEnabled(userExclusionsModel.isFolderExclusionsEnabled(), folderExclusions)) {
      // There are no folders listed to exclude from backup.
      excludeFoldersCheckBox.requestFocus();
      throw new ValidationException(
          strRes.getString("ui.gfp.invalid.exclusions.folder.title"), strRes.getString("ui.gfp.invalid.exclude.folders"));
    }

    // The holder lets the lambda hand a ValidationException back out, since a lambda cannot assign
    // an outer local variable.
    AtomicReference<ValidationException> exception = new AtomicReference<>();
    exclusionsModel.validate().ifPresent(result -> {
      List<InvalidParameter> invalidParams = result.getInvalidParams();
      if (!invalidParams.isEmpty()) {
        // Only the first invalid parameter is reported; focus moves to the text area named by
        // "fileExclusions" or "folderExclusions", and any other name leaves focus where it is.
        InvalidParameter param = invalidParams.get(0);
        if ("fileExclusions".equals(param.getName())) {
          excludeFilesTextArea.requestFocus();
        }
        else if ("folderExclusions".equals(param.getName())) {
          excludeFoldersTextArea.requestFocus();
        }
        exception.set(
            new ValidationException(strRes.getString("ui.gfp.validation.message.title"), param.getReason()));
      }
    });

    // An empty Optional or an empty parameter list leaves the reference null, and validation
    // passes.
    if (exception.get() != null) {
      throw exception.get();
    }
  }
}
