/*
 * Supplies registration answers for an edition with no in-app registration or activation, so those
 * queries return false or null. Purchase, account and subscription queries read string resources,
 * and the proxy comes from the application settings. The purchase URL and label both branch on
 * couldUpgrade, so they switch together when the feature sets change.
 */
package com.lannetia.app.edition;

import com.lorrerel.app.AppRes;
import com.lorrerel.app.ProxyInfo;
import com.lorrerel.app.license.RegistrationManager;
import com.lorrerel.app.license.RegistrationModule;
import com.lorrerel.coder.Base64Decoder;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.swing.JDialog;

class DebugRegististrationModule implements RegistrationModule {
	public DebugRegististrationModule() {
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
		// True when the application holds feature set 1 but not feature set 2; purchaseURL then
		// picks the upgrade resource over the purchase resource.
		return appMgr.hasFeatureSet(1) && !appMgr.hasFeatureSet(2); 
	}
	
	@Override
	public String purchaseURL(String editionKey) {
		return FLRes.r.get(couldUpgrade() ? "fl.pro.upgrade" : "fl.pro.purchase");
	}
	
	@Override
	public String purchaseLabel(String editionKey) {
		return FLRes.r.get(couldUpgrade() ? FLRes.r.get("fl.upgrade.to.pro") : AppRes.r.get("app.purchase.now")); 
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
		Base64Decoder decoder = new Base64Decoder();
		// The resource text is Base64-decoded into raw key bytes, with a new decoder made on each
		// call.
		byte[] publicKey = decoder.decode(FLRes.r.get("fl.subscription.publickey"));
		return publicKey;
	}
	
	@Override
	public Proxy getProxy() {
		ProxyInfo proxyInfo = ((FLApplication)FLApplication.app()).getSettings();
		
		Proxy proxy = Proxy.NO_PROXY;
		
		if (proxyInfo != null) {
			String proxyServer = proxyInfo.getProxyServer();
			
			// A null or empty server name leaves NO_PROXY. A set name with port 8080 gives an HTTP
			// proxy to that host on port 8080.
			if ((proxyServer != null) && (proxyServer.length() > 0)) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyInfo.getProxyPort()));
			}
		}
		
		return proxy;
	}
}
