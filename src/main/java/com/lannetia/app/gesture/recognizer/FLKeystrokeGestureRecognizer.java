/*
 * Turns key events into direct document edits or into gesture handlers for delete, inline edit and
 * clearing the copy set. A KEY_PRESSED event passes through two independent switches. The first
 * runs without Shift and handles Delete/Backspace, Tab and Escape. The second runs without Shift
 * or the menu shortcut key and handles edge weight and driver confidence, magnify, dark mode and
 * entity quick capture. KEY_TYPED events zoom on '<' and '>' and handle menu-shortcut deletion.
 * Only the handler-creating cases return non-null; direct edits return null.
 */
package com.lannetia.app.gesture.recognizer;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.ObjectUtils;
import com.lorrerel.graph.EID;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.recognizer.GestureRecognizer;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.gesture.handler.FLClearCopysetGestureHandler;
import com.lannetia.app.gesture.handler.FLDeleteGestureHandler;
import com.lannetia.app.gesture.handler.FLInlineEditGestureHandler;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Set;

public class FLKeystrokeGestureRecognizer extends GestureRecognizer {
	private FLDocumentController	controller;

	public FLKeystrokeGestureRecognizer(final GestureManager manager, final FLDocumentController controller) {
		super(manager);
		
		this.controller = controller;
	}

	@Override
	public GestureHandler recognize(final AWTEvent event) {
		GestureHandler gestureHandler = null;
		
		if (event.getID() == KeyEvent.KEY_PRESSED) {
			KeyEvent keyEvent = (KeyEvent)event;
			int keyCode = keyEvent.getKeyCode();
			int mod = keyEvent.getModifiersEx();
			if ((mod & KeyEvent.SHIFT_DOWN_MASK) == 0) {
				switch (keyCode) {
					case KeyEvent.VK_BACK_SPACE:
					case KeyEvent.VK_DELETE: {
						// When checkNotCrippled fails, Delete/Backspace does nothing.
						if (FLApplication.checkNotCrippled()) {
							// Platform menu shortcut mask from the toolkit; its state is passed on
							// to the delete handler.
							boolean menuShortcutDown = (mod & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
							gestureHandler = new FLDeleteGestureHandler(manager(), controller, menuShortcutDown);
						}
						break;
					}
					case KeyEvent.VK_TAB: {
						// Tab acts only with no modifiers at all.
						if (mod == 0) {
							FLDocument doc = controller.myDocument();
							EID singleSelectedElementEid = doc.singleSelectedElement();
							if (singleSelectedElementEid != null) {
								if (FLApplication.checkNotCrippled()) {
									// inline edit...
									if (doc.canElementInlineEdit(singleSelectedElementEid)) {
										EID eid = doc.singleSelectedElement();
										// The single selection is read again after the inline-edit
										// check, and the handler is created only if it still names
										// the same element.
										if (ObjectUtils.same(singleSelectedElementEid, eid)) {
											gestureHandler = new FLInlineEditGestureHandler(manager(), singleSelectedElementEid, controller);
										}
									} else {
										// give focus to notes field
										doc.myDocumentController().myWindow().giveFocusToNoteField(false);
									}
								}
							} else {
								// With no single selected element, the selection narrows to an
								// entity only if exactly one entity is in it. Example: {entity A,
								// edge e} selects A; {A, B} or no entities leave it unchanged.
								Set<EID> sel = doc.selection();
								if (sel != null) {
									// select the entity if exactly one entity is selected
									
									EID eidToSelect = null;
									for (EID eid : sel) {
										if (doc.isEntity(eid)) {
											if (eidToSelect != null) {
												// more than one entity was selected
												eidToSelect = null;
												break;
											} else {
												eidToSelect = eid;
											}
										}
									}
									if (eidToSelect != null) {
										// select only one entity
										doc.setSelection(eidToSelect);
									}
								}
							}
						}
						break;
					}
					case KeyEvent.VK_ESCAPE: {
						if (FLApplication.checkNotCrippled()) {
							gestureHandler = new FLClearCopysetGestureHandler(manager());
						}
						break;
					}
				}
			}
			
			
			// Runs for the same event after the first switch, independently of it, but also skips
			// the menu shortcut key so that shortcut combinations are not taken as edits.
			if ((mod & KeyEvent.SHIFT_DOWN_MASK) == 0 && (mod & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) == 0) {
				// Alt negates the weight for digit keys and suppresses the confidence change.
				boolean altDown = (mod & KeyEvent.ALT_DOWN_MASK) != 0;
				switch (keyCode) {
					case KeyEvent.VK_EQUALS:
					case KeyEvent.VK_ADD:
					case KeyEvent.VK_PLUS:
						// The unshifted '=' key counts as plus here, because Shift is excluded
						// above.
						controller.myDocument().setSelectionEdgeWeight(1.0);
						break;
						
					case KeyEvent.VK_MINUS:
					case KeyEvent.VK_SUBTRACT:
						controller.myDocument().setSelectionEdgeWeight(-1.0);
						break;
						
					case KeyEvent.VK_1:
					case KeyEvent.VK_NUMPAD1:
						// Example: 3 sets weight 0.3 and confidence 0.3; Alt+3 sets weight -0.3
						// and leaves confidence alone.
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.1 : 0.1);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.1));
						}
						break;
					case KeyEvent.VK_2:
					case KeyEvent.VK_NUMPAD2:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.2 : 0.2);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.2));
						}
						break;
					case KeyEvent.VK_3:
					case KeyEvent.VK_NUMPAD3:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.3 : 0.3);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.3));
						}
						break;
					case KeyEvent.VK_4:
					case KeyEvent.VK_NUMPAD4:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.4 : 0.4);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.4));
						}
						break;
					case KeyEvent.VK_5:
					case KeyEvent.VK_NUMPAD5:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.5 : 0.5);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.5));
						}
						break;
					case KeyEvent.VK_6:
					case KeyEvent.VK_NUMPAD6:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.6 : 0.6);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.6));
						}
						break;
					case KeyEvent.VK_7:
					case KeyEvent.VK_NUMPAD7:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.7 : 0.7);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.7));
						}
						break;
					case KeyEvent.VK_8:
					case KeyEvent.VK_NUMPAD8:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.8 : 0.8);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.8));
						}
						break;
					case KeyEvent.VK_9:
					case KeyEvent.VK_NUMPAD9:
						controller.myDocument().setSelectionEdgeWeight(altDown ? -0.9 : 0.9);
						if (!altDown) {
							controller.myDocument().setSelectedDriversConfidence(new FuzzyBoolean(0.9));
						}
						break;
					case KeyEvent.VK_0:
					case KeyEvent.VK_NUMPAD0:
						// 0 clears both weight and confidence, with or without Alt.
						controller.myDocument().setSelectionEdgeWeight(0.0);
						controller.myDocument().setSelectedDriversConfidence(FuzzyBoolean.FALSE);
						break;
						
					case KeyEvent.VK_T:
						// T, F and U set selected drivers' confidence to true, false and unknown.
						controller.myDocument().setSelectedDriversConfidence(FuzzyBoolean.TRUE);
						break;
					case KeyEvent.VK_F:
						controller.myDocument().setSelectedDriversConfidence(FuzzyBoolean.FALSE);
						break;
					case KeyEvent.VK_U:
						controller.myDocument().setSelectedDriversConfidence(FuzzyBoolean.UNK);
						break;
						
					case KeyEvent.VK_Z:  { 
						controller.myDocument().magnifyElement();
						break;
					}
					case KeyEvent.VK_BACK_QUOTE: { 
						// Toggles the current dark-mode state.
						FLApplication.myApp().setDarkMode(!FLApplication.myApp().getDarkMode());
						break;
					}
					case KeyEvent.VK_E: { 
						FLApplication.myApp().openEntityQuickCaptureDialog();
						break;
					}
				}
			}
			
			
		} else if (event.getID() == KeyEvent.KEY_TYPED){
			KeyEvent keyEvent = (KeyEvent)event;
			// Typed events carry a character rather than a usable key code, so this path switches
			// on the character.
			char c = (char)keyEvent.getKeyChar();
			int mod = keyEvent.getModifiersEx();
			boolean alt = (mod & KeyEvent.ALT_DOWN_MASK) != 0;

			switch (c) {
				// '<' zooms in and '>' zooms out, unless Alt is held.
				case '<': { // shift-comma
					if (!alt) {
						controller.myWindow().performZoomIn();
					}
					break;
				}
				
				case '>': { // shift-period
					if (!alt) {
						controller.myWindow().performZoomOut();
					}
					break;
				}
	
				case '\b':		//KeyEvent.VK_BACK_SPACE
				case '\u007F':  //KeyEvent.VK_DELETE
				{
					// Typed Backspace/Delete yields a delete handler only with the menu shortcut
					// key held and no Shift.
					if ((mod & KeyEvent.SHIFT_DOWN_MASK) == 0) {
						if ((mod & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
							if (FLApplication.checkNotCrippled()) {
								gestureHandler = new FLDeleteGestureHandler(manager(), controller, true);
							}
						}
					}
					break;
                }
	
				default:
					break;
			}
		}

		return gestureHandler;
	}
}
