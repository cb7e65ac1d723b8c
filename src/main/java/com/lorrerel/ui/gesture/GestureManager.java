package com.lorrerel.ui.gesture;

import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.recognizer.GestureRecognizer;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the mouse and key events of the canvases it listens to into gestures. While no gesture
 * runs, each event is offered to the recognizers in order; a handler one of them returns is begun
 * with the event, and if it goes on it gets every later event until it is done. A handler that is
 * done at once lets the event go on to the remaining recognizers.
 */
public class GestureManager implements MouseListener, MouseMotionListener, KeyListener {
  private final List<GestureRecognizer> mRecognizers = new ArrayList<>();
  private GestureHandler mActiveHandler;

  public void addRecognizer(GestureRecognizer recognizer) {
    mRecognizers.add(recognizer);
  }

  /** Adds the recognizer ahead of all others, so it sees each event first. */
  public void addRecognizerToFront(GestureRecognizer recognizer) {
    mRecognizers.add(0, recognizer);
  }

  /** Drops all recognizers, cancelling the gesture under way. */
  public void clearRecognizers() {
    // Cancelled first, so the running gesture is undone before its recognizer goes away.
    cancelGesture();
    mRecognizers.clear();
  }

  /** Ends the gesture under way, undoing what it did so far. */
  public void cancelGesture() {
    if (mActiveHandler != null) {
      GestureHandler handler = mActiveHandler;
      // Cleared before cancel, so a call back into this manager from cancel finds no gesture
      // running and cannot cancel it twice.
      mActiveHandler = null;
      handler.cancel();
    }
  }

  /** Routes the event to the gesture under way, or offers it to the recognizers. */
  public void dispatch(AWTEvent event) {
    if (mActiveHandler != null) {
      // The event that ends a gesture is not offered to the recognizers; the next one is.
      if (!mActiveHandler.handle(event))
        mActiveHandler = null;
      return;
    }
    // Offered from a copy, so a recognizer or handler may change the list while the event is
    // offered.
    for (GestureRecognizer recognizer : new ArrayList<>(mRecognizers)) {
      GestureHandler handler = recognizer.recognize(event);
      // A null handler, or one whose begin is false, lets the next recognizer see the same event.
      if (handler != null && handler.begin(event)) {
        mActiveHandler = handler;
        return;
      }
    }
  }

  /**
   * Every listener method hands its event to dispatch unchanged.
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    dispatch(e);
  }

  @Override
  public void keyTyped(KeyEvent e) {
    dispatch(e);
  }

  @Override
  public void keyPressed(KeyEvent e) {
    dispatch(e);
  }

  @Override
  public void keyReleased(KeyEvent e) {
    dispatch(e);
  }
}
