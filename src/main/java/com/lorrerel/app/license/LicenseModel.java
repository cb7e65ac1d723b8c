package com.lorrerel.app.license;

/**
 * Describes how an app is to behave based on its registration status and, for
 * some models, on whether its trial period has expired.
 */
public enum LicenseModel
{
  /**
   * This corresponds to a freemium app. The app <em>isCrippled</em> if and only if
   * <em>registered</em> is <em>false</em>.
   */
  freeForeverButCrippled,
  
  /**
   * The unregistered app is fully functional until the trial period expires,
   * after which it <em>isCrippled</em> until registered.
   */
  fullFeaturedThenCrippled,
  
  /**
   * Fully functional while the trial period is active. An unregistered app
   * <em>isCrippled</em> once the trial period has expired.
   */
  fullFeaturedThenBlocked,
  
  /**
   * The app <em>isCrippled</em> if and only if <em>registered</em> is
   * <em>false</em>.
   */
  readOnlyUntilRegistered;
  
  /**
   * Determine if the app is crippled based on the current state of the app.
   * 
   * @param registered
   *          {@code true} if the app is registered {@code false} if the app is not registered.
   * @param trialExpired
   *          {@code true} if the app is evaluating and the trial period has expired, otherwise {@code false}.
   *          Ignored for {@link #freeForeverButCrippled} and {@link #readOnlyUntilRegistered}.
   * @return {@code true} if the app is crippled. Otherwise {@code false}.
   */
  public boolean isCrippled(boolean registered, boolean trialExpired)
  {
    // Both trial-based models share one rule; only what the app does once crippled differs, and
    // that is decided elsewhere.
    switch (this)
    {
      case freeForeverButCrippled:
      case readOnlyUntilRegistered:
        return !registered;
        
      case fullFeaturedThenCrippled:
      case fullFeaturedThenBlocked:
        // A registered app is never crippled, whether or not its trial has expired.
        return !registered && trialExpired;
        
      default:
        // Reached only if a constant is added without a case here, so a new model fails loudly
        // instead of defaulting to crippled or uncrippled.
        throw new AssertionError("Case not handled: " + this);
    }
  }
}
