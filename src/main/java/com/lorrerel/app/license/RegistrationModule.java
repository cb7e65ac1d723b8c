/*
 * Interface a RegistrationManager's module implements; it reports activation and upgrade options
 * and supplies the purchase and profile URLs and the subscription public key that
 * RegistrationDialog uses.
 */
package com.lorrerel.app.license;

import java.net.Proxy;
import java.net.URL;

import javax.swing.JDialog;

public interface RegistrationModule {
  boolean registerApplication(JDialog owner, RegistrationManager manager) throws ClassNotFoundException;
  boolean useInAppRegistration();
  boolean requiresActivation();
  URL activationURL();
  boolean couldUpgrade();
  String purchaseURL(String keycode);
  String purchaseLabel(String keycode);
  String profileURL();
  String loginURL();
  String subscriptionURL();
  byte[] subscriptionPublicKey();
  Proxy getProxy();
}
