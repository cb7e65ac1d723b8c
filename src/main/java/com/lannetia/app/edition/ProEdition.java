/*
 * Identifies an edition by its key and product number, and hands out one registration module that
 * every instance shares through a static field. The module reports no in-app registration or
 * activation, builds its purchase choices from couldUpgrade, reads account and subscription values
 * from resources, and derives the HTTP proxy from the settings. The nested dialog posts the owner
 * name and registration key to a verification URL on a worker thread. It then shows the reply and
 * enables Proceed on the event thread, and callers read its results after the blocking constructor
 * returns.
 */
package com.lannetia.app.edition;

import com.lorrerel.NetUtils;
import com.lorrerel.StringUtils;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.ProxyInfo;
import com.lorrerel.app.license.RegistrationManager;
import com.lorrerel.app.license.RegistrationModule;
import com.lorrerel.app.license.RegistrationUpdateInfo;
import com.lorrerel.coder.Base64Decoder;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.RCursor;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLRes;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ProEdition extends FLEditionManager {
	public static final String editionKey = "pro";
	/**
	 * Created once when the class loads; getRegistrationModule returns this same instance on every
	 * call.
	 */
	private static final RegistrationModule regModule = new ProRegististrationModule();
	
	public ProEdition() {
		super();
	}
	
	@Override
	public byte getProductID() {
		return 11;
	}
	
	@Override
	public String getEditionKey() {
		return editionKey;
	}
	
	@Override
	public RegistrationModule getRegistrationModule() {
		return regModule;
	}
	
	@Override
	public boolean isEditable() {
		// Editing is allowed unless the application reports that it is crippled.
		return !FLApplication.myApp().isCrippled();
	}
	
	private static class ProRegististrationModule implements RegistrationModule {
		public ProRegististrationModule() {
		}
		
		@Override
		public boolean registerApplication(JDialog owner, RegistrationManager regMgr) throws ClassNotFoundException {
			return false;
		}
		
		@Override
		public boolean useInAppRegistration() {
			return false;
		}
		
		@Override
		public boolean requiresActivation() {
			return false;
		}
		
		@Override
		public URL activationURL() {
			return null;
		}
		
		@Override
		public boolean couldUpgrade() {
			FLApplication appMgr = FLApplication.myApp();
			// Requires feature set 1 without feature set 2. purchaseURL and purchaseLabel both
			// branch on this, so the upgrade URL and the upgrade label appear together.
			return appMgr.hasFeatureSet(1) && !appMgr.hasFeatureSet(2); 
		}
		
		@Override
		public String purchaseURL(String editionKey) {
			return FLRes.r.get(couldUpgrade() ? "fl.pro.upgrade" : "fl.pro.purchase");
		}
		
		@Override
		public String purchaseLabel(String editionKey) {
			// The upgrade label comes from the edition resources and the purchase label from the
			// shared app resources.
			return couldUpgrade() ? FLRes.r.get("fl.upgrade.to.pro") : AppRes.r.get("app.purchase.now"); 
		}
		
		@Override
		public String profileURL() {
			return FLRes.r.get("fl.menu.edit.profile.url");
		}
		
		@Override
		public String loginURL() {
			return FLRes.r.get("fl.login.url");
		}
		
		@Override
		public String subscriptionURL() {
			return FLRes.r.get("fl.subscription.url");
		}
		
		@Override
		public byte[] subscriptionPublicKey() {
			// A missing resource yields null here, and the method returns null without decoding,
			// so callers get null when no key is configured.
			String publicKeyString = FLRes.r.getString("fl.subscription.publickey", null);
			if (publicKeyString == null) {
				return null;
			}
			Base64Decoder decoder = new Base64Decoder();
			byte[] publicKey = decoder.decode(publicKeyString);
			return publicKey;
		}
		
		@Override
		public Proxy getProxy() {
			ProxyInfo proxyInfo = ((FLApplication)FLApplication.app()).getSettings();
			
			Proxy proxy = Proxy.NO_PROXY;
			
			// The settings may be absent. In that case, as with an empty server name, the
			// connection goes direct through NO_PROXY.
			if (proxyInfo != null) {
				String proxyServer = proxyInfo.getProxyServer();
				
				if ((proxyServer != null) && (proxyServer.length() > 0)) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyInfo.getProxyPort()));
				}
			}
			
			return proxy;
		}
	}
	
	/**
	 * Holds the state of one verification. Each new instance runs one check, and its constructor
	 * does not return until the dialog is hidden.
	 */
	private class UpgradeCheckDialog extends JDialog {
		private static final int OUTSIDE_BORDER = 16;
		private static final int GAP = 8;
		private static final int PARAGRAPH_WIDTH = 500;
		
		/**
		 * Becomes true only through the Proceed button; Cancel or closing the window leaves it
		 * false.
		 */
		private boolean mProceed = false;
		private JButton mProceedButton;
		private RegistrationUpdateInfo mUpgradeInfo;
		private String mUpgradeToken;
		private String mActivationCode;
		private String mErrorMessage;
		private JLabel mMessageLabel;
		
		public UpgradeCheckDialog(JDialog owner, RegistrationUpdateInfo registrationUpdateInfo) {
			super(owner);
			mUpgradeInfo = registrationUpdateInfo;
			
			// Modal so that setVisible below blocks the caller. DISPOSE_ON_CLOSE ends that wait
			// when the window is closed as well.
			setModal(true);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setResizable(false);
			
			getContentPane().setLayout(new BorderLayout(GAP, GAP));
			
			AppRes.addCloseActionToDialog(this);
			
			JLabel iconLabel = new JLabel(FLRes.r.getSVGIcon("AppIcon.svg", 64.0F));
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			add(iconLabel, BorderLayout.BEFORE_LINE_BEGINS);
			
			JPanel mainPanel = new JPanel(new BorderLayout(GAP, GAP));
			add(mainPanel, BorderLayout.CENTER);
			
			JLabel titleLabel = new JLabel(FLRes.r.get("fl.upgrade.title"));
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
			mainPanel.add(titleLabel, BorderLayout.PAGE_START);
			
			mMessageLabel = new JLabel(StringUtils.wrapWithHTML(FLRes.r.get("fl.upgrade.please.wait"), PARAGRAPH_WIDTH));
			mainPanel.add(mMessageLabel, BorderLayout.CENTER);
			
			mainPanel.add(makeButtonsPanel(), BorderLayout.PAGE_END);
			
			BorderUtils.addEmptyBorder((JComponent)getContentPane(), OUTSIDE_BORDER);
			
			pack();
			UiUtils.centerWindow(this);
			
			// The check is queued before setVisible because the modal call does not return until
			// the dialog closes. The queued task runs inside the modal loop while the dialog is
			// showing.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					RCursor.setWait(UpgradeCheckDialog.this);
					checkWithServer();
				}
			});
			
			setVisible(true);
			// Runs once the dialog is hidden; the result fields stay readable through the getters
			// afterwards.
			dispose();
		}
		
		public boolean shouldProceed() {
			return mProceed;
		}
		
		public String getUpgradeToken() {
			return mUpgradeToken;
		}
		
		public String getActivationCode() {
			return mActivationCode;
		}
		
		private JPanel makeButtonsPanel() {
			JPanel buttonsPanel = new JPanel(new BorderLayout());
			
			mProceedButton = new JButton(FLRes.r.get("fl.proceed"));
			mProceedButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mProceed = true;
					setVisible(false);
				}
			});
			// Proceed starts disabled and is the root pane's default button, so Enter does nothing
			// until a reply arrives.
			mProceedButton.setEnabled(false);
			
			getRootPane().setDefaultButton(mProceedButton);
			
			JButton cancelButton = new JButton(AppRes.r.get("app.cancel"));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			
			JPanel buttonGridPanel = new JPanel(new GridLayout(1, 0));
			buttonGridPanel.add(mProceedButton);
			buttonGridPanel.add(cancelButton);
			
			buttonsPanel.add(buttonGridPanel, BorderLayout.LINE_END);
			
			return buttonsPanel;
		}
		
		private void processResponse() {
			// A reply that arrives after Cancel finds the dialog hidden and is ignored.
			if (!isVisible()) {
				return;
			}
			
			RCursor.cancelWait(UpgradeCheckDialog.this);
			
			if (mErrorMessage != null) {
				mMessageLabel.setText(StringUtils.wrapWithHTML(mErrorMessage + "<br>" + FLRes.r.get("fl.upgrade.error.postfix"), PARAGRAPH_WIDTH));
			} else {
				mMessageLabel.setText(StringUtils.wrapWithHTML(FLRes.r.get("fl.upgrade.status.verified"), PARAGRAPH_WIDTH));
			}
			
			pack();
			
			// Enabled after both success and error, so shouldProceed can be true while the token
			// and the activation code are both null.
			mProceedButton.setEnabled(true);
		}
		
		private void checkWithServer() {
			// A plain thread, started fresh for each check, keeps the blocking HTTP exchange off
			// the event thread.
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							ProxyInfo proxyInfo = ((FLApplication)FLApplication.app()).getSettings();
							Proxy proxy = Proxy.NO_PROXY;
							
							if (proxyInfo != null) {
								String proxyServer = proxyInfo.getProxyServer();
								
								if ((proxyServer != null) && (proxyServer.length() > 0)) {
									proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyInfo.getProxyPort()));
								}
							}
							
							try {
								URL url = new URL(FLRes.r.get("fl.upgrade.verifyurl"));
								
								// "direct=yes" is sent as given. The owner name and key are
								// URL-encoded as UTF-8, so an owner of "A B" is sent as "A+B".
								String query = "direct=yes" +
								"&ownername=" + URLEncoder.encode(mUpgradeInfo.mOwnerName, "UTF-8") +
								"&regkey=" + URLEncoder.encode(mUpgradeInfo.mRegKey, "UTF-8");
								
								HttpURLConnection urlConnection = (HttpURLConnection)NetUtils.openConnectionMaybeProxy(url, proxy);
								
								urlConnection.setRequestMethod("POST");
								urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
								urlConnection.setRequestProperty("Content-Language", "en-US");
								urlConnection.setUseCaches(false);
								urlConnection.setDoInput(true);
								urlConnection.setDoOutput(true);
								
								// Send request
								DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
								wr.writeBytes(query);
								wr.flush();
								// The request body is closed before getInputStream, which sends
								// the request and waits for the response.
								wr.close();
								
								InputStream inputStream = urlConnection.getInputStream();
								
								BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
								
								// Get Response	
								String line = rd.readLine().trim();
								
								// The substring offsets match the prefix lengths: 5 for "GOOD:"
								// and "FREE:", 4 for "BAD:". A reply of "FREE: 123" stores "123"
								// as the activation code.
								if (line.startsWith("GOOD:")) {
									mUpgradeToken = line.substring(5).trim();
								} else if (line.startsWith("FREE:")) {
									mActivationCode = line.substring(5).trim();
								} else if (line.startsWith("BAD:")) {
									mErrorMessage = line.substring(4).trim();
								} else {
									// Any other first line counts as a failed contact. A null line
									// fails earlier, at trim, and reaches the catch.
									mErrorMessage = FLRes.r.get("fl.upgrade.unable.contact.server");
								}
							} catch (Exception e) {
								mErrorMessage = FLRes.r.get("fl.upgrade.unable.contact.server");
							}
							
							// processResponse touches Swing components, so it is posted to the
							// event thread after the fields are set.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									processResponse();
								}
							});
						}
					}
					).start();
		}
	}
}
