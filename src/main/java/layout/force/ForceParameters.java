package layout.force;

/**
 * Settings of a force step: whether it runs and the space it keeps between nodes.
 */
public class ForceParameters {
  private boolean enabled = true;
  private double nodeSpacing = 40;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public double getNodeSpacing() {
    return nodeSpacing;
  }

  public void setNodeSpacing(double nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }
}
