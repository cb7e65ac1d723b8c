/*
 * Shows the application's current registration state and lets the user enter, remove or refresh a
 * registration, buy a license or open a profile page. All displayed data comes from the
 * RegistrationManager, and its RegistrationModule decides whether activation applies and which
 * URLs to use. setLabelText recomputes the texts and button states from the manager;
 * resetLabelText also repacks, and the actions call it after they change the registration. When
 * activation is required, removal passes a DeactivationDialogInteraction that locks the buttons
 * and turns Close into Cancel until the manager reports the outcome. The shared mInDeactivation
 * flag tells the Close button which role it has.
 */
package com.lorrerel.app.license;

import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RCursor;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

@SuppressWarnings("serial")
class RegistrationDialog extends JDialog {
  /**
   * Callbacks handed to RegistrationManager.removeRegistration. The implementation here expects
   * prepare to come first, followed by either failed or succeeded to undo its changes.
   */
  public interface DialogInteraction {
    void prepare();

    void failed();

    void succeeded();
  }

  private class DeactivationDialogInteraction implements DialogInteraction {

    DeactivationDialogInteraction() {
    }

    @Override
    public void prepare() {
      // The Close listener reads this flag and calls killRemoveRegistration instead of closing
      // while a deactivation is running.
      mInDeactivation = true;
      mEnterRegistrationButton.setEnabled(false);
      mRemoveRegistrationButton.setEnabled(false);
      // The purchase button exists only when makeRegistrationButtons created it, so every use
      // checks for null.
      if (mLaunchPurchaseButton != null)
        mLaunchPurchaseButton.setEnabled(false);
      mCloseButton.setText(AppRes.r.getBundle().getString("app.cancel"));
      RCursor.setWait(RegistrationDialog.this);
    }

    @Override
    public void failed() {
      restoreUI();
    }

    @Override
    public void succeeded() {
      // On success the registration is gone, so the texts and button states are recomputed before
      // the controls are unlocked.
      resetLabelText();
      restoreUI();
    }

    /**
     * Undoes prepare: it clears the wait cursor, re-enables the buttons, restores the Close label
     * and clears the in-progress flag.
     */
    void restoreUI() {
      RCursor.cancelWait(RegistrationDialog.this);
      mEnterRegistrationButton.setEnabled(true);
      mRemoveRegistrationButton.setEnabled(true);
      if (mLaunchPurchaseButton != null)
        mLaunchPurchaseButton.setEnabled(true);
      mCloseButton.setText(AppRes.r.getBundle().getString("app.close"));
      mInDeactivation = false;
    }
  }

  public static final int OUTSIDE_BORDER = 16;
  public static final int GAP = 8;

  private final RegistrationManager mManager;
  private final RegistrationModule mRegModule;
  private final boolean mRequiresActivation;

  private JLabel mTitleLabel;
  private JLabel mMessageLabel;
  private JLabel mErrorLabel;

  private JTextArea mLicenseDisplay;
  private JButton mEnterRegistrationButton;
  private JButton mRemoveRegistrationButton;
  private JButton mLaunchPurchaseButton;
  private JButton mProfileButton;
  private JButton mRefreshButton;
  private JButton mCloseButton;

  private boolean mInDeactivation;

  public static final char newLine = '\n';
  public static final int PARAGRAPH_WIDTH = 500;
  public static final int TEXT_COLUMNS = 20;

  RegistrationDialog(Frame owner, boolean modal, RegistrationManager manager, Icon icon) {
    super(owner, modal);

    mManager = manager;
    // With no manager or no module, mRequiresActivation is false, and the non-activation wording
    // is used.
    mRegModule = mManager != null ? mManager.getRegistrationModule() : null;
    mRequiresActivation = (mRegModule != null && mRegModule.requiresActivation());

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);

    if (icon != null) {
      JLabel iconLabel = new JLabel(icon);
      iconLabel.setVerticalAlignment(SwingConstants.TOP);
      add(iconLabel, BorderLayout.LINE_START);
    }

    // The content must be built first, because mCloseButton is created inside
    // makeRegistrationButtons.
    add(createRegistrationDialogContents(), BorderLayout.CENTER);
    getRootPane().setDefaultButton(mCloseButton);

    AppRes.addCloseActionToDialog(this);

    pack();

    UiUtils.centerWindow(this);
  }

  private JComponent createRegistrationDialogContents() {
    Box box = new Box(BoxLayout.Y_AXIS);

    mTitleLabel = new JLabel();
    mTitleLabel.setFont(mTitleLabel.getFont().deriveFont(Font.BOLD));
    BorderUtils.addEmptyBorder(mTitleLabel, 0, 0, GAP, 0);
    UiUtils.packIntoBox(box, mTitleLabel);

    mMessageLabel = new JLabel();
    BorderUtils.addEmptyBorder(mMessageLabel, 0, 0, GAP, 0);
    UiUtils.packIntoBox(box, mMessageLabel);

    // The row count is fixed from mRequiresActivation before any text is set, so it only sets the
    // starting preferred height.
    mLicenseDisplay = new JTextArea(mRequiresActivation ? 3 : 2, 15);
    mLicenseDisplay.setEditable(false);
    BorderUtils.addBorder(mLicenseDisplay, UIManager.getBorder("TextField.border"));
    mLicenseDisplay.setEditable(false);
    mLicenseDisplay.setWrapStyleWord(true);
    UiUtils.packIntoBox(box, mLicenseDisplay);

    UiUtils.packIntoBox(box, makeRegistrationButtons());

    // Runs after makeRegistrationButtons because setLabelText also sets the enabled state of the
    // buttons created there.
    setLabelText();

    return box;
  }

  /**
   * The label and display texts vary in length, so the dialog is repacked to fit them.
   */
  private void resetLabelText() {
    setLabelText();
    pack();
  }

  /**
   * Builds the multi-line display from the manager's state. For a subscription, the lines are the
   * license description (skipped when it is "None"), "licensed to" and, if the license expires, a
   * trial or subscription end date. Otherwise the lines are the user and key lines, followed by an
   * expiry line only when getExpires is non-null.
   */
  private void setLabelText() {
    String title;
    String message;

    title = mManager.isRegistered() ? AppRes.r.get("app.this.software.is.registered")
        : AppRes.r.get("app.no.key");

    message = (mManager.isRegistered() ?
        AppRes.r.get("app.thanks.for.using.0", mManager.getAppName()) :
        AppRes.r.get("app.reg.instructions"));

    mTitleLabel.setText(title);
    // The message is wrapped to PARAGRAPH_WIDTH so a long message does not widen the dialog.
    mMessageLabel.setText(StringUtils.wrapWithHTML(message, PARAGRAPH_WIDTH));

    if (mManager.isRegistered()) {
      StringBuilder sb = new StringBuilder();
      if (mManager.isSubscription()) {
        String aboutLicense = mManager.getLicenseDescription();
        if (!aboutLicense.equals("None")) {
          sb.append(aboutLicense);
          sb.append(newLine);
        }
        sb.append(MessageFormat.format(AppRes.r.getBundle().getString("app.licensed.to.0"), mManager.getUserName()));
        if (mManager.doesExpire()) {
          // Dates use the medium style of the formatting locale, and the trial or subscription
          // wording is chosen by isTrial.
          String expiresDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault(Locale.Category.FORMAT))
              .format(mManager.getExpires().getTime());
          sb.append(newLine);
          sb.append(MessageFormat.format(AppRes.r.getBundle().getString(mManager.isTrial() ? "app.trial.license.ends.0" : "app.sub.license.ends.0"),
              expiresDate));
        }
      } else {
        String expiresDate = (mManager.getExpires() != null ?
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault(Locale.Category.FORMAT)).format(mManager.getExpires().getTime()) :
            null);
        // Activation-based keys are worded as "licensed to" and "license key"; the others as
        // "registered to" and "registration key".
        if (mRequiresActivation) {
          sb.append(MessageFormat.format(AppRes.r.getBundle().getString("app.licensed.to.0"), mManager.getUserName()));
          sb.append(newLine);
          sb.append(MessageFormat.format(AppRes.r.getBundle().getString("app.license.key.0"), mManager.getLicenseKey()));
        } else {
          sb.append(MessageFormat.format(AppRes.r.getBundle().getString("app.registered.to.0"), mManager.getUserName()));
          sb.append(newLine);
          sb.append(MessageFormat.format(AppRes.r.getBundle().getString("app.registration.key.0"), mManager.getLicenseKey()));
        }
        if (expiresDate != null) {
          sb.append(newLine);
          sb.append(MessageFormat.format(AppRes.r.getBundle().getString(mManager.isTrial() ? "app.trial.expires.0" : "app.key.expires.0"), expiresDate));
        }
      }
      mLicenseDisplay.setText(sb.toString());
      mLicenseDisplay.setEnabled(true);
    } else {
      mLicenseDisplay.setText(AppRes.r.getBundle().getString("app.none"));
      mLicenseDisplay.setEnabled(false);
    }
    mRemoveRegistrationButton.setEnabled(mManager.isRegistered());
    mProfileButton.setEnabled(mManager.isRegistered() && mManager.isSubscription());
    // mRefreshButton is null when the manager is explicitly read-only, because the button is then
    // never created.
    if (mRefreshButton != null)
      mRefreshButton.setEnabled(mManager.isRegistered() && mManager.isSubscription());

    if (mLaunchPurchaseButton != null) {
      mLaunchPurchaseButton.setText(mManager.getPurchaseLabel());
      // Purchase stays available when unregistered, or when registered but the module reports an
      // upgrade is possible.
      mLaunchPurchaseButton.setEnabled(!mManager.isRegistered() || mRegModule.couldUpgrade());
    }
  }

  private JComponent makeRegistrationButtons() {
    Box buttonBox = new Box(BoxLayout.X_AXIS);
    mRemoveRegistrationButton = new JButton(AppRes.r.get("app.remove.registration"));
    mRemoveRegistrationButton.setEnabled(mManager.isRegistered());
    ActionListener removeRegistrationListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // In these two license models, removal changes what the application lets the user do,
            // so removal is refused while any document has unsaved changes.
            if (mManager.getLicenseModel() == LicenseModel.fullFeaturedThenCrippled ||
                mManager.getLicenseModel() == LicenseModel.readOnlyUntilRegistered) {
              if (AbstractApplication.app().isAnyDocumentModified()) {
                JOptionPane.showMessageDialog(RegistrationDialog.this,
                    AppRes.r.get("app.remove.registration.warning.modified.docs"),
                    AppRes.r.get("app.remove.registration"),
                    JOptionPane.WARNING_MESSAGE);
                return;
              }
            }
            // A null link means no activation step, so the manager gets no UI callbacks.
            DialogInteraction dialogLink = (mRequiresActivation ? new DeactivationDialogInteraction() : null);
            boolean result = mManager.removeRegistration(
                RegistrationDialog.this, dialogLink);
            // Only a successful removal goes further. For the two models above, the application is
            // told after this handler returns and the dialog closes; otherwise the dialog updates
            // in place.
            if (result) {
              if (mManager.getLicenseModel() == LicenseModel.fullFeaturedThenCrippled ||
                  mManager.getLicenseModel() == LicenseModel.readOnlyUntilRegistered) {
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    AbstractApplication.app().switchedRegistrationState();
                  }
                });
                RegistrationDialog.this.setVisible(false);
                RegistrationDialog.this.dispose();
              } else
                resetLabelText();
            }
          }
        };
    mRemoveRegistrationButton.addActionListener(removeRegistrationListener);
    buttonBox.add(mRemoveRegistrationButton);

    mEnterRegistrationButton = new JButton(AppRes.r.get("app.enter.registration"));
    ActionListener enterRegistrationListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Changing an existing registration with unsaved documents shows a warning and closes the
        // dialog instead of starting registration.
        if (mManager.isRegistered()) {
          if (AbstractApplication.app().isAnyDocumentModified()) {
            JOptionPane.showMessageDialog(RegistrationDialog.this,
                AppRes.r.get("app.change.registration.warning.modified.docs"),
                AppRes.r.get("app.change.registration"),
                JOptionPane.WARNING_MESSAGE);
            RegistrationDialog.this.setVisible(false);
            RegistrationDialog.this.dispose();
            return;
          }
        }
        enterRegistration(RegistrationDialog.this);
      }
    };
    mEnterRegistrationButton.addActionListener(enterRegistrationListener);
    buttonBox.add(mEnterRegistrationButton);
    // The focus request is deferred because the button is not yet in a displayable window while
    // the dialog is being built.
    SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            mEnterRegistrationButton.requestFocusInWindow();
          }
        });

    // The manager builds the purchase button. It is left out only when the user is unregistered
    // and the manager is explicitly read-only.
    if (mManager.isRegistered() || !mManager.isExplicitReadOnly()) {
      mLaunchPurchaseButton = mManager.makePurchaseButton(this);
      buttonBox.add(mLaunchPurchaseButton);
    } else {
      mLaunchPurchaseButton = null;
    }

    mProfileButton = new JButton(AppRes.r.get("app.edit.profile"));
    ActionListener profileListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            Platform.getPlatform().launchURL(mRegModule.profileURL());
          }
        };
    mProfileButton.addActionListener(profileListener);
    mProfileButton.setEnabled(mManager.isRegistered() && mManager.isSubscription());
    buttonBox.add(mProfileButton);

    // Refresh is offered only when the manager is not explicitly read-only, which leaves
    // mRefreshButton null otherwise.
    if (!mManager.isExplicitReadOnly()) {
      mRefreshButton = new JButton(AppRes.r.get("app.refresh.license"));
      ActionListener refreshListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              if (mManager.getLicenseModel() == LicenseModel.fullFeaturedThenCrippled ||
                  mManager.getLicenseModel() == LicenseModel.readOnlyUntilRegistered) {
                if (AbstractApplication.app().isAnyDocumentModified()) {
                  JOptionPane.showMessageDialog(RegistrationDialog.this,
                      AppRes.r.get("app.refresh.license.warning.modified.docs"),
                      AppRes.r.get("app.refresh.license"),
                      JOptionPane.WARNING_MESSAGE);
                  RegistrationDialog.this.setVisible(false);
                  RegistrationDialog.this.dispose();
                  return;
                }
              }
              // Without a subscription public key, the click does nothing and the dialog stays
              // open.
              byte[] key = mRegModule.subscriptionPublicKey();
              if (key != null) {
                // The perks are captured before the refresh so they can be compared with the
                // refreshed set.
                String oldPerks = mManager.getPerkString();
                if (mManager.refreshSession()) {
                  JOptionPane.showMessageDialog(RegistrationDialog.this,
                      AppRes.r.get("app.refresh.license.successful"),
                      AppRes.r.get("app.refresh.license"),
                      JOptionPane.WARNING_MESSAGE);
                  String currentPerks = mManager.getPerkString();
                  // The application is told about the change only when the feature set differs
                  // from the one before the refresh.
                  if (!AbstractApplication.app().sameFeatureSets(oldPerks, currentPerks))
                    SwingUtilities.invokeLater(() -> AbstractApplication.app().switchedRegistrationState());
                  RegistrationDialog.this.setVisible(false);
                  RegistrationDialog.this.dispose();
                } else {
                  JOptionPane.showMessageDialog(RegistrationDialog.this,
                      AppRes.r.get("app.refresh.license.warning.try.again.later"),
                      AppRes.r.get("app.refresh.license"),
                      JOptionPane.WARNING_MESSAGE);
                }
              }
            }
          };
      mRefreshButton.addActionListener(refreshListener);
      mRefreshButton.setEnabled(mManager.isRegistered() && mManager.isSubscription());
      buttonBox.add(mRefreshButton);
    }

    // The label reads "continue read only" when the manager reports the application as crippled.
    mCloseButton = new JButton(AppRes.r.get(mManager.isCrippled() ? "app.continue.read.only" : "app.close"));
    ActionListener closeListener = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // While deactivating, this button acts as "Cancel"
            if (mLaunchPurchaseButton != null && mInDeactivation) {
              mManager.killRemoveRegistration();
            } else {
              RegistrationDialog.this.setVisible(false);
              RegistrationDialog.this.dispose();
            }
          }
        };
    mCloseButton.addActionListener(closeListener);
    buttonBox.add(mCloseButton);

    BorderUtils.addEmptyBorder(buttonBox, GAP, 0, 0, 0);

    return buttonBox;
  }

  /**
   * The manager may dispose this dialog during its work, so the texts are refreshed only if the
   * dialog is still displayable.
   */
  private void enterRegistration(JDialog enclosingDialog) {
    mManager.showRegisterOrSubscribe(enclosingDialog, false);
    if (isDisplayable())
      resetLabelText();
  }

  /**
   * Document that caps text length and can uppercase input. An insertion that would exceed the
   * limit is dropped whole, not cut: with limit 16 and 14 characters present, pasting "ABC" gives
   * 17, so nothing is inserted. A null string is ignored.
   */
  public static class JTextFieldLimit extends PlainDocument {
    private int limit;
    private boolean toUppercase = false;

    public JTextFieldLimit(int limit) {
      super();
      this.limit = limit;
    }

    public JTextFieldLimit(int limit, boolean upper) {
      super();
      this.limit = limit;
      toUppercase = upper;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
      if (str == null)
        return;

      if ((getLength() + str.length()) <= limit) {
        // Uppercasing happens after the length check, just before the text is stored.
        if (toUppercase)
          str = str.toUpperCase();
        super.insertString(offset, str, attr);
      }
    }
  }

  /**
   * Kind codes used in optionalFieldKind.
   */
  private static final int TEXT_FIELD = 0;
  private static final int CHECKBOX_FIELD = 1;
  private static final int COMBOBOX_FIELD = 2;

  /**
   * Indexes shared by the four parallel arrays below; TOTAL_FIELDS is their common length of 10.
   */
  private static final int COMPANY_FIELD = 0;
  private static final int ADDRESS_1_FIELD = 1;
  private static final int ADDRESS_2_FIELD = 2;
  private static final int CITY_FIELD = 3;
  private static final int STATEPROV_FIELD = 4;
  private static final int POSTALCODE_FIELD = 5;
  private static final int COUNTRY_FIELD = 6;
  private static final int PHONE_FIELD = 7;
  private static final int EMAIL_FIELD = 8;
  private static final int NEWSLETTER_FIELD = 9;

  private static final int TOTAL_FIELDS = 10;

  /**
   * Resource keys for the visible labels of the optional fields.
   */
  private static final String[] optionalFieldLabel = {
      "app.company",
      "app.street.address1",
      "app.street.address2",
      "app.city",
      "app.state.province",
      "app.zip.postal.code",
      "app.country",
      "app.phone",
      "app.email.address",
      "app.newsletter"
  };

  /**
   * Short keys stored for each optional field, in the same order as the labels.
   */
  private static final String[] optionalFieldKey = {
      "company",
      "adr1",
      "adr2",
      "city",
      "state",
      "zip",
      "country",
      "phone",
      "email",
      "news"
  };

  /**
   * State/province and country are combo boxes, and the newsletter is a checkbox; the rest are
   * text fields.
   */
  private static final int[] optionalFieldKind = {
      TEXT_FIELD,
      TEXT_FIELD,
      TEXT_FIELD,
      TEXT_FIELD,
      COMBOBOX_FIELD,
      TEXT_FIELD,
      COMBOBOX_FIELD,
      TEXT_FIELD,
      TEXT_FIELD,
      CHECKBOX_FIELD
  };

  /**
   * Maximum lengths per field; country and newsletter have 0, and the postal code is capped at 16.
   */
  private static final int[] optionalFieldLength = {
      255,
      255,
      255,
      255,
      255,
      16,
      0,
      255,
      255,
      0
  };
}
