/*
 * Checks a fixed-point field's document filter. Text set into the field is cut to the set number
 * of decimals, and an insert that would add a decimal or a sign is refused. The filter is taken
 * from the field's PlainDocument, so its decimal places can be changed between steps.
 */
package com.lorrerel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

class FixedPointTextFilterTest {
  @Test
  void numbersSetIntoTheFieldAreCutToItsDecimals() throws Exception {
    JTextField field = FixedPointTextFilter.createFixedPointOnlyField(0, 6);
    field.setText("536");
    // With no decimals allowed, a whole number passes unchanged.
    assertEquals("536", field.getText());

    ((FixedPointTextFilter) ((PlainDocument) field.getDocument()).getDocumentFilter()).setDecimalPlaces(3);
    field.setText(Float.toString(536f / 72f)); // 7.4444447
    // The text is cut, not rounded: 7.4444447 keeps three decimals as 7.444.
    assertEquals("7.444", field.getText());

    field.getDocument().insertString(field.getText().length(), "1", null); // a fourth decimal is refused
    field.getDocument().insertString(0, "-", null); // so is a sign
    assertEquals("7.444", field.getText());

    ((FixedPointTextFilter) ((PlainDocument) field.getDocument()).getDocumentFilter()).setDecimalPlaces(0);
    field.setText("12.5");
    // With zero decimals, both the point and what follows it are dropped, so 12.5 becomes 12.
    assertEquals("12", field.getText());
  }
}
