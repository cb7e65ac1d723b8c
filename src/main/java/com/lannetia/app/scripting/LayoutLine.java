package com.lannetia.app.scripting;

import com.lorrerel.ui.text.AutoLayout;

import org.python.core.PyFloat;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/** One laid-out line of an element's text: where it starts in the text, its length and its position. */
public class LayoutLine {
  private final int start;
  private final int count;
  private final PyTuple position;

  public LayoutLine(AutoLayout.Line line) {
    start = line.getStart();
    count = line.getCount();
    // x and y are read once here, so the tuple does not follow later changes to the line.
    position = new PyTuple(new PyObject[] { new PyFloat(line.getPosition().x), new PyFloat(line.getPosition().y) });
  }

  public int getStart() {
    return start;
  }

  public int getCount() {
    return count;
  }

  /** (x, y) of the line's baseline start. */
  public PyTuple getPosition() {
    return position;
  }
}
