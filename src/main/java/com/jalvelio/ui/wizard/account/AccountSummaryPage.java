/*
 * Builds a read-only wizard page that lists an AccountSummaryModel as titled sections of
 * caption/value rows and returns that same model as the page's data. The Creator takes the model
 * from its supplier when it builds the page. The layout is built once in the constructor, so later
 * changes to the model are not redrawn. Entering the page enables the next, back and cancel
 * buttons, and leaving it puts the controller's own next action back on the next button.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class AccountSummaryPage extends WizardPage {
    private final UiStyles.WizardStyle style;
    private final AccountSummaryModel model;

    AccountSummaryPage(StringResource strRes, UiStyles.WizardStyle style, AccountSummaryModel model) {
        super(strRes.getString("ui.wizard.backup.account.summary"));
        this.style = style;
        this.model = model;

        initPanel();
    }

    @Override
    public AccountSummaryModel getData() {
        return model;
    }

    private void initPanel() {
        // Two columns with a gap of 10: captions on the left, values on the right.
        setLayout(new MigLayout("insets 0, filly", "[]10[]"));

        int index = 0;

        for (AccountSummaryModel.Section section : model.getSections()) {

            JLabel lblTitle = new JLabel(section.getTitle());
            lblTitle.setFont(style.getHeadingFont());
            // Only the first heading gets a top gap of 20, because index equals 0 just once; every
            // later heading gets 10.
            add(lblTitle, "spanx, gaptop " + (index++ == 0 ? "20" : "10") + ", gapbottom 10, wrap");

            for (Pair<String, String> line : section.getLines()) {
                add(new JLabel(line.getLeft()), "gapleft 10");
                add(new JLabel(line.getRight()), "wrap");
            }

        }
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        getController().getNextBtn().setEnabled(true);
        getController().getBackBtn().setEnabled(true);
        getController().getCancelBtn().setEnabled(true);
    }

    @Override
    public void onExit(List<WizardPage> path) {
        // This runs on every exit, so the next button leaves this page with the controller's next
        // action whatever it held while here.
        getController().getNextBtn().setAction(getController().getNextAction());
    }

    static class Creator implements WizardPageCreator {
        private final StringResource strRes;
        private final UiStyles.WizardStyle style;
        private final Supplier<AccountSummaryModel> accountSummaryModelSupplier;

        public Creator(StringResource strRes, UiStyles.WizardStyle style, Supplier<AccountSummaryModel> accountSummaryModelSupplier) {
            this.strRes = strRes;
            this.style = style;
            this.accountSummaryModelSupplier = accountSummaryModelSupplier;
        }

        @Override
        public WizardPage createWizardPage() {
            // The supplier is called once for each page built.
            return new AccountSummaryPage(strRes, style, accountSummaryModelSupplier.get());
        }
    }
}
