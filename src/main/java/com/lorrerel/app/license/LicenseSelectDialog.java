/*
 * A Swing dialog through which the user logs in to a subscription, enters an owner name and
 * registration key, buys, continues or exits. It holds two panels, a choice panel and a shared
 * entry form, and its buttons swap which one is visible. mOperationMode records which form the
 * entry fields currently serve, and the Activate button reads it to pick between login and key
 * registration. The static sInstance lets closeDialog and goBack reach the dialog from outside.
 * After a successful activation outside startup, it disposes the owner on a later event-queue turn
 * and then calls switchedRegistrationState on the application.
 */
package com.lorrerel.app.license;

import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.ClickableLabel;
import com.lorrerel.ui.FormPanel;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RCursor;
import com.lorrerel.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class LicenseSelectDialog extends JDialog
{
  public static final int OUTSIDE_BORDER = 16;
  public static final int GAP = 8;
  public static final int TEXT_COLUMNS = 20;

  /**
   * Text colours for the clickable "have a license" label: the inactive colour and a lighter
   * variant of it (lightened by 0.5) for the active state.
   */
  private static ColorRGB INACTIVE_COLOR = new ColorRGB(0.24705882352941178,0.4588235294117647,0.8);
  private static ColorRGB ACTIVE_COLOR = INACTIVE_COLOR.lighten(0.5);
  /**
   * The most recently constructed dialog, set in the constructor. It is cleared by shutter, by
   * Continue and by each successful activation, and is read by closeDialog and goBack.
   */
  private static LicenseSelectDialog sInstance;
  private AppRes mRes;
  /**
   * Decides what mActivateBtn does. LOGIN branches on the platform login method, and any other
   * mode runs setRegistration with the two entry fields.
   */
  private OperationMode mOperationMode;
  private JPanel mChooseActionPanel;
  private JPanel mPerformRegisterPanel;
  private JLabel mTitleLabel;
  private JButton mLoginActionBtn;
  private JLabel mRegisterActionLabel;
  private boolean mRegisterActionActive;
  private JButton mContinueBtn;
  private JButton mPurchaseBtn;
  private JButton mCloseBtn;
  private Box mAlertBox;
  private JLabel mAlertLabel;
  private JButton mBackBtn;
  private JButton mActivateBtn;
  private JLabel mMessageLabel;
  private FormPanel mFormFields;
  private JLabel mFirstEntryLabel;
  private JTextField mFirstEntryText;
  private JLabel mSecondEntryLabel;
  private JPasswordField mSecondEntryText;
  private JLabel mErrorLabel;
  private RegistrationManager mManager;
  /**
   * When true, Close exits the JVM and a Continue button is added. A successful activation then
   * does not dispose the owner or call switchedRegistrationState.
   */
  private boolean mInStartup;
  /**
   * True while the access-code login has removed the second form row (index 1). It stops that row
   * from being removed twice, and lets the register action put it back exactly once.
   */
  private boolean mSecondFormRemoved;
  
  public LicenseSelectDialog(JDialog owner, boolean modal, RegistrationManager manager, boolean inStartup)
  {
    // Registers this dialog as sInstance before building any contents, so the static helpers can
    // find it.
    super(owner, modal);
    sInstance = this;
    mRes = AppRes.r;
    mManager = manager;
    mInStartup = inStartup;
    mOperationMode = OperationMode.CHOOSE_ACTION;
    
    BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
    AppRes.addCloseActionToDialog(this);
    
    setTitle(MessageFormat.format(mRes.getBundle().getString("app.welcome.to.0"), mManager.getAppName()));

    getContentPane().setLayout(new BorderLayout(GAP, GAP));
    // The choice panel must be built first, because it assigns mPurchaseBtn, which the
    // default-button check below reads.
    mChooseActionPanel = createChooseActionContents();
    add(mChooseActionPanel);
    
    mPerformRegisterPanel = createPerformRegisterContents();
    mPerformRegisterPanel.setVisible(false);
    add(mPerformRegisterPanel);
    // Container.add removes a component from its current parent before adding it. These re-adds
    // therefore move the choice panel to NORTH and the form to SOUTH, instead of leaving both
    // competing for CENTER.
    add(mChooseActionPanel, BorderLayout.NORTH);
    add(mPerformRegisterPanel, BorderLayout.SOUTH);
    
    // mPurchaseBtn is null when the app is unregistered and explicitly read-only, so no default
    // button is set in that case.
    if (mPurchaseBtn != null)
    {
      getRootPane().setDefaultButton(mPurchaseBtn);
    }
    
    // The form panel is hidden at this point, so the dialog is first sized to the choice panel
    // alone.
    pack();
    UiUtils.centerWindow(this);
  }
  
  /**
   * isDisplayable is captured before dispose, because dispose makes it false. The deferred step
   * therefore disposes the owner only if this dialog was actually showing. The state switch runs
   * on a later event-queue turn, after this dialog is gone.
   */
  protected void shutter(boolean switchedState)
  {
    boolean displayable = isDisplayable();
    if (displayable)
    {
      dispose(); 
    }
    
    if (switchedState)
    {
      SwingUtilities.invokeLater(() -> 
      {
        if (displayable && getOwner() != null)
        {
          getOwner().dispose();
        }
        AbstractApplication.app().switchedRegistrationState();
      });
    }
    
    sInstance = null;
  }
  
  /**
   * Even with no open dialog, a state switch still reaches the application, so callers need not
   * check whether the dialog exists.
   */
  public static void closeDialog(boolean switchedState)
  {
    if (sInstance != null)
    {
      sInstance.shutter(switchedState);
    }
    else
    {
      if (switchedState)
      {
        SwingUtilities.invokeLater(() -> AbstractApplication.app().switchedRegistrationState());
      }
    }
  }
  
  /**
   * Acts only while the login form is showing. The message goes into the alert box on the choice
   * panel, and clicking Back then returns to that panel so the message is visible.
   */
  public static void goBack(final String message)
  {
    if (sInstance != null)
    {
      if (sInstance.mOperationMode == OperationMode.LOGIN)
      {
        if (message != null)
        {
          sInstance.mAlertLabel.setText(message);
          sInstance.mAlertBox.setVisible(true);
        }
        
        sInstance.mBackBtn.doClick();
      }
    }
  }
  
  private JPanel createChooseActionContents()
  {
    final LicenseModel licenseModel = mManager.getLicenseModel();
    
    JPanel panel = new JPanel();
    
    Box contentPanel = new Box(BoxLayout.Y_AXIS);
    panel.add(contentPanel);
    
    mLoginActionBtn = new JButton(mRes.get("app.have.subscription"));
    mLoginActionBtn.setMargin(new Insets(8, 8, 8, 8));
    mLoginActionBtn.setPreferredSize(new Dimension(250, 100));
    mLoginActionBtn.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The login method decides the form. 1 asks for email and password here; 2 hides the
        // fields and opens the login URL; 3 drops the second row, asks for an access code and
        // opens the login URL.
        int method = Platform.getPlatform().loginMethod();
        
        mOperationMode = OperationMode.LOGIN;
        
        mChooseActionPanel.setVisible(false);
        
        if (method == 1)
        {
          mFirstEntryLabel.setText(mRes.get("app.email") + ":");
          mFirstEntryText.setText("");

          mSecondEntryLabel.setText(mRes.get("app.password") + ":");
          mSecondEntryText.setEchoChar('*');
          mSecondEntryText.setText("");
          // Replacing the document empties the field. It uses a limit of 255 with the flag false,
          // where the registration key uses 24 with true.
          mSecondEntryText.setDocument(new RegistrationDialog.JTextFieldLimit(255, false));
          
          mMessageLabel.setText(mRes.get("app.enter.license.exactly"));
          mAlertBox.setVisible(false);
          mActivateBtn.setText(mRes.get("app.login"));
          getRootPane().setDefaultButton(mActivateBtn);
          mPerformRegisterPanel.setVisible(true);
          pack();
          UiUtils.centerWindow(LicenseSelectDialog.this);
        }
        else if (method == 2)
        {
          // The form fields stay hidden until the register action makes them visible again.
          mFormFields.setVisible(false);

          mMessageLabel.setText(mRes.get("app.browser.login.page"));

          mActivateBtn.setText(mRes.get("app.try.again"));
          mAlertBox.setVisible(false);
          getRootPane().setDefaultButton(mActivateBtn);

          mErrorLabel.setText("");
          mPerformRegisterPanel.setVisible(true);
          
          pack();
          UiUtils.centerWindow(LicenseSelectDialog.this);
          
          Platform.getPlatform().launchURL(mManager.getRegistrationModule().loginURL());
        }
        else if (method == 3)
        {
          if (!mSecondFormRemoved)
          {
            // Index 1 is the second row, the key/password field. The flag keeps repeated visits
            // from removing a different row.
            mFormFields.removeWidget(1);
            mSecondFormRemoved = true;
          }

          mFirstEntryLabel.setText(mRes.get("app.access.code") + ":");
          mFirstEntryText.setText("");
                    
          mMessageLabel.setText(mRes.get("app.enter.access.code"));
          mActivateBtn.setText(mRes.get("app.ok"));
          mAlertBox.setVisible(false);
          getRootPane().setDefaultButton(mActivateBtn);

          mErrorLabel.setText("");
          mPerformRegisterPanel.setVisible(true);
          
          pack();
          UiUtils.centerWindow(LicenseSelectDialog.this);
          
          Platform.getPlatform().launchURL(mManager.getRegistrationModule().loginURL());
        }
      }
    });
    
    Box loginPanel = new Box(BoxLayout.X_AXIS);
    // Fixed 125-pixel struts on both sides widen the row around the 250-pixel login button.
    loginPanel.add(Box.createHorizontalStrut(125));
    loginPanel.add(mLoginActionBtn);
    loginPanel.add(Box.createHorizontalStrut(125));
    contentPanel.add(loginPanel);
    
    mAlertBox = new Box(BoxLayout.Y_AXIS);
    mAlertBox.add(Box.createVerticalStrut(10));
    
    Box alertLineBox = new Box(BoxLayout.X_AXIS);
    alertLineBox.add(Box.createHorizontalGlue());
    mAlertLabel = new JLabel("");
    mAlertLabel.setForeground(Color.RED);
    alertLineBox.add(mAlertLabel);
    alertLineBox.add(Box.createHorizontalGlue());
    
    mAlertBox.add(alertLineBox);
    mAlertBox.setVisible(false);
    contentPanel.add(mAlertBox);

    // The purchase row appears during startup, where it carries Continue, or whenever purchasing
    // is allowed (registered, or not explicitly read-only).
    if (mInStartup || (mManager.isRegistered() || !mManager.isExplicitReadOnly()))
    {
      Box purchasePanel = new Box(BoxLayout.X_AXIS);
      purchasePanel.add(Box.createHorizontalGlue());
      
      if (mInStartup)
      {
        // For fullFeaturedThenCrippled and readOnlyUntilRegistered the button reads "continue
        // read-only". The other two models read "continue trial".
        mContinueBtn = new JButton(mRes.get((licenseModel == LicenseModel.fullFeaturedThenCrippled || licenseModel == LicenseModel.readOnlyUntilRegistered) ? "app.continue.read.only" : "app.continue.trial"));
        mContinueBtn.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Continue only closes the dialog. It does not call switchedRegistrationState, so the
            // app keeps running in its current state.
            dispose();
            sInstance = null;
          }
        });

        purchasePanel.add(mContinueBtn);
      }
      
      if (mManager.isRegistered() || !mManager.isExplicitReadOnly())
      {
        mPurchaseBtn = new JButton(mManager.getPurchaseLabel());
        getRootPane().setDefaultButton(mPurchaseBtn);
        mPurchaseBtn.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            mManager.showPurchasePage(LicenseSelectDialog.this);
          }
        });
        if (mInStartup)
        {
          // Extra glue separates Continue from the purchase button when both are present.
          purchasePanel.add(Box.createHorizontalGlue());
        }
        purchasePanel.add(mPurchaseBtn);
      }
      else
      {
        mPurchaseBtn = null;
      }
      
      purchasePanel.add(Box.createHorizontalGlue());
      contentPanel.add(Box.createVerticalStrut(10));
      contentPanel.add(purchasePanel);
    }
    
    mRegisterActionLabel = new JLabel(mRes.get("app.have.license"));
    ClickableLabel.makeClickableLabel(mRegisterActionLabel, INACTIVE_COLOR, ACTIVE_COLOR, new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Prepares the shared form for key entry. It restores the second row if an access-code
        // login removed it, turns off echoing (echo char 0) so the key is shown as typed, and
        // installs a fresh document limited to 24.
        mOperationMode = OperationMode.REGISTER;
        
        mChooseActionPanel.setVisible(false);

        mFormFields.setVisible(true);
        if (mSecondFormRemoved)
        {
          mFormFields.addWidget(1, mSecondEntryLabel, mSecondEntryText);
          mSecondFormRemoved = false;
        }
        
        mFirstEntryLabel.setText(mRes.get("app.owner") + ":");
        mFirstEntryText.setText("");

        mSecondEntryLabel.setVisible(true);
        mSecondEntryLabel.setText(mRes.get("app.registration.key") + ":");
        mSecondEntryText.getParent().setVisible(true);
        mSecondEntryText.setEchoChar((char) 0);
        mSecondEntryText.setText("");
        mSecondEntryText.setDocument(new RegistrationDialog.JTextFieldLimit(24, true));
        
        mMessageLabel.setText(mRes.get("app.enter.exactly"));
        
        mErrorLabel.setText("");
        
        mActivateBtn.setText(mRes.get("app.register"));
        getRootPane().setDefaultButton(mActivateBtn);
        
        mPerformRegisterPanel.setVisible(true);
        
        pack();
        UiUtils.centerWindow(LicenseSelectDialog.this);
      }
    });
    
    Box registerPanel = new Box(BoxLayout.X_AXIS);
    registerPanel.add(Box.createHorizontalGlue());
    registerPanel.add(mRegisterActionLabel);
    registerPanel.add(Box.createHorizontalGlue());
    contentPanel.add(Box.createVerticalStrut(10));
    contentPanel.add(registerPanel);
    
    // During startup the dialog is the gate to the app, so Close exits the process. Otherwise it
    // only disposes the dialog.
    mCloseBtn = new JButton(mRes.get(mInStartup ? "app.exit" : "app.close"));
    mCloseBtn.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (mInStartup)
        {
          System.exit(0);
        }
        else
        {
          dispose();
        }
      }
    });

    Box closePanel = new Box(BoxLayout.X_AXIS);
    closePanel.add(Box.createHorizontalGlue());
    closePanel.add(mCloseBtn);
    closePanel.add(Box.createHorizontalGlue());
    contentPanel.add(Box.createVerticalStrut(10));
    contentPanel.add(closePanel);

    return panel;
  }
  
  /**
   * Builds the shared entry form: a message at the top, two labelled fields in the centre, and an
   * error label with Back and Activate at the bottom. The choice-panel handlers relabel and
   * reconfigure these same widgets.
   */
  private JPanel createPerformRegisterContents()
  {
    JPanel panel = new JPanel(new BorderLayout(GAP, GAP));

    mFormFields = new FormPanel(true, GAP, GAP);

    mFirstEntryText = new JTextField(TEXT_COLUMNS);
    mSecondEntryText = new JPasswordField(TEXT_COLUMNS);
    // This starting document matches the one the register action installs, with limit 24 and the
    // flag true.
    mSecondEntryText.setDocument(new RegistrationDialog.JTextFieldLimit(24, true));
    
    mFirstEntryLabel = mFormFields.addWidget(mRes.get("app.owner") + ":", mFirstEntryText);
    mSecondEntryLabel = mFormFields.addWidget(mRes.get("app.registration.key") + ":", mSecondEntryText);
    
    panel.add(mFormFields, BorderLayout.CENTER);
    
    mMessageLabel = new JLabel(StringUtils.wrapWithHTML("app.enter.exactly", 200));
    panel.add(mMessageLabel, BorderLayout.NORTH);
    
    JPanel southPanel = new JPanel(new BorderLayout(GAP, GAP));

    JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
    southPanel.add(buttonPanel, BorderLayout.LINE_END);
    
    mErrorLabel = new JLabel("");
    mErrorLabel.setForeground(Color.RED);
    
    mBackBtn = new JButton(mRes.get("app.back"));
    // Returns to the choice panel and restores Purchase as the default button when it exists. The
    // entered text and the error label are left as they are.
    mBackBtn.addActionListener(e ->
    {
      mOperationMode = OperationMode.CHOOSE_ACTION;
      mPerformRegisterPanel.setVisible(false);
      mChooseActionPanel.setVisible(true);
      if (mPurchaseBtn != null)
      {
        getRootPane().setDefaultButton(mPurchaseBtn);
      }
      pack();
      UiUtils.centerWindow(LicenseSelectDialog.this);
    });
    
    mActivateBtn = new JButton(mRes.get("app.login"));
    mActivateBtn.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        RegistrationModule registrationModule = mManager.getRegistrationModule();
        
        // With no registration module, Activate does nothing.
        if (registrationModule != null)
        {
          if (mOperationMode == OperationMode.LOGIN)
          {
            // The login method is read again at click time, and the same numbering as the
            // login-action handler applies.
            int loginMethod = Platform.getPlatform().loginMethod();
            if (loginMethod == 1)
            {
              try
              {
                RCursor.setWait(LicenseSelectDialog.this);
                // A failed login throws RegistrationException. The statements after this call are
                // then skipped, the dialog stays open, and the message is shown, while the finally
                // block always restores the cursor.
                mManager.login(mFirstEntryText.getText(), mSecondEntryText.getPassword(), registrationModule.subscriptionPublicKey());
                LicenseSelectDialog.this.dispose();
                // The dialog closes after any successful login, but the app is notified only if
                // the account is now registered and this is not startup.
                if (mManager.isRegistered() && !mInStartup)
                {
                  SwingUtilities.invokeLater(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if (getOwner() != null)
                      {
                        getOwner().dispose();
                      }
                      AbstractApplication.app().switchedRegistrationState();
                    }
                  });
                }
                sInstance = null;
              }
              catch (RegistrationManager.RegistrationException ex)
              {
                mErrorLabel.setText(ex.getMessage());
              }
              finally
              {
                RCursor.cancelWait(LicenseSelectDialog.this);
              }
            }
            else if (loginMethod == 2)
            {
              // For browser login, Activate ("Try Again") only reopens the login URL. Completion
              // is then signalled from elsewhere through closeDialog or goBack.
              Platform.getPlatform().launchURL(mManager.getRegistrationModule().loginURL());
            }
            else if (loginMethod == 3)
            {
              RCursor.setWait(LicenseSelectDialog.this);
              // validateSession returns a status: 0 means success, 1 means the subscription has
              // expired, 2 means the access code is wrong, and any other value shows the manager's
              // server error message.
              int status = mManager.validateSession(mFirstEntryText.getText(), registrationModule.subscriptionPublicKey());
              RCursor.cancelWait(LicenseSelectDialog.this);

              switch (status)
              {
                case 0:
                  LicenseSelectDialog.this.dispose();
                  // Subscription setup completes after the dialog is disposed, and before the
                  // deferred owner disposal and state switch.
                  mManager.completeSubscriptionSetup();
                  if (!mInStartup)
                  {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        if (getOwner() != null)
                        {
                          getOwner().dispose();
                        }
                        AbstractApplication.app().switchedRegistrationState();
                      }
                    });
                  }
                  sInstance = null;
                  break;
                  
                case 1:
                  mErrorLabel.setText(mRes.get("app.subscription.expired"));
                  break;
                  
                case 2:
                  mErrorLabel.setText(mRes.get("app.incorrect.access.code"));
                  break;
                  
                default:
                  mErrorLabel.setText(mManager.getServerErrorMessage());
              }
            }
          }
          else
          {
            // The key field is a JPasswordField, so its char array is turned into a String for
            // setRegistration.
            RegistrationValidity validity = mManager.setRegistration(mFirstEntryText.getText(), new String(mSecondEntryText.getPassword()));
            if (validity == RegistrationValidity.valid)
            {
              LicenseSelectDialog.this.dispose();
              // Session keys are cleared only after a valid key registration.
              mManager.clearSessionKeys();
              if (!mInStartup)
              {
                SwingUtilities.invokeLater(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    if (getOwner() != null)
                    {
                      getOwner().dispose();
                    }
                    AbstractApplication.app().switchedRegistrationState();
                  }
                });
              }
              sInstance = null;
            }
            else
            {
              // A non-valid result shows the expired message for expired and the invalid message
              // for every other validity value.
              String messageKey = (validity == RegistrationValidity.expired) ? "app.registration.is.expired" : "app.registration.is.invalid";
              mErrorLabel.setText(mRes.get(messageKey));
            }
          }
        }
      }
    });
    
    southPanel.add(mErrorLabel, BorderLayout.LINE_START);
    buttonPanel.add(mBackBtn);
    buttonPanel.add(mActivateBtn);
    
    panel.add(southPanel, BorderLayout.PAGE_END);
    
    return panel;
  }

  /**
   * CHOOSE_ACTION while the choice panel is showing; LOGIN and REGISTER while the shared form
   * serves that purpose.
   */
  enum OperationMode { CHOOSE_ACTION, LOGIN, REGISTER };
}
