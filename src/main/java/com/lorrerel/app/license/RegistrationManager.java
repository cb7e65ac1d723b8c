/*
 * Decides at startup whether the application runs registered, as a trial, crippled, read-only or
 * blocked, using either a license key kept in user Preferences or a signed subscription token
 * confirmed with a server. acquireLicense must run first, because it opens the Preferences node
 * that nearly every other method reads or writes. It tries the stored key, then the stored
 * subscription, and shows the license selection dialog if neither lets the app continue. Trial end
 * dates and subscription re-check dates are stored as armored bit fields with a sum checksum.
 * Subscription JSON is accepted only after an RSA/SHA-256 signature check, and modal Swing dialogs
 * report the outcome, some of them ending the process.
 */
package com.lorrerel.app.license;

import com.lorrerel.NetUtils;
import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.coder.Base64Decoder;
import com.lorrerel.license.Armorer;
import com.lorrerel.license.BitMask;
import com.lorrerel.license.BitSegment;
import com.lorrerel.license.LicenseData;
import com.lorrerel.license.LicenseKey;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.UiUtils;
import com.lorrerel.xml.XML;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RegistrationManager {

	/**
	 * Part of every license preference key, and compared with the product ID decoded from a key.
	 */
	private byte mProductID;
	/**
	 * Inclusive range of key versions that validateRegistration accepts; a mMaxVersion above 1
	 * also suffixes the tamper-check and subscription-check preference names.
	 */
	private byte mMinVersion;
	private byte mMaxVersion;
	private String mAppName;
	private String mAppVersion;
	private javax.swing.Icon mAppIcon;
	private String mUILang;
	/**
	 * Chooses what happens without a valid license: crippled, blocked or read-only, and which
	 * dialogs and buttons appear.
	 */
	private final LicenseModel mLicenseModel;
	private String mRegistrationURL;
	/**
	 * Set when a valid key or subscription is accepted; cleared by invalid or expired keys and by
	 * removal.
	 */
	private boolean mIsRegistered;
	/**
	 * Set only by validateRegistration when a key is valid; true when the key's source ID equals
	 * SOURCE_ID_TRIAL.
	 */
	private boolean mIsTrialKey;
	/**
	 * Set only in acquireRegistration when the stored trial end is before today;
	 * completeRemoveRegistration clears it.
	 */
	private boolean mTrialExpired;
	/**
	 * Signed subscription JSON; while non-null it takes over owner, expiry, perks and trial status
	 * from the key-based fields.
	 */
	private JSONObject mSubscription;
	/**
	 * Cache of the colon-split perk string; every assignment to mSubscription resets it to null so
	 * it is rebuilt on demand.
	 */
	private List<String> mPerkList;
	/**
	 * Error code and message from the last failed subscription request; a connection failure
	 * stores ERROR_CONNECTION_ERROR and a localized message.
	 */
	private int mServerErrorCode;
	private String mServerErrorMessage;

	/**
	 * Trial length in days; 0 means no trial, so getTrialExpirationDate reports a date two days in
	 * the past.
	 */
	private int mTrialDays;
	/**
	 * Set in the CONNECTION_ERROR branch of acquireSubscription: days until "nextcheck" plus one
	 * while within the grace limit, 0 beyond it, -1 once "nextcheck" has passed.
	 */
	private int mDisconnectedDays;
	/**
	 * Grace limit in days for running on a cached subscription while the server cannot be reached.
	 */
	private int mBadConnectionDays;

	private String mPurchaseButtonText;
	private String mContinueTrialButtonText;
	private String mContinueReadOnlyButtonText;

	/**
	 * Base preference name for the armored trial end date.
	 */
	private static final String TAMPER_CHECK_KEY = "TamperCheck";

	private static final String LICENSE_KEY_PREF = "license key";
	private static final String REGISTERED_OWNER_PREF = "registeredOwner";
	private static final String ACTIVATION_KEY_PREF = "activation key";
	/**
	 * Preference holding the raw signed subscription JSON, suffixed with "-" and the product ID
	 * but never with mRegEntrySuffix.
	 */
	private static final String SUBSCRIPTION_PREF = "subscription.token";
	/**
	 * Base preference name for the armored date on which the subscription must next be confirmed
	 * online.
	 */
	private static final String SUBSCRIPTION_CHECK_PREF = "subscription.check";
	private static final String READ_ONLY_PREF = "ReadOnly";
	/**
	 * Width handed to StringUtils.wrapWithHTML for the launch dialog's message.
	 */
	private static final int PARAGRAPH_WIDTH = 500;
	private static final int REGISTRATION_API_VERSION = 1;
	private static final String SUBSCRIPTION_SESSION_KEY = "session";

	/**
	 * Source ID in a decoded key that marks it as a trial key.
	 */
	private static final int SOURCE_ID_TRIAL = 3;

	/**
	 * Results of validateSession; acquireSubscription switches on them.
	 */
	static final int VALID_SESSION = 0;
	static final int EXPIRED_SUBSCRIPTION = 1;
	static final int INVALID_SESSION = 2;
	static final int SERVER_ERROR = 3;
	static final int CONNECTION_ERROR = 4;

	private static final int ERROR_SESSION_EXPIRED = 100;
	private static final int ERROR_SUBSCRIPTION_EXPIRED = 101;
	private static final int ERROR_UNKNOWN_USER = 102;
	/**
	 * Internal marker in validateSession for a failed HTTP exchange, later copied into
	 * mServerErrorCode.
	 */
	private static final int ERROR_CONNECTION_ERROR = -1;

	private String mUserName;
	private String mLicenseKey;
	/**
	 * Expiry of the stored key, or null for keys with no expiry; see the isSet(MONTH) checks in
	 * acquireRegistration and setRegistration.
	 */
	private Calendar mExpires;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used to turn millisecond differences into whole days.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	static final int OUTSIDE_BORDER = 16;
	private static final int GAP = 8;

	/**
	 * Opened by acquireLicense; it is null before then, so the methods that use it need
	 * acquireLicense to have run.
	 */
	private Preferences mRegPrefs;
	/**
	 * Purchase button of the most recent launch dialog, used as that dialog's default button; null
	 * in explicit read-only mode.
	 */
	private JButton mLaunchPurchaseButton;
	/**
	 * Becomes true once acquireLicense finishes, so processBase64Session can tell startup from a
	 * later sign-in.
	 */
	private boolean mDidFirstTimeThru;
	private ImageIcon mWindowIcon;
	private RegistrationModule mRegModule;

	/**
	 * When set and earlier than today, perpetual keys validate as expired and the launch dialog's
	 * register button is disabled.
	 */
	private Calendar mTestExpiresDate;
	/**
	 * Either "-" plus the constructor's suffix or empty; appended to the key, owner and activation
	 * preference names.
	 */
	private String mRegEntrySuffix;
	/**
	 * True only while the LicenseSelectDialog opened by showRegisterOrSubscribe is visible.
	 */
	private boolean mIsShowingRegestrationDialog = false;

	/**
	 * Only stores configuration and loads button labels; no preferences are read until
	 * acquireLicense runs.
	 */
	public RegistrationManager(byte productID, String appName, String appVersion, byte minVersion, byte maxVersion,
			String uiLang, LicenseModel licenseModel, String regURL, int trialDays, int badConnectionDays,
			@Nullable ImageIcon windowIcon, @Nullable RegistrationModule regModule,
			@Nullable Calendar testExpiresDate, @Nullable String regEntrySuffix) {

		mPurchaseButtonText = AppRes.r.get("app.purchase.now");
		mContinueTrialButtonText = AppRes.r.get("app.continue.trial");
		mContinueReadOnlyButtonText = AppRes.r.get("app.continue.read.only");

		mSubscription = null;
		mPerkList = null;
		mTrialExpired = false;
		mDidFirstTimeThru = false;
		mServerErrorCode = 0;
		mServerErrorMessage = null;

		mProductID = productID;
		mMinVersion = minVersion;
		mMaxVersion = maxVersion;
		mUILang = uiLang;
		mRegistrationURL = regURL;
		mLicenseModel = licenseModel;
		mTrialDays = trialDays;
		mBadConnectionDays = badConnectionDays;
		mAppName = appName;
		mAppVersion = appVersion;
		mWindowIcon = windowIcon;
		mRegModule = regModule;
		mTestExpiresDate = testExpiresDate;
		// For example, suffix "beta" with product 5 gives the key preference "license key-5-beta".
		mRegEntrySuffix = regEntrySuffix != null ? "-" + regEntrySuffix : "";
	}

	public void setAppIcon(Icon icon) {
		mAppIcon = icon;
	}

	String getAppName() {
		return mAppName;
	}

	/**
	 * A subscription's owner takes precedence over the name stored with a key.
	 */
	String getUserName() {
		if (mSubscription != null) {
			return mSubscription.getString("owner");
		}
		return mUserName;
	}

	String getLicenseKey() {
		return mLicenseKey;
	}

	LicenseModel getLicenseModel() {
		return mLicenseModel;
	}

	public RegistrationModule getRegistrationModule() {
		return mRegModule;
	}

	public Preferences getRegistrationPreferences() {
		return mRegPrefs;
	}

	public byte getProductID() {
		return mProductID;
	}

	/**
	 * A subscription whose expiry is "auto" never expires; a key expires only if mExpires was set.
	 */
	public boolean doesExpire() {
		if (mSubscription != null) {
			return !mSubscription.getString("expires").equals("auto");
		}
		return mExpires != null;
	}

	public Calendar getExpires() {
		if (mSubscription != null) {
			return getSubscriptionExpiry();
		}
		return mExpires;
	}

	public String getServerErrorMessage() {
		return mServerErrorMessage;
	}

	public int getDisconnectedDays() {
		return mDisconnectedDays;
	}

	public boolean isRegistered() {
		return mIsRegistered;
	}

	public boolean isSubscription() {
		return mSubscription != null;
	}

	public boolean isCrippled() {
		return mLicenseModel.isCrippled(mIsRegistered, mTrialExpired);
	}

	/**
	 * The flag is stored as the string "true"; a missing value reads as "false".
	 */
	public boolean isExplicitReadOnly() {
		return mRegPrefs.get(READ_ONLY_PREF, "false").equals("true");
	}

	public boolean isShowingRegestrationDialog() {
		return mIsShowingRegestrationDialog;
	}

	public String getLicenseDescription() {
		if (mSubscription != null) {
			// Falls back to a localized default when the subscription has no "description"; keys
			// give an empty string.
			return mSubscription.optString("description", AppRes.r.get("app.default.license_description"));
		}
		return "";
	}

	String getPerkString() {
		return mSubscription != null ? mSubscription.getString("perk") : null;
	}

	/**
	 * For subscriptions the server's "status" decides; for keys the key must be both registered
	 * and trial-sourced.
	 */
	public boolean isTrial() {
		if (mSubscription != null) {
			if (mSubscription.getString("status").equals("trial")) {
				return true;
			}
		} else {
			if (mIsRegistered && mIsTrialKey) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The perk string is split on colons once and cached, so "basic:pro" gives [basic, pro].
	 * Without a subscription, any registered key grants every perk.
	 */
	public boolean hasPerk(String perk) {
		if (mSubscription != null) {
			if (mPerkList == null) {
				String perks = mSubscription.getString("perk");
				if (perks != null) {
					mPerkList = Arrays.asList(perks.split(":"));
				} else {
					mPerkList = new ArrayList<String>();
				}
			}
			if (mPerkList.contains(perk)) {
				return true;
			}
		} else {
			if (mIsRegistered) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both branches round a negative remainder away from zero so any past moment counts as at
	 * least a day gone. Example: 1 ms past gives (-1 − 86,400,000) / 86,400,000 = -1, and 1.5 days
	 * ahead gives 1; the result is then clamped to 0.
	 */
	public int expireDaysLeft() {
		int left = 0;
		if (isSubscription()) {
			Calendar expires;
			expires = getSubscriptionExpiry();
			if (expires == null) {
				return 0;
			}
			Calendar today = makeToday();
			long millisLeft = expires.getTimeInMillis() - today.getTimeInMillis();
			left = (int) ((millisLeft < 0) ? (millisLeft - MILLISECONDS_PER_DAY) / MILLISECONDS_PER_DAY : millisLeft
					/ MILLISECONDS_PER_DAY);
		} else {
			Calendar today = makeToday();
			long millisLeft = getTrialExpirationDate(mRegPrefs).getTimeInMillis() - today.getTimeInMillis();
			left = (int) ((millisLeft < 0) ? (millisLeft - MILLISECONDS_PER_DAY) / MILLISECONDS_PER_DAY : millisLeft
					/ MILLISECONDS_PER_DAY);
		}
		return Math.max(0, left);
	}

	/**
	 * Requires mSubscription to be non-null. An expiry such as "yyyy-MM-dd HH:mm:ss" is read as
	 * UTC; the value "auto" yields null.
	 */
	public Calendar getSubscriptionExpiry() {
		String str = mSubscription.getString("expires");
		if (str.equals("auto")) {
			return null;
		}
		ZonedDateTime zonedTime = LocalDateTime.parse(str, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
				.atZone(ZoneOffset.UTC);
		return GregorianCalendar.from(zonedTime);
	}

	public void showPurchasePage(JDialog dlg) {
		// In-app registration is used only when the module asks for it; if its class cannot be
		// loaded, the purchase URL opens in the browser instead.
		if (mRegModule != null && mRegModule.useInAppRegistration()) {
			try {
				mRegModule.registerApplication(dlg, this);
			} catch (ClassNotFoundException e) {
				Platform.getPlatform().launchURL(getRegistrationURL());
			}
		} else {
			Platform.getPlatform().launchURL(getRegistrationURL());
		}
	}

	/**
	 * The module may replace the label; a null reply keeps the default.
	 */
	public String getPurchaseLabel() {
		String str = mPurchaseButtonText;
		if (mRegModule != null) {
			String newLabel = mRegModule.purchaseLabel(str);
			if (newLabel != null) {
				str = newLabel;
			}
		}
		return str;
	}

	/**
	 * The module may replace the URL; a null reply keeps the configured one.
	 */
	public String getRegistrationURL() {
		String url = mRegistrationURL;
		if (mRegModule != null) {
			String newURL = mRegModule.purchaseURL(url);
			if (newURL != null) {
				url = newURL;
			}
		}
		return url;
	}

	public void acquireLicense(Class<?> appClass) {
		RegistrationModule regModule = getRegistrationModule();
		// This must come first: both acquire steps and the dialogs read and write this node.
		mRegPrefs = Preferences.userNodeForPackage(appClass);
		boolean keepGoing = true;
		keepGoing = acquireRegistration(appClass, regModule);
		// The subscription path is tried only when the key path could not continue and a
		// registration module exists.
		if (!keepGoing && mRegModule != null) {
			keepGoing = acquireSubscription(appClass, regModule);
		}
		// With nothing usable and no explicit read-only choice, the user must pick a license
		// before startup goes on.
		if (!keepGoing && !isExplicitReadOnly()) {
			showRegisterOrSubscribe(null, true);
		}
		mDidFirstTimeThru = true;
	}

	/**
	 * Returns false when no key is stored, or when an expired key meets readOnlyUntilRegistered,
	 * so acquireLicense then tries a subscription; every other path either shows a dialog and
	 * returns true or exits.
	 */
	private boolean acquireRegistration(Class<?> appClass, RegistrationModule regModule) {
		boolean keepGoing;
		String regName = mRegPrefs.get(REGISTERED_OWNER_PREF + "-" + mProductID + mRegEntrySuffix, "");
		String regKey = mRegPrefs.get(LICENSE_KEY_PREF + "-" + mProductID + mRegEntrySuffix, "");

		if (regKey.length() == 0) {
			keepGoing = false;
			mIsRegistered = false;
		} else {
			int daysLeft;
			RegistrationValidity regValidity = RegistrationValidity.invalid;
			Calendar today = makeToday();

			// Starts as today; validateRegistration overwrites it for dated keys and clears it for
			// perpetual ones, leaving MONTH unset so mExpires stays null.
			Calendar expiry = makeToday();
			if (regKey.length() > 0) {
				regValidity = validateRegistration(regKey, expiry, regName);
			}
			mExpires = null;
			if (expiry.isSet(Calendar.MONTH)) {
				mExpires = expiry;
			}
			// Same rounding as expireDaysLeft; a negative day count marks the trial as expired for
			// the dialogs below.
			if (mTrialDays != 0) {
				long millisLeft = getTrialExpirationDate(mRegPrefs).getTimeInMillis() - today.getTimeInMillis();
				daysLeft = (int) ((millisLeft < 0) ? (millisLeft - MILLISECONDS_PER_DAY) / MILLISECONDS_PER_DAY
						: millisLeft / MILLISECONDS_PER_DAY);
				if (daysLeft < 0) {
					mTrialExpired = true;
				}
			} else {
				daysLeft = 0;
			}

			// Invalid keys fall back to the trial or limited flow, expired keys show the expiry
			// dialog, and valid keys register silently.
			switch (regValidity) {
			case invalid:
				mIsRegistered = false;
				switch (mLicenseModel) {
				case freeForeverButCrippled:
					keepGoing = true;
					showCrippled();
					break;
				case fullFeaturedThenCrippled:
				case fullFeaturedThenBlocked:
					keepGoing = true;
					if (mTrialExpired) {
						if (mLicenseModel == LicenseModel.fullFeaturedThenBlocked) {
							showTrialBlocked();
						} else {
							showTrialExpired();
						}
					} else {
						showStillGood(daysLeft);
					}
					break;
				case readOnlyUntilRegistered:
					showRegisterOrSubscribe(null, true);
					keepGoing = true;
					break;
				default:
					keepGoing = true;
					throw new AssertionError("Case not handled: " + mLicenseModel);
				}
				break;
			case expired:
				mIsRegistered = false;
				switch (mLicenseModel) {
				case freeForeverButCrippled:
				case fullFeaturedThenCrippled:
					keepGoing = true;
					showExpired();
					break;
				case fullFeaturedThenBlocked:
					keepGoing = true;
					showBlocked();
					// The blocked dialog is modal; unless mIsRegistered became true while it was
					// open, the process ends here.
					if (!mIsRegistered) {
						System.exit(0);
					}
					break;
				case readOnlyUntilRegistered:
					keepGoing = false;
					break;
				default:
					keepGoing = true;
					throw new AssertionError("Case not handled: " + mLicenseModel);
				}
				break;
			case valid:
				keepGoing = true;
				mIsRegistered = true;
				mUserName = regName;
				// Reads back the stored key, with regKey as the default.
				mLicenseKey = mRegPrefs.get(LICENSE_KEY_PREF + "-" + mProductID + mRegEntrySuffix, regKey);
				break;
			default:
				keepGoing = true;
				throw new AssertionError("Case not handled: " + regValidity);
			}
		}
		return keepGoing;
	}

	private void showStillGood(int daysLeft) {
		String daysLeftText = Integer.toString(daysLeft);
		String message = AppRes.r.get("app.0.trial.days.left", daysLeftText);
		showUnregistered(message, true);
	}

	private void showTrialExpired() {
		String message = AppRes.r.get("app.trial.expired");
		showUnregistered(message, true);
	}

	private void showTrialBlocked() {
		String message = AppRes.r.get("app.trial.blocked");
		showUnregistered(message, false);
	}

	private void showCrippled() {
		String message = AppRes.r.get("app.limited");
		showUnregistered(message, true);
	}

	private void showExpired() {
		String message = AppRes.r.get("app.expired");
		showExpired(message, true);
	}

	private void showBlocked() {
		String message = AppRes.r.get("app.blocked");
		showExpired(message, false);
	}

	/**
	 * Example: mMaxVersion 3 gives "TamperCheck.3", so each version above 1 keeps its own trial
	 * date.
	 */
	private String getTamperCheckKey() {
		if (mMaxVersion > 1) {
			return TAMPER_CHECK_KEY + "." + mMaxVersion;
		}
		return TAMPER_CHECK_KEY;
	}

	/**
	 * Precedence: a key's expiry wins; with no trial, or a stored value that fails its checks, the
	 * result is two days ago, so the trial reads as expired. On first use it stores today plus
	 * mTrialDays and returns that date.
	 */
	private Calendar getTrialExpirationDate(Preferences prefs) {
		if (mExpires != null) {
			return stripTimeOfDay(mExpires);
		}
		if (mTrialDays == 0) {
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, -2);
			return calendar;
		}
		String text = prefs.get(getTamperCheckKey(), "");
		BitMask<DateEncoderField> encoder = getDateEncoder();
		if (text.length() == 0) {
			Calendar calendar = stripTimeOfDay(new GregorianCalendar());
			calendar.add(GregorianCalendar.DAY_OF_MONTH, mTrialDays);
			setTrialExpiration(calendar, encoder, prefs, getTamperCheckKey());
			return calendar;
		}
		// The fields are read even when de-armoring fails, but the decoded date is then discarded
		// below.
		boolean looks_valid = Armorer.deArmor(text, encoder, 7, 8);
		int year = encoder.getIntValue(DateEncoderField.year);
		int month = encoder.getIntValue(DateEncoderField.month);
		int day = encoder.getIntValue(DateEncoderField.day);
		int checksum = encoder.getIntValue(DateEncoderField.checksum);
		Calendar decodedDate = new GregorianCalendar(year, month - 1, day);
		// The checksum is year + 1-based month + day. A date too far ahead is rejected too: with
		// 30 trial days, a stored date 40 days out gives a backDate 8 days ahead, which is after
		// now.
		if (looks_valid && (checksum != (year + month + day))) {
			looks_valid = false;
		} else {
			Calendar backDate = (Calendar) decodedDate.clone();
			backDate.add(GregorianCalendar.DAY_OF_MONTH, -mTrialDays - 2);
			if (backDate.after(new GregorianCalendar())) {
				looks_valid = false;
			}
		}
		if (!looks_valid) {
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, -2);
			return calendar;
		}
		return decodedDate;
	}

	/**
	 * Calendar months are 0-based, so the month is stored 1-based and the reader subtracts 1
	 * again.
	 */
	private static void setTrialExpiration(Calendar date, BitMask<DateEncoderField> encoder, Preferences prefs,
			String tamperCheckKey) {
		int year = date.get(GregorianCalendar.YEAR);
		int month = date.get(GregorianCalendar.MONTH) + 1;
		int day = date.get(GregorianCalendar.DAY_OF_MONTH);
		encoder.setMask(DateEncoderField.year, year);
		encoder.setMask(DateEncoderField.month, month);
		encoder.setMask(DateEncoderField.day, day);
		encoder.setMask(DateEncoderField.checksum, (year + month + day));
		prefs.put(tamperCheckKey, Armorer.armor(encoder, 8, 7));
	}

	/**
	 * Builds a new calendar at local midnight of the same day; the argument is not modified.
	 */
	private static Calendar stripTimeOfDay(Calendar date) {
		return new GregorianCalendar(date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH),
				date.get(GregorianCalendar.DAY_OF_MONTH));
	}

	private static Calendar makeToday() {
		return stripTimeOfDay(new GregorianCalendar());
	}

	/**
	 * Segment widths: 12 + 4 + 5 + 12 = 33 bits. Four bits hold months 1–12 and five bits hold
	 * days 1–31.
	 */
	private static final int YEAR_BITS = 12;

	private static final int CHECKSUM_BITS = 12;

	private static final int DAY_BITS = 5;

	private static final int MONTH_BITS = 4;

	private enum DateEncoderField {
		year(YEAR_BITS),

		month(MONTH_BITS),

		day(DAY_BITS),

		checksum(CHECKSUM_BITS);

		private int mLength;

		private DateEncoderField(int length) {
			mLength = length;
		}

		private int getLength() {
			return mLength;
		}
	};

	/**
	 * The segment order must be the same for writing and reading; both sides build their encoder
	 * here, which keeps them in step.
	 */
	private static BitMask<DateEncoderField> getDateEncoder() {
		BitMask<DateEncoderField> encoder = new BitMask<DateEncoderField>();
		encoder.appendSegment(new BitField(DateEncoderField.year));
		encoder.appendSegment(new BitField(DateEncoderField.month));
		encoder.appendSegment(new BitField(DateEncoderField.day));
		encoder.appendSegment(new BitField(DateEncoderField.checksum));
		return encoder;
	}

	private static class BitField extends BitSegment<DateEncoderField> {
		BitField(DateEncoderField field) {
			super(field, field.getLength());
		}
	}

	/**
	 * Wraps the reason in the shared purchase text under an "expired" title.
	 */
	private void showExpired(String reason, boolean okToContinue) {
		String message_text = AppRes.r.get("app.general.purchase.0", reason);
		showLaunchDialog(AppRes.r.get("app.your.license.for.0.has.expired", mAppName), message_text, okToContinue);
	}

	/**
	 * Wraps the reason in the shared purchase text under an "unregistered" title.
	 */
	private void showUnregistered(String reason, boolean okToContinue) {
		String message_text = AppRes.r.get("app.general.purchase.0", reason);
		showLaunchDialog(AppRes.r.get("app.this.copy.of.0.is.unregistered", mAppName), message_text, okToContinue);

	}

	/**
	 * Shows the last server error message and code as a warning, wrapped to a width of 300.
	 */
	private void showServerMessage(boolean okToContinue) {
		final int wrapLength = 300;
		String message_text = AppRes.r.get("app.sub.validate.error", mServerErrorMessage, mAppName,
				Integer.toString(mServerErrorCode));
		message_text = StringUtils.wrapWithHTML(message_text, wrapLength);
		JOptionPane.showMessageDialog(null, message_text, mAppName, JOptionPane.WARNING_MESSAGE);
	}

	public void showRegisterOrSubscribe(JDialog rootDlg, boolean okToContinue) {
		final LicenseSelectDialog dlg = new LicenseSelectDialog(rootDlg, true, this, okToContinue);

		// The flag brackets the setVisible call so other code can tell that this selection dialog
		// is open.
		mIsShowingRegestrationDialog = true;
		dlg.setVisible(true);
		mIsShowingRegestrationDialog = false;

		AbstractApplication.app().processDocumentQueue(false);
	}

	/**
	 * With a window icon, an off-screen parent frame supplies that icon to the dialog. The dialog
	 * is modal and ignores the close box, so the user must press a button; it is disposed after
	 * setVisible returns.
	 */
	private void showLaunchDialog(String title, String message, boolean okToContinue) {
		final JFrame rootFrame;
		if (mWindowIcon != null) {
			rootFrame = Platform.getPlatform().createOffScreenDialogParent(mWindowIcon);
		} else {
			rootFrame = null;
		}

		final JDialog dlg = new JDialog(rootFrame);
		dlg.setModal(true);
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlg.setResizable(false);

		dlg.getContentPane().setLayout(new BorderLayout(GAP, GAP));

		AppRes.addCloseActionToDialog(dlg);

		if (mAppIcon != null) {
			final JLabel iconLabel = new JLabel(mAppIcon);
			iconLabel.setVerticalAlignment(JLabel.TOP);
			dlg.add(iconLabel, BorderLayout.LINE_START);
		}

		JPanel textPanel = new JPanel(new BorderLayout(GAP, GAP));
		dlg.add(textPanel, BorderLayout.CENTER);

		{
			final JLabel label = new JLabel(title);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			textPanel.add(label, BorderLayout.PAGE_START);
		}

		textPanel.add(new JLabel(StringUtils.wrapWithHTML(message, PARAGRAPH_WIDTH)), BorderLayout.CENTER);

		// makeLaunchButtonPanel sets mLaunchPurchaseButton, so it must be called before the
		// default-button check below.
		textPanel.add(makeLaunchButtonPanel(dlg, okToContinue), BorderLayout.PAGE_END);

		if (mLaunchPurchaseButton != null) {
			dlg.getRootPane().setDefaultButton(mLaunchPurchaseButton);
		}

		BorderUtils.addEmptyBorder((JComponent) dlg.getContentPane(), 16);

		dlg.pack();
		UiUtils.centerWindow(dlg);

		dlg.setVisible(true);
		
		dlg.dispose();
	}

	/**
	 * Without okToContinue, the left button reads "exit" and ends the process. The
	 * crippled-after-trial and read-only models offer "continue read-only"; other models offer
	 * "continue trial".
	 */
	private JPanel makeLaunchButtonPanel(final JDialog dlg, final boolean okToContinue) {
		JPanel panel = new JPanel(new BorderLayout());

		String continueText;

		if (okToContinue) {
			if (mLicenseModel == LicenseModel.fullFeaturedThenCrippled
					|| mLicenseModel == LicenseModel.readOnlyUntilRegistered) {
				continueText = mContinueReadOnlyButtonText;
			} else {
				continueText = mContinueTrialButtonText;
			}
		} else {
			continueText = AppRes.r.get("app.exit");
		}

		final JButton continueButton = new JButton(continueText);
		continueButton.addActionListener(e -> {
			dlg.setVisible(false);
			if (!okToContinue) {
				System.exit(0);
			}
		});

		// Deferred so the focus request runs after the dialog is shown.
		SwingUtilities.invokeLater(continueButton::requestFocusInWindow);

		if (!isExplicitReadOnly()) {
			mLaunchPurchaseButton = makePurchaseButton(dlg);
			mLaunchPurchaseButton.setDefaultCapable(true);
		} else {
			mLaunchPurchaseButton = null;
		}
		JButton registerButton = makeRegistrationButton(dlg);
		// A past test expiry date disables registering from this dialog.
		if (mTestExpiresDate != null) {
			if (mTestExpiresDate.compareTo(makeToday()) < 0) {
				registerButton.setEnabled(false);
			}
		}

		JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
		buttonPanel.add(registerButton);
		if (mLaunchPurchaseButton != null) {
			buttonPanel.add(mLaunchPurchaseButton);
		}
		panel.add(buttonPanel, BorderLayout.LINE_END);
		panel.add(continueButton, BorderLayout.LINE_START);

		return panel;
	}

	JButton makePurchaseButton(final JDialog dlg) {
		final JButton button = new JButton(mPurchaseButtonText);
		button.addActionListener(e -> showPurchasePage(dlg));
		return button;
	}

	/**
	 * Hides the launch dialog before opening the registration dialog, using the launch dialog's
	 * owner frame (the off-screen parent or null).
	 */
	private JButton makeRegistrationButton(JDialog dialog) {
		JButton button = new JButton(AppRes.r.get("app.registration"));
		button.addActionListener(e -> {
			dialog.setVisible(false);
			showRegistrationDialog((Frame) dialog.getOwner());
		});
		return button;
	}

	/**
	 * For keys without separate activation, the license key also serves as the activation key.
	 */
	public RegistrationValidity setRegistration(String regName, String regKey) {
		return setRegistration(regName, regKey, regKey);
	}

	/**
	 * Validates the activation key but stores the license key. The activation key is stored only
	 * when the module requires activation. Invalid or expired input leaves state and preferences
	 * unchanged; callers inspect the returned value.
	 */
	public RegistrationValidity setRegistration(String regName, String regKey, String activationKey) {
		RegistrationValidity regValidity;
		RegistrationModule regModule = getRegistrationModule();
		boolean requiresActivation = (regModule != null && regModule.requiresActivation());

		Calendar expires = new GregorianCalendar();
		regValidity = validateRegistration(activationKey, expires, regName);
		switch (regValidity) {
		case valid:
			mIsRegistered = true;
			mRegPrefs.put(LICENSE_KEY_PREF + "-" + mProductID + mRegEntrySuffix, regKey);
			mRegPrefs.put(REGISTERED_OWNER_PREF + "-" + mProductID + mRegEntrySuffix, regName);
			if (requiresActivation) {
				mRegPrefs.put(ACTIVATION_KEY_PREF + "-" + mProductID + mRegEntrySuffix, activationKey);
			}
			mUserName = regName;
			mLicenseKey = regKey;
			// Perpetual keys leave MONTH unset (see validateRegistration), so mExpires becomes
			// null.
			if (expires.isSet(Calendar.MONTH)) {
				mExpires = expires;
			} else {
				mExpires = null;
			}
			break;
		case invalid:
		case expired:
			break;
		}
		return regValidity;
	}

	public void showRegistrationDialog(Frame owner) {
		// Only fullFeaturedThenBlocked may not continue. safeToCancel is true for that model and
		// for the two read-only-style models, so only other models with no owner take the deferred
		// path.
		boolean okToContinue = mLicenseModel != LicenseModel.fullFeaturedThenBlocked;
		boolean readOnlyUntilRegistered = mLicenseModel == LicenseModel.fullFeaturedThenCrippled
				|| mLicenseModel == LicenseModel.readOnlyUntilRegistered;
		boolean safeToCancel = !okToContinue || readOnlyUntilRegistered;

		if (owner != null || safeToCancel) {
			RegistrationDialog dlg = new RegistrationDialog(owner, safeToCancel, this, mAppIcon);
			dlg.setVisible(true);
		} else {
			// In this branch safeToCancel is false, so the dialog is parented to the application's
			// top frame once the event queue runs.
			SwingUtilities.invokeLater(() -> {
                JFrame topJFrame = null;
                if (!safeToCancel) {
                    AbstractApplication abstractApplication = AbstractApplication.app();
                    topJFrame = abstractApplication.getTopJFrame();
                }
                RegistrationDialog dlg = new RegistrationDialog(topJFrame, safeToCancel, RegistrationManager.this, mAppIcon);
                dlg.setVisible(true);
            });
		}

		// For the blocked model, an expired trial with no registration ends the process after the
		// dialog.
		if (!okToContinue && !mIsRegistered && mTrialExpired) {
			System.exit(0);
		}
	}

	/**
	 * Deactivation request in flight, if any; cleared when it finishes, fails or is killed.
	 */
	private DeactivationHandler deactivationHandler = null;

	/**
	 * Returns true only when the local registration was removed during this call. If a stored
	 * activation key differs from the license key, the server deactivation runs in the background
	 * and local removal waits for it; if that request cannot start, the user chooses whether to
	 * remove locally anyway.
	 */
	boolean removeRegistration(Window dlg, RegistrationDialog.DialogInteraction dlgInteract) {

		boolean doRemove = true;

		RegistrationModule regModule = getRegistrationModule();
		boolean requiresActivation = (regModule != null && regModule.requiresActivation());

		String message = null;
		switch (mLicenseModel) {
		case freeForeverButCrippled:
		case fullFeaturedThenCrippled:
			if (requiresActivation) {
				message = AppRes.r.get("app.remove.license.warning.crippled");
			} else {
				message = AppRes.r.get("app.remove.registration.warning.crippled");
			}
			break;
		case fullFeaturedThenBlocked:
			if (requiresActivation) {
				message = AppRes.r.get("app.remove.license.warning.blocked");
			} else {
				message = AppRes.r.get("app.remove.registration.warning.blocked");
			}
			break;
		case readOnlyUntilRegistered:
			if (requiresActivation) {
				message = AppRes.r.get("app.remove.license.warning.crippled");
			} else {
				message = AppRes.r.get("app.remove.registration.warning.crippled");
			}
			break;
		}

		message = StringUtils.wrapWithHTML(message, 300);

		final int option = JOptionPane.showConfirmDialog(dlg, message, "", JOptionPane.OK_CANCEL_OPTION);
		switch (option) {
		case JOptionPane.OK_OPTION:
			if (dlgInteract != null) {
				String regKey = mRegPrefs.get(LICENSE_KEY_PREF + "-" + mProductID + mRegEntrySuffix, "");
				String regActKey;

				if (requiresActivation) {
					regActKey = mRegPrefs.get(ACTIVATION_KEY_PREF + "-" + mProductID + mRegEntrySuffix, "");
				} else {
					regActKey = "";
				}

				// Without activation, regActKey is empty and no server request is made.
				if (regKey.length() > 0 && regActKey.length() > 0 && !regKey.equals(regActKey)) {
					deactivationHandler = new DeactivationHandler(dlgInteract, dlg);
					if (deactivationHandler.start(regKey, regActKey)) {
						doRemove = false;
						dlgInteract.prepare();
					} else {
						deactivationHandler = null;
						String errMessage = AppRes.r.get("app.unable.to.remove.reg.from.server");
						int confirmOption = JOptionPane.showConfirmDialog(dlg, errMessage, "", JOptionPane.OK_CANCEL_OPTION);
						if (confirmOption == JOptionPane.CANCEL_OPTION) {
							doRemove = false;
						}
					}
				}
			}
			if (doRemove) {
				completeRemoveRegistration();
			}
			break;
		default:
			doRemove = false;
			break;
		}
		return doRemove;
	}

	/**
	 * Detaches the dialog instead of stopping the thread; run then skips its result handling
	 * because dlgInteract is null.
	 */
	void killRemoveRegistration() {
		if (deactivationHandler != null) {
			deactivationHandler.kill();
		}
	}

	/**
	 * A subscription session is logged out first, with failures only printed. Then the key, owner,
	 * activation and subscription token preferences are removed and the in-memory state is reset.
	 */
	void completeRemoveRegistration() {
		if (isSubscription()) {
			try {
				logout(mSubscription.getString(SUBSCRIPTION_SESSION_KEY), mRegModule.subscriptionPublicKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mRegPrefs.remove(LICENSE_KEY_PREF + "-" + mProductID + mRegEntrySuffix);
		mRegPrefs.remove(REGISTERED_OWNER_PREF + "-" + mProductID + mRegEntrySuffix);
		mRegPrefs.remove(ACTIVATION_KEY_PREF + "-" + mProductID + mRegEntrySuffix);
		mRegPrefs.remove(SUBSCRIPTION_PREF + "-" + mProductID);
		mIsRegistered = false;
		mTrialExpired = false;
		mSubscription = null;
		mPerkList = null;
	}

	/**
	 * start opens the connection on the calling thread; run reads the XML reply on a worker
	 * thread. An <action> element means the server released the activation; an <error> element
	 * shows its text and lets the user remove locally anyway.
	 */
	class DeactivationHandler implements Runnable {
		Thread thread;
		RegistrationDialog.DialogInteraction dlgInteract;
		URLConnection conn;
		Window parent;

		DeactivationHandler(RegistrationDialog.DialogInteraction dlgInteract, Window parent) {
			this.dlgInteract = dlgInteract;
			this.parent = parent;
		}

		@Override
		public void run() {
			try {
				FilterInputStream inStream = (FilterInputStream) conn.getContent();
				Document doc = XML.parseDocument(inStream);
				NodeList list = doc.getElementsByTagName("action");
				String actionStr = null;
				if (list != null && list.getLength() > 0) {
					Node act = list.item(0);
					actionStr = act.getTextContent().trim();
				}

				// After kill, dlgInteract is null, so the reply is ignored.
				if (dlgInteract != null) {
					if (actionStr != null) {
						completeRemoveRegistration();
                        dlgInteract.succeeded();
                        deactivationHandler = null;
						return;
					}

					list = doc.getElementsByTagName("error");
					String errorStr = null;
					if (list != null && list.getLength() > 0) {
						Node act = list.item(0);
						errorStr = act.getTextContent().trim();
					}
					if (errorStr != null) {
                        dlgInteract.failed();
                        deactivationHandler = null;
						int confirmOption = JOptionPane.showConfirmDialog(parent, errorStr, "", JOptionPane.OK_CANCEL_OPTION);
						if (confirmOption == JOptionPane.OK_OPTION) {
							completeRemoveRegistration();
						}
						return;
					}
				}
			} catch (ParserConfigurationException | SAXException | IOException ignored) {
			}
			// Reached after a read or parse failure, or when the reply holds neither element.
			if (dlgInteract != null) {
                dlgInteract.failed();
				String errMessage = AppRes.r.get("app.unable.to.remove.reg.from.server");
				int confirmOption = JOptionPane.showConfirmDialog(parent, errMessage, "", JOptionPane.OK_CANCEL_OPTION);
				if (confirmOption == JOptionPane.OK_OPTION) {
					completeRemoveRegistration();
				}
			}
            deactivationHandler = null;
		}

		/**
		 * The query sends the activation key as "remove" and the license key as "key". Connecting
		 * before the thread starts means connection failures come back as false rather than
		 * through run.
		 */
		boolean start(String regKey, String regActKey) {
			boolean success = false;
			try {
				URL baseURL = getRegistrationModule().activationURL();
				URL url = new URL(baseURL.toString() + "?remove=" + regActKey + "&key=" + regKey);
				conn = url.openConnection();
				conn.addRequestProperty("User-Agent", getUserAgent());
				conn.connect();
				thread = new Thread(this);
				thread.start();
				success = true;
			} catch (Exception ignored) {
			}
			return success;
		}

		void kill() {
			if (dlgInteract != null) {
				dlgInteract.failed();
				dlgInteract = null;
			}
            deactivationHandler = null;
		}
	}

	/**
	 * Checks run in order: decoding, product ID, version range, owner. Only after all pass is the
	 * expires out-parameter filled in. mIsTrialKey changes only on a valid result.
	 */
	private RegistrationValidity validateRegistration(String regKey, Calendar expires, String userName) {
		assert expires != null;

		LicenseKey lk = new LicenseKey();
		LicenseData ld = lk.decodeRevised(userName, regKey);
		if (ld == null) {
			return RegistrationValidity.invalid;
		}
		if (ld.getProductID() != mProductID) {
			return RegistrationValidity.invalid;
		}
		byte version = ld.getVersion();
		if (version < mMinVersion || version > mMaxVersion) {
			return RegistrationValidity.invalid;
		}
		if (!ld.isOwnerValid()) {
			return RegistrationValidity.invalid;
		}

		Calendar today = makeToday();
		// An expiry day of 0 means the key never expires, unless a past test expiry date is
		// configured.
		if (ld.getExpiryDay() == 0) { // perpetual license
			if (mTestExpiresDate != null) {
				if (mTestExpiresDate.compareTo(today) < 0) {
					expires.set(mTestExpiresDate.get(Calendar.YEAR), mTestExpiresDate.get(Calendar.MONTH),
							mTestExpiresDate.get(Calendar.DATE));
					return RegistrationValidity.expired;
				}
			}
			// Clearing first leaves MONTH unset, which callers read as "no expiry".
			expires.clear();
			expires.set(Calendar.YEAR, 2048); // far-off year stands for no expiry
			mIsTrialKey = false;
			return RegistrationValidity.valid;
		} else { // normal license
			// Months are 1-based in the key. Both dates are compared by their time, so a key
			// ending today is not before today and stays valid.
			expires.set(ld.getFullYear(), ld.getExpiryMonth() - 1, ld.getExpiryDay());
			if (expires.compareTo(today) < 0) {
				return RegistrationValidity.expired;
			}
			mIsTrialKey = ld.getSourceID() == SOURCE_ID_TRIAL;
			return RegistrationValidity.valid;
		}
	}

	/**
	 * Returns false when there is no public key, no stored token, a bad signature, or an expired
	 * or invalid session. A token carrying the "basic" perk skips the server while it is unexpired
	 * and its check date is not before today. Connection errors fall back to the cached token
	 * within the grace limit.
	 */
	private boolean acquireSubscription(Class<?> launchClass, RegistrationModule regModule) {

		boolean keepGoing;
		int result;

		byte[] publicKeyData = mRegModule.subscriptionPublicKey();
		if (publicKeyData == null) {
			return false;
		}

		String tokenStr = mRegPrefs.get(SUBSCRIPTION_PREF + "-" + mProductID, "");
		if (tokenStr.equals("")) {
			return false;
		}

		JSONObject json = new JSONObject(tokenStr);

		if (!verifySubscriptionSignature(json, publicKeyData)) {
			return false;
		}

		List<String> perks;
		{
			long nbrDays = 0;
			boolean foundExpires = true;
			String perkStr = json.getString("perk");
			if (perkStr != null) {
				perks = Arrays.asList(perkStr.split(":"));
			} else {
				perks = new ArrayList<>();
			}
			if (perks.contains("basic")) {
				String expiryStr = json.getString("expires");
				if (!expiryStr.equals("auto")) {
					nbrDays = stringDateToDays(expiryStr);
				}
				if (foundExpires) {
					if (nbrDays < 0) {
						foundExpires = false;
					}
				}
				if (foundExpires) {
					Calendar checkCal = getSubscriptionCheckDate(mRegPrefs);
					// validateSession stores tomorrow as the check date. A token validated today
					// is therefore trusted offline today and tomorrow, and is re-checked on the
					// day after.
					if (!checkCal.before(stripTimeOfDay(new GregorianCalendar()))) {
						mSubscription = json;
						mIsRegistered = true;
						mPerkList = null;
						return true;
					}
				}
			}
		}

		result = validateSession(json.getString(SUBSCRIPTION_SESSION_KEY), publicKeyData);
		switch (result) {
		case VALID_SESSION:
			mIsRegistered = true;
			break;
		case EXPIRED_SUBSCRIPTION:
			clearSessionKeys();
			showExpired();
			return false;
		case INVALID_SESSION:
			clearSessionKeys();
			return false;
		case SERVER_ERROR:
			showServerMessage(true);
			return false;
		case CONNECTION_ERROR:
			String nextCheck = json.getString("nextcheck");
			long nbrDays = stringDateToDays(nextCheck);
			// Example: "nextcheck" 3 days ahead with a limit of 7 gives mDisconnectedDays 4 and
			// registered; 10 days ahead gives 0 but is still registered; a passed "nextcheck"
			// gives -1 without registering.
			if (nbrDays >= 0) {
				if (nbrDays <= mBadConnectionDays) {
					mDisconnectedDays = (int) nbrDays + 1;
				} else {
					mDisconnectedDays = 0;
				}
				mIsRegistered = true;
			} else {
				mDisconnectedDays = -1;
			}
			mSubscription = json;
			mPerkList = null;
			break;
		}
		keepGoing = true;
		return keepGoing;
	}

	/**
	 * The server's time is read as GMT. ChronoUnit counts only whole days, truncating toward zero:
	 * an expiry 36 hours ahead gives 1, 12 hours ago gives 0, and 30 hours ago gives -1.
	 */
	private long stringDateToDays(String expiryStr) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z");
		ZonedDateTime exp = ZonedDateTime.parse(expiryStr + " GMT", formatter);
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Etc/GMT"));
		return ChronoUnit.DAYS.between(now, exp);

	}

	/**
	 * Converts the URL-safe Base64 alphabet to the standard one before decoding the UTF-8 JSON.
	 * The token needs a valid signature and a "session" field. Any exception, a bad signature or a
	 * missing session does nothing.
	 */
	public void processBase64Session(String sessionStr) {
		try {
			String b64Str = sessionStr.replace('-', '+').replace('_', '/');
			Base64Decoder decoder = new Base64Decoder();
			byte[] jsonData = decoder.decode(b64Str);
			String tokenStr = new String(jsonData, StandardCharsets.UTF_8);
			JSONObject json = new JSONObject(tokenStr);
			if (verifySubscriptionSignature(json, mRegModule.subscriptionPublicKey()) && json.has("session")) {
				boolean is_valid = true;
				String expiryStr = json.getString("expires");
				// An "auto" expiry counts as one day left, so it always passes.
				long nbrDays = expiryStr.equals("auto") ? 1 : stringDateToDays(expiryStr);
				if (nbrDays < 0) {
					is_valid = false;
				}

				if (is_valid) {
					boolean wasCrippled = isCrippled();
					// A registered key counts as "all-perks" and no license counts as empty, for
					// comparison with the new perks.
					String oldPerks = mSubscription != null ? mSubscription.getString("perk")
							: (isRegistered() ? "all-perks" : "");
					boolean unchangedFeatures = AbstractApplication.app().sameFeatureSets(oldPerks,
							json.getString("perk"));
					mSubscription = json;
					mPerkList = null;
					mRegPrefs.put(SUBSCRIPTION_PREF + "-" + mProductID, tokenStr);
					completeSubscriptionSetup();
					// Asks for a refresh on close only after startup, and only when the app was
					// crippled or its feature set changed.
					LicenseSelectDialog.closeDialog(mDidFirstTimeThru && (wasCrippled || !unchangedFeatures));
					return;
				}
				LicenseSelectDialog.goBack(AppRes.r.get("app.subscription.expired.contact.support"));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Format: name/version Java/javaVersion (platform name).
	 */
	private String getUserAgent() {
		return mAppName + "/" + mAppVersion + " Java/" + System.getProperty("java.version") + " ("
				+ Platform.getPlatform().getExtendedPlatformName() + ")";
	}

	/**
	 * Posts a session_validate command and expects a signed JSON reply. An unsigned reply gives
	 * INVALID_SESSION. A signed reply with a session gives VALID_SESSION or EXPIRED_SUBSCRIPTION,
	 * and one without a session gives SERVER_ERROR. A non-200 status or any exception gives
	 * CONNECTION_ERROR.
	 */
	public int validateSession(String sessionToken, byte[] publicKeyData) {
		int error = 0;
		int retVal = EXPIRED_SUBSCRIPTION;
		try {
			HttpURLConnection conn = (HttpURLConnection) NetUtils
					.openConnectionMaybeProxy(new URL(mRegModule.subscriptionURL()), mRegModule.getProxy());
			conn.setRequestMethod("POST");
			conn.addRequestProperty("User-Agent", getUserAgent());
			conn.setDoOutput(true);

			JSONObject json = new JSONObject();
			json.put("cmd", "session_validate");
			json.put("version", REGISTRATION_API_VERSION);
			json.put(SUBSCRIPTION_SESSION_KEY, sessionToken);
			json.put("product_id", mProductID);
			json.put("platform", Platform.getPlatform().getExtendedPlatformName());
			json.put("lang_code", mUILang);
			String jsonStr = json.toString();

			byte[] data = jsonStr.getBytes(Charset.forName("UTF-8"));
			// Fixed-length streaming needs the byte count of the UTF-8 body, which can exceed its
			// character count.
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setReadTimeout(15000);
			conn.connect();
			conn.getOutputStream().write(data);

			Object outData = conn.getContent();

			if (conn.getResponseCode() == 200) {
				FilterInputStream is_is = (FilterInputStream) outData;

				String result = new String(is_is.readAllBytes());
				JSONObject responseJSON = new JSONObject(result);
				if (!verifySubscriptionSignature(responseJSON, publicKeyData)) {
					retVal = INVALID_SESSION;
				} else if (responseJSON.has(SUBSCRIPTION_SESSION_KEY)) {
					boolean is_valid = true;
					String expiryStr = responseJSON.getString("expires");
					long nbrDays = expiryStr.equals("auto") ? 1 : stringDateToDays(expiryStr);
					if (nbrDays < 0) {
						is_valid = false;
						retVal = EXPIRED_SUBSCRIPTION;
					}

					if (is_valid) {
						// Persists the fresh token and sets tomorrow as the next check date, which
						// enables the offline path in acquireSubscription.
						mRegPrefs.put(SUBSCRIPTION_PREF + "-" + mProductID, result);
						try {
							mRegPrefs.sync();
						} catch (BackingStoreException e) {
							e.printStackTrace();
						}
						mSubscription = responseJSON;
						mPerkList = null;
						GregorianCalendar checkCal = new GregorianCalendar();
						checkCal.add(GregorianCalendar.DAY_OF_MONTH, 1);
						BitMask<DateEncoderField> encoder = getDateEncoder();
						setSubscriptionCheckDate(checkCal, encoder, mRegPrefs, getSubscriptionCheckDateKey());
						retVal = VALID_SESSION;
					}
				} else {
					// A signed reply without a session carries the server's numeric error and
					// message.
					mServerErrorCode = responseJSON.getInt("error");
					mServerErrorMessage = responseJSON.getString("message");
					retVal = SERVER_ERROR;
				}
			} else {
				error = ERROR_CONNECTION_ERROR;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			error = ERROR_CONNECTION_ERROR;
		}
		if (error == ERROR_CONNECTION_ERROR) {
			mServerErrorCode = ERROR_CONNECTION_ERROR;
			mServerErrorMessage = AppRes.r.get("app.sub.connect.error");
			retVal = CONNECTION_ERROR;
		}
		return retVal;
	}

	/**
	 * Requires an active subscription, since the session token is read from mSubscription.
	 */
	public boolean refreshSession() {
		byte[] publicKeyData = mRegModule.subscriptionPublicKey();
		if (publicKeyData == null) {
			return false;
		}

		int result = validateSession(mSubscription.getString(SUBSCRIPTION_SESSION_KEY), publicKeyData);
		if (result == VALID_SESSION) {
			return true;
		}
		return false;
	}

	/**
	 * A subscription replaces any key, so the key, owner and activation preferences are removed
	 * and synced.
	 */
	public void completeSubscriptionSetup() {
		mIsRegistered = true;
		mRegPrefs.remove(LICENSE_KEY_PREF + "-" + mProductID + mRegEntrySuffix);
		mRegPrefs.remove(REGISTERED_OWNER_PREF + "-" + mProductID + mRegEntrySuffix);
		mRegPrefs.remove(ACTIVATION_KEY_PREF + "-" + mProductID + mRegEntrySuffix);
		try {
			mRegPrefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the email and password in the JSON body. Every failure, including the
	 * RegistrationExceptions raised inside, is rethrown as a new RegistrationException carrying
	 * the message. Success stores the token and registers the app but sets no check date.
	 */
	public void login(String userEmail, char[] userPwd, byte[] publicKeyData) throws RegistrationException {
		try {
			HttpURLConnection conn;
			conn = (HttpURLConnection) NetUtils.openConnectionMaybeProxy(new URL(mRegModule.subscriptionURL()),
					mRegModule.getProxy());
			conn.setRequestMethod("POST");
			conn.addRequestProperty("User-Agent", getUserAgent());
			conn.setDoOutput(true);

			JSONObject json = new JSONObject();
			json.put("cmd", "login");
			json.put("version", REGISTRATION_API_VERSION);
			json.put("email", userEmail);
			json.put("pwd", new String(userPwd));
			json.put("product_id", mProductID);
			json.put("platform", Platform.getPlatform().getExtendedPlatformName());
			json.put("lang_code", mUILang);
			String jsonStr = json.toString();

			byte[] data = jsonStr.getBytes(Charset.forName("UTF-8"));
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setReadTimeout(15000);
			conn.connect();
			conn.getOutputStream().write(data);

			Object outData = conn.getContent();

			if (conn.getResponseCode() != 200) {
				throw new RegistrationException(AppRes.r.get("app.sub.connect.error"));
			}
			FilterInputStream is_is = (FilterInputStream) outData;
			String result = new String(is_is.readAllBytes());
			JSONObject responseJSON = new JSONObject(result);
			if (!verifySubscriptionSignature(responseJSON, publicKeyData)) {
				throw new RegistrationException(AppRes.r.get("app.server.error"));
			} else if (responseJSON.has(SUBSCRIPTION_SESSION_KEY)) {
				boolean is_valid = true;
				String expiryStr = responseJSON.getString("expires");
				long nbrDays = expiryStr.equals("auto") ? 1 : stringDateToDays(expiryStr);
				if (nbrDays < 0) {
					is_valid = false;
					throw new RegistrationException(AppRes.r.get("app.subscription.expired"));
				}

				if (is_valid) {
					mRegPrefs.put(SUBSCRIPTION_PREF + "-" + mProductID, result);
					try {
						mRegPrefs.sync();
					} catch (BackingStoreException e) {
						e.printStackTrace();
					}
					mSubscription = responseJSON;
					mPerkList = null;
					mIsRegistered = true;
				}
			} else {
				String message = String.valueOf(responseJSON.get("message")) + " ("
						+ String.valueOf(responseJSON.get("error")) + ")";
				RegistrationException ex = new RegistrationException(message);
				throw ex;
			}
		} catch (Exception e) {
			RegistrationException ex = new RegistrationException(e.getMessage());
			throw ex;
		}
	}

	/**
	 * Ends the session on the server only; the caller clears local state.
	 */
	public void logout(String sessionToken, byte[] publicKeyData) throws RegistrationException {
		try {
			HttpURLConnection conn;
			conn = (HttpURLConnection) NetUtils.openConnectionMaybeProxy(new URL(mRegModule.subscriptionURL()),
					mRegModule.getProxy());
			conn.setRequestMethod("POST");
			conn.addRequestProperty("User-Agent", getUserAgent());
			conn.setDoOutput(true);

			JSONObject json = new JSONObject();
			json.put("cmd", "logout");
			json.put("version", REGISTRATION_API_VERSION);
			json.put(SUBSCRIPTION_SESSION_KEY, sessionToken);
			json.put("product_id", mProductID);
			json.put("lang_code", mUILang);
			String jsonStr = json.toString();

			byte[] data = jsonStr.getBytes(Charset.forName("UTF-8"));
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setReadTimeout(15000);
			conn.connect();
			conn.getOutputStream().write(data);

			Object outData = conn.getContent();

			if (conn.getResponseCode() != 200) {
				throw new RegistrationException(AppRes.r.get("app.sub.connect.error"));
			}
			FilterInputStream is_is = (FilterInputStream) outData;
			String result = new String(is_is.readAllBytes());
			JSONObject responseJSON = new JSONObject(result);
			if (!verifySubscriptionSignature(responseJSON, publicKeyData)) {
				throw new RegistrationException(AppRes.r.get("app.server.error"));
			}
		} catch (Exception e) {
			RegistrationException ex = new RegistrationException(e.getMessage());
			throw ex;
		}
	}

	/**
	 * Inner class, so each instance is tied to a RegistrationManager.
	 */
	public class RegistrationException extends Exception {
		private static final long serialVersionUID = 1L;

		public RegistrationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Sorts the field names and joins the values of every field except "sig" with no separator.
	 * Example: {"a":"1","b":"x"} signs "1x". That UTF-8 text is checked with SHA256withRSA against
	 * the Base64 "sig" and an X.509-encoded public key; any exception, including a missing
	 * signature, gives false.
	 */
	private boolean verifySubscriptionSignature(JSONObject json, byte[] publicKeyData) {
		boolean valid = true;
		try {
			String sig = null;
			StringBuilder fields = new StringBuilder();
			Object[] keys = json.keySet().toArray();
			Arrays.sort(keys);
			for (Object key2 : keys) {
				if (key2.equals("sig")) {
					sig = json.getString("sig");
				} else {
					fields.append(json.optString((String) key2));
				}
			}
			byte[] rawData = fields.toString().getBytes(StandardCharsets.UTF_8);
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFact.generatePublic(new X509EncodedKeySpec(publicKeyData));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(rawData, 0, rawData.length);

			Base64Decoder decoder = new Base64Decoder();
			valid = verifier.verify(decoder.decode(sig));
		} catch (Exception ignored) {
			valid = false;
		}
		return valid;
	}

	/**
	 * A missing or unreadable value gives yesterday, which is before today and so forces a server
	 * check. Unlike the trial date, there is no upper limit on a stored future date.
	 */
	private Calendar getSubscriptionCheckDate(Preferences prefs) {
		String text = prefs.get(getSubscriptionCheckDateKey(), "");
		BitMask<DateEncoderField> encoder = getDateEncoder();
		GregorianCalendar decodedDate;
		if (text.length() == 0) {
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			return stripTimeOfDay(calendar);
		}
		boolean looks_valid = Armorer.deArmor(text, encoder, 7, 8);
		int year = encoder.getIntValue(DateEncoderField.year);
		int month = encoder.getIntValue(DateEncoderField.month);
		int day = encoder.getIntValue(DateEncoderField.day);
		int checksum = encoder.getIntValue(DateEncoderField.checksum);
		decodedDate = new GregorianCalendar(year, month - 1, day);
		if (looks_valid && (checksum != (year + month + day))) {
			looks_valid = false;
		}

		if (!looks_valid) {
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			return stripTimeOfDay(calendar);
		}
		return decodedDate;
	}

	/**
	 * Same encoding as setTrialExpiration, stored under the subscription check key.
	 */
	private static void setSubscriptionCheckDate(Calendar date, BitMask<DateEncoderField> encoder, Preferences prefs,
			String tamperCheckKey) {
		int year = date.get(GregorianCalendar.YEAR);
		int month = date.get(GregorianCalendar.MONTH) + 1;
		int day = date.get(GregorianCalendar.DAY_OF_MONTH);
		encoder.setMask(DateEncoderField.year, year);
		encoder.setMask(DateEncoderField.month, month);
		encoder.setMask(DateEncoderField.day, day);
		encoder.setMask(DateEncoderField.checksum, (year + month + day));
		prefs.put(tamperCheckKey, Armorer.armor(encoder, 8, 7));
	}

	/**
	 * Drops the stored token and check date so the next launch cannot use the offline path.
	 */
	void clearSessionKeys() {
		mRegPrefs.remove(SUBSCRIPTION_PREF + "-" + mProductID);
		mRegPrefs.remove(getSubscriptionCheckDateKey());
		try {
			mRegPrefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		mSubscription = null;
		mPerkList = null;
	}

	/**
	 * Example: mMaxVersion 2 gives "subscription.check.2".
	 */
	private String getSubscriptionCheckDateKey() {
		if (mMaxVersion > 1) {
			return SUBSCRIPTION_CHECK_PREF + "." + mMaxVersion;
		}
		return SUBSCRIPTION_CHECK_PREF;
	}
}
