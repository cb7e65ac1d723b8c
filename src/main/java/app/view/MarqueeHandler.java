package app.view;

/**
 * Takes over the mouse where the pointer hovers over something it handles. This handler
 * handles nothing; subclasses say where they act by returning events from createEvent.
 */
public class MarqueeHandler extends MouseTool {
  /** The event for the hover at the world point, or null where this handler does not act. */
  public MarqueeEvent createEvent(GridContext view, double x, double y, HitResult hit) {
    return null;
  }

  /** Whether the handler takes the event. */
  public boolean handle(MarqueeEvent event) {
    // A subclass that only overrides createEvent is taken up exactly where createEvent returns an
    // event.
    return event != null;
  }

  public void mouseReleased(double x, double y) {
    // A release always ends this handler and hands the events back to any mode that ran it.
    stop();
  }
}
