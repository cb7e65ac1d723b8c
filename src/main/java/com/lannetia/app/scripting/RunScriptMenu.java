/*
 * Builds a Swing menu for running script files and keeps a shared, persisted list of recently run
 * scripts. Every menu built with the same token shares one static MenuData record: the node list,
 * the registered menus, the item offset and the last browsed folder. Running a script, from the
 * file dialog or from a recent item, puts a map of arguments together and passes the file's stream
 * to ScriptingManager.executeScript. Whatever that call returns becomes the entry's display name.
 * Adding, promoting or removing an entry changes the node list, then edits the items of every live
 * menu, then writes the list to user Preferences. A nested helper shows an open or save dialog so
 * that a script function can get a file path as its parameter.
 */
package com.lannetia.app.scripting;

import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RDocument;
import com.lorrerel.ui.ActionResource;
import com.lorrerel.ui.DataFile;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.ResAction;
import com.lorrerel.ui.UiUtils;
import com.lorrerel.ui.filedialog.RFileDialog;
import com.lannetia.app.FLActions;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLRes;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Item layout is: open item, a console item on main menus only, a separator, one item per recent
 * node, a separator only when there is at least one node, then the clear item. Every index
 * calculation below depends on this layout.
 */
public class RunScriptMenu extends RMenu
{
   private static final long serialVersionUID = 1L;

   /**
    * Resource bundle that the constructors use to build each menu's own ActionResource.
    */
   protected static Res bndl = FLRes.r;
   /**
    * Taken once, when the class loads, and used by the static methods that read and write
    * preferences.
    */
   protected static FLApplication mApp = FLApplication.myApp();

   /**
    * Shows one file dialog and remembers the chosen folder for next time, either in the top
    * document's export path or in the application's import path.
    */
   private static class GetFile
   {
      private RFileDialog dlg;

      /**
       * Returns the absolute path the user picked, or null on cancel; isSave chooses a save dialog
       * over an open dialog, and exts, when given, supplies the extensions.
       */
      public String askForFile(boolean isSave, String[] exts)
      {
         String filename = null;

         // With no top document the dialog gets a null root pane.
         JRootPane rptemp = null;
         RDocument doc = FLApplication.myApp().getTopDocument();
         if (doc != null)
            rptemp = doc.documentController().anyDocumentWindow().getRootPane();

         if (isSave) {
            // The dialog is built on the first call and kept in this instance for later calls.
            if (dlg == null) dlg = Platform.getPlatform().getFileSaver(rptemp, System.getProperty("user.home"));

            if (doc != null) {
               // Assumes that the top document is an FLDocument; the cast fails for any other
               // type.
               FLDocument fdoc = (FLDocument)doc;

               // A stored export path suggests both the starting folder and the file name.
               String pref = fdoc.getExportPath();
               if (pref != null) {
                  try {
                     File f = new File(pref);

                     String defaultPath = null;
                     File parent = f.getParentFile();
                     if (parent != null) {
                        defaultPath = parent.getCanonicalPath();
                        dlg.setDefaultPath(defaultPath);
                     }

                     if (exts != null) {
                        // Only for an existing file is the extension swapped for the first one
                        // given: "/d/report.csv" with exts {"txt"} becomes "/d/report.txt".
                        if (exts[0] != null && f.isFile() ) {
                           String pn = f.getCanonicalPath();
                           int dotpos = pn.lastIndexOf('.');
                           if (dotpos != -1) {
                              String clipped = pn.substring(0, dotpos);
                              clipped += "." + exts[0];
                              f = new File(clipped);
                           }
                        }
                     }

                     dlg.setSaveFile(f);
                  }
                  catch (IOException e) { }
               } else {
                  // With no export path yet, the suggested name is the document title plus the
                  // first extension.
                  FLDocumentController dc = (FLDocumentController) doc.documentController();
                  String title = dc.getDocumentTitleWithNoExt();

                  if (exts != null && title != null)
                     dlg.setSaveFile(new File(title + "." + exts[0]));
               }
            }

            dlg.askForSaveFile(rptemp);
         } else {
            if (dlg == null) dlg = Platform.getPlatform().getFileOpener(rptemp, System.getProperty("user.home"));

            // Use our preference when dialog appears
            String pref = FLApplication.myApp().getImportPath();
            // The application's import path, when set, becomes the dialog's starting folder.
            if (pref != null) dlg.setDefaultPath(pref);

            if (exts != null)
               dlg.setFileFilter(new DataFile.ExtensionFileFilter(exts, null));

            dlg.askForLoadFile(rptemp);
         }

         // A null selection means the user cancelled; nothing is recorded and null is returned.
         File finalFile = dlg.getSelectedFile();
         if (finalFile != null) {
            filename = finalFile.getAbsolutePath();
            // The stored path feeds the next call, through getExportPath or getImportPath.
            if (isSave) {
               if (doc != null)
                  ((FLDocument) doc).setExportPath(finalFile.getPath());
            } else {
               FLApplication.myApp().setImportPath(finalFile.getPath());
            }
         }
         return filename;
      }
   }

   /**
    * Per-token state shared by every RunScriptMenu with that token; it is created once, in
    * initScriptNodes.
    */
   static protected class MenuData {
      public String token;
      public String recentDot;
      public String recentCount;
      public String recentMax;
      /**
       * Component index of the first recent item, taken from the first menu built for this token
       * and then used for every menu with that token.
       */
      public int firstIndex;
      /**
       * Menus that show this list; any whose getParent() is null is dropped during the next
       * update.
       */
      public Vector<RunScriptMenu> menus;
      /**
       * Recent scripts, most recent first; each node's mIndex matches its position here once the
       * list has been saved.
       */
      public Vector<RecentScriptNode> nodes;
      public boolean inChange;       // Internal flag that prevents recursion in updates
      /**
       * Folder of the last script chosen through the open dialog; all menus with this token share
       * it.
       */
      public String lastAskDirectory;

      public MenuData(String tok, int firstIndex) {
         token = tok;
         this.firstIndex = firstIndex;
         // Preference key prefix; for token "X" the keys are "recentX.count", "recentX.max",
         // "recentX.0" for a path and "recentX.name.0" for a display name.
         recentDot = "recent" + token + ".";
         recentCount = recentDot + "count";
         recentMax = recentDot + "max";

         menus = new Vector<RunScriptMenu>();
         nodes = new Vector<RecentScriptNode>();
      }
   }

   /**
    * One MenuData per token; the static methods look records up here by token.
    */
   protected static HashMap<String, MenuData> sMenuDataMap = new HashMap<String, MenuData>();

   /**
    * Sends every change on the user preference node to preferencesChanged for one token.
    */
   private static class RecentScriptsPrefsChangeListener implements PreferenceChangeListener
   {
      String token;

      public RecentScriptsPrefsChangeListener(String token) {
         this.token = token;
      }

      @Override
      public void preferenceChange(PreferenceChangeEvent evt) {
         preferencesChanged(token);
      }
   }

   /**
    * One recent entry: its list position, its display name and the file path that identifies it.
    */
   private static class RecentScriptNode
   {
      int mIndex;
      String mName;
      String mFilepath;
   }

   /**
    * Shared record for this menu's token, set by addMenuActions.
    */
   protected MenuData mMenuData;

   /**
    * These five values are copied into the script argument map whenever they are non-null.
    */
   protected String functionToCall;
   protected FunctionCallParameters functionParameters;
   protected String variableToReturn;
   protected String setupToCall;
   protected String scriptMode;

   /**
    * When true, the first recent item carries the "R" accelerator, and every reorder moves it to
    * the new first item.
    */
   protected boolean addRepeatShortcut;

   /**
    * Main-menu form: adds the console item and the "O" accelerator, and turns on the repeat
    * shortcut.
    */
   public RunScriptMenu(String resourceName, String token, String variableToReturn)
   {
      super(new ActionResource(resourceName, bndl));
      this.variableToReturn = variableToReturn;
      addRepeatShortcut = true;
      addMenuActions(token, true);
   }

   /**
    * Form for running scripts in a given mode or with a given function call; it has no console
    * item, no "O" accelerator and no repeat shortcut.
    */
   public RunScriptMenu(String resourceName, String token, String functionToCall, FunctionCallParameters functionParameters, String variableToReturn, String setupToCall, String scriptMode)
   {
      super(new ActionResource(resourceName, bndl));
      this.functionToCall = functionToCall;
      this.functionParameters = functionParameters;
      this.variableToReturn = variableToReturn;
      this.setupToCall = setupToCall;
      this.scriptMode = scriptMode;
      addRepeatShortcut = false;
      addMenuActions(token, false);
   }

   /**
    * Returns the existing record for the token; otherwise creates one, loads it from preferences
    * and registers a change listener, so the listener is added only once per token.
    */
   private static MenuData initScriptNodes(String token, int firstIndex)
   {
      MenuData md = sMenuDataMap.get(token);

      if (md == null) {
         md = new MenuData(token, firstIndex);

         sMenuDataMap.put(token, md);

         if (FLApplication.myApp().hasFeatureSet(2)) {
            Preferences userPrefs = mApp.getUserPreferenceNode();

            // At most "max" entries are read, 4 by default; with max 4 and count 6, only entries 0
            // to 3 are read.
            int max = userPrefs.getInt(md.recentMax, 4);
            int count = userPrefs.getInt(md.recentCount, 0);

            // Clip if necessary
            if (max < count) count = max;

            // Grab from the user prefs
            for (int i = 0; i < count; i++) {
               String path = userPrefs.get(md.recentDot + i, null);
               if (path != null) {
                  File f = new File(path);

                  // Prune files that don't exist
                  if (f.exists())  {
                     RecentScriptNode rn = new RecentScriptNode();

                     rn.mIndex = md.nodes.size();
                     rn.mFilepath = path;
                     rn.mName = userPrefs.get(md.recentDot + "name." + i, f.getName());

                     md.nodes.add(rn);
                  }
               }
            }

            userPrefs.addPreferenceChangeListener(new RecentScriptsPrefsChangeListener(token));
         }
      }

      return md;
   }

   /**
    * The call order matters: firstIndex is the component count after the open items and the
    * separator have been added.
    */
   public void addMenuActions(String token, boolean isMainMenu)
   {
      // Define open script and console features
      addOpenScriptActions(isMainMenu);

      if (isMainMenu)
         addShowConsoleAction();

      addSeparator();

      // For a main menu this gives 3 (open, console, separator); without the console it gives 2.
      mMenuData = initScriptNodes(token, getMenuComponentCount());

      if (FLApplication.myApp().hasFeatureSet(2)) {
         // Menu of recently run scripts...
         for (RecentScriptNode rn : mMenuData.nodes)
            addScriptMenuAction(rn, -1);

         if (mMenuData.nodes.size() > 0) {
            if (addRepeatShortcut) {
               // Initialize the shortcut to the first item in the list...
               try {
               // Failures to build the accelerator are ignored, and the item is left without a
               // shortcut.
               KeyStroke rs = ActionResource.makeAccelerator("R", 11);
               getItem(mMenuData.firstIndex).getAction().putValue(Action.ACCELERATOR_KEY, rs);
               } catch (Exception ex) { }
            }

            // When there are no nodes, this separator is left out and the clear item sits at
            // firstIndex; addRecentScript relies on that.
            addSeparator();
         }
      }

      addClearMenuAction();

      // Registering the menu here is what lets later list changes update it.
      mMenuData.menus.add(this);
   }

   protected void addOpenScriptActions(boolean isMainMenu)
   {
      // Runs a script picked by the user, but only when the top document is an FLDocument; the
      // chosen file is then added to the recent list or promoted within it.
      Action ma = new FLActions.GuardResAction("fl.menu.open.script", FLRes.r, 2) {
         public void guardActionPerformed(ActionEvent e) {
            if (FLApplication.checkNotCrippled()) {
               RDocument doc = mApp.getTopDocument();
               if (doc instanceof FLDocument) {
                  JRootPane rp = null;
                  {
                     rp = doc.documentController().anyDocumentWindow().getRootPane();
                  }

                  RFileDialog dlg = Platform.getPlatform().getFileOpener(rp, System.getProperty("user.home"));
                  // Starts in the folder of the last script picked through this token's menus, if
                  // any.
                  if (mMenuData.lastAskDirectory != null)
                     dlg.setDefaultPath(mMenuData.lastAskDirectory);
                  dlg.askForLoadFile(rp);

                  File selected = dlg.getSelectedFile();
                  if (selected != null) {
                     try {
                        java.util.HashMap<String, Object> scriptArgs = new java.util.HashMap<String, Object>();
                        if (functionToCall != null)
                           scriptArgs.put("functiontocall", functionToCall);
                        if (functionParameters != null)
                           scriptArgs.put("functionparameters", functionParameters);
                        if (setupToCall != null)
                           scriptArgs.put("setuptocall", setupToCall);
                        if (scriptMode != null)
                           scriptArgs.put("scriptmode", scriptMode);
                        if (variableToReturn != null)
                           scriptArgs.put("variableToReturn", variableToReturn);
                        // The script's own folder is always passed, under "scriptpath".
                        scriptArgs.put("scriptpath",  selected.getParent());
                        
                           
                        // A non-null result becomes the recent entry's name; otherwise the file
                        // name is used.
                        Object shortName = ScriptingManager.getManager().executeScript((FLDocument)doc, new FileInputStream(selected), selected.getName(), scriptArgs);
                        mMenuData.lastAskDirectory = selected.getParent();
                        // For a path that is already listed, this only moves the entry to the top,
                        // because the new name goes in the node and not in newName.
                        addRecentScript(mMenuData, selected, (shortName != null)? shortName.toString(): selected.getName());
                     } catch (FileNotFoundException fnf) { fnf.printStackTrace(); } ;
                  }
               }
            }
         }
      };

      if (isMainMenu) {
         try {
            ma.putValue(Action.ACCELERATOR_KEY, ActionResource.makeAccelerator("O", 11));
         } catch (Exception ex) { }
      }

      add(ma);
   }

   protected void addShowConsoleAction()
   {
      Action ma = new FLActions.GuardResAction("fl.menu.show.console", FLRes.r, 2) {
         public void guardActionPerformed(ActionEvent e) {
            if (FLApplication.checkNotCrippled()) {
               ScriptingManager.getManager().showConsole();
            }
         }
      };

      add(ma);
   }

   /**
    * Renumbers items from position "from" on, to "1 name" through "9 name" with mnemonics '1' to
    * '9'; the tenth item and later get plain text and no mnemonic.
    */
   private void fixupMnemonics(int from)
   {
      if (Platform.getPlatform().isMnemonicUsed()) {
         for (int i = from; i < mMenuData.nodes.size(); i++) {
            String name = mMenuData.nodes.elementAt(i).mName;
            JMenuItem jmi = getItem(i + mMenuData.firstIndex);
            if (jmi != null) {
               jmi.setMnemonic((i < 9)? ('1' + i) : 0);

               if (i < 9) {
                  String number = Integer.toString(i + 1);
                  jmi.setText(number + " " + name);
               } else {
                  jmi.setText(name);
               }
            }
         }
      }
   }
   
   public void setVariableToReturn(String varToReturn) { variableToReturn = varToReturn; }
   
   /**
    * An insertIndex of -1 appends the item using rn.mIndex; any other value inserts it at that
    * list position.
    */
   public void addScriptMenuAction(RecentScriptNode rn, int insertIndex)
   {
      int mIndex = (insertIndex == -1)? rn.mIndex: insertIndex;
      String mName = rn.mName;

      if (Platform.getPlatform().isMnemonicUsed()) {
         if (mIndex < 9) {
            String number = Integer.toString(mIndex + 1);
            // For example, a node at position 2 named "fit" shows as "3 fit".
            mName = number + " " + mName;
         }
      }

      Action ma = new AbstractAction(mName) {
         private static final long serialVersionUID = 1L;

         public void actionPerformed(ActionEvent e) {
            if (FLApplication.checkNotCrippled()) {
               // The node is read back from the action, so a node whose mIndex has changed still
               // runs the right file.
               RecentScriptNode rn = (RecentScriptNode)getValue("recentscriptnode");
               File temp = new File(rn.mFilepath);

               if (!temp.exists()) {
                  // Prune this one out of the list
                  removeRecentScript(mMenuData.token, rn);

                  UiUtils.showAlertWithPreferenceSuppression(
                     mApp.getTopJFrame(),
                     AppRes.r.get("app.title.error"),
                     AppRes.r.get("app.message.cannot.open.recent.file"),
                     null,
                     AppRes.r.get("app.open.recent.alert.key"),
                     mApp.getClass());

                  return ;
               }

               RDocument doc = mApp.getTopDocument();
               if (doc instanceof FLDocument) {
                  try {
                     java.util.HashMap<String, Object> scriptArgs = new java.util.HashMap<String, Object>();
                     if (functionToCall != null)
                        scriptArgs.put("functiontocall", functionToCall);
                     if (functionParameters != null)
                        scriptArgs.put("functionparameters", functionParameters);
                     if (setupToCall != null)
                        scriptArgs.put("setuptocall", setupToCall);
                     if (scriptMode != null)
                        scriptArgs.put("scriptmode", scriptMode);
                     if (variableToReturn != null)
                        scriptArgs.put("variableToReturn", variableToReturn);
                     scriptArgs.put("scriptpath", temp.getParent());

                     Object shortName = ScriptingManager.getManager().executeScript((FLDocument)doc, new FileInputStream(temp), rn.mName, scriptArgs);
                     if (shortName != null) {
                        shortName = shortName.toString();

                        // No rename needed when the name is unchanged
                        if (rn.mName.equals(shortName)) {
                           // A returned name equal to the current one counts as no rename.
                           shortName = null;
                        }
                     }

                     // Already at #0 and there's no new name
                     if (rn.mIndex == 0 && shortName == null)
                        return ;

                     // Entry 0 with no new name has already returned above; otherwise the node,
                     // found by its path, is moved to the top and renamed if needed.
                     addRecentScript(mMenuData, rn, (String)shortName);
                  } catch (FileNotFoundException fnf) { fnf.printStackTrace(); } ;
               }
            }
         }
      };

      // The node is stored in the action for the handler above.
      ma.putValue("recentscriptnode", rn);
      // Items are enabled only when the application is editable at the time they are built.
      ma.setEnabled(FLApplication.myApp().isEditable());

      if (insertIndex == -1) {
         addAction(ma);

         if (Platform.getPlatform().isMnemonicUsed()) {
            JMenuItem jmi = getItem(rn.mIndex + mMenuData.firstIndex);
            if (jmi != null)
               jmi.setMnemonic((rn.mIndex < 9)? ('1' + rn.mIndex) : 0);
         }
      } else {
         if (addRepeatShortcut && insertIndex == 0) {
            // More than firstIndex+2 items means a recent item already sits at firstIndex; with
            // firstIndex 3, five items would be only separator, separator and clear.
            if (getItemCount() > mMenuData.firstIndex + 2) {
               // Clear the shortcut from the prev first one
               JMenuItem jmi = getItem(mMenuData.firstIndex);
               jmi.getAction().putValue(Action.ACCELERATOR_KEY, null);
            }

            // Move the shortcut to the one inserted in slot Zero
            try {
               KeyStroke rs = ActionResource.makeAccelerator("R", 11);
               ma.putValue(Action.ACCELERATOR_KEY, rs);
            } catch (Exception ex) { }
         }

         // Items are positioned relative to firstIndex, so list position 0 lands just after the
         // first separator.
         insert(ma, insertIndex + mMenuData.firstIndex);

         if (Platform.getPlatform().isMnemonicUsed()) {
            JMenuItem jmi = getItem(insertIndex + mMenuData.firstIndex);
            if (jmi != null)
               jmi.setMnemonic((insertIndex < 9)? ('1' + insertIndex) : 0);
         }
      }
   }

   private void addClearMenuAction()
   {
      // Clears the list in every live menu, then sets the stored count to 0.
      ResAction ma = new ResAction("app.menu.clear.menu", AppRes.r) {
         private static final long serialVersionUID = 1L;

         public void actionPerformed(ActionEvent e) {
            if (FLApplication.checkNotCrippled()) {
               Vector<RunScriptMenu> deads = new Vector<RunScriptMenu>();

               for (RunScriptMenu m : mMenuData.menus) {
                  if (m.getParent() != null) {
                     // Removing at firstIndex once per node takes out every recent item; the next
                     // removal takes out the separator below them.
                     for (RecentScriptNode rn : mMenuData.nodes)
                        m.remove(mMenuData.firstIndex);

                     m.remove(mMenuData.firstIndex);

                     // Disable the clear item now that the list is empty
                     JMenuItem jmi = m.getItem(mMenuData.firstIndex);
                     // The clear item has moved up to firstIndex; it is disabled because the list
                     // is now empty.
                     jmi.setEnabled(false);
                  } else {
                     deads.add(m);
                  }
               }

               mMenuData.nodes.clear();

               for (RunScriptMenu m : deads)
                  mMenuData.menus.remove(m);

               // Update our user prefs!
               Preferences userPrefs = mApp.getUserPreferenceNode();
               // Only the count is reset; the old path keys stay, but they are read only up to the
               // count.
               userPrefs.putInt(mMenuData.recentCount, 0);

               try {
                 userPrefs.sync();
               } catch (BackingStoreException bse) {
               }
            }
         }
      };

      ma.putValue("Feature Required", "pro");
      // With no recent scripts, the clear item starts disabled.
      ma.setEnabled(mMenuData.nodes.size() > 0);
      addAction(ma);
   }

   /**
    * Wraps a chosen file in a new node, named shortName, and adds or promotes it with no rename.
    */
   protected void addRecentScript(MenuData md, File f, String shortName)
   {
      RecentScriptNode rn = new RecentScriptNode();

      rn.mFilepath = f.getAbsolutePath();
      rn.mName = shortName;
      rn.mIndex = -1;

      addRecentScript(md, rn, null);
   }

   /**
    * Moves an existing entry (matched by file path) to the top, renaming it if newName is set;
    * otherwise it adds newNode at the top and trims the list to the stored maximum.
    */
   private void addRecentScript(MenuData md, RecentScriptNode newNode, String newName)
   {
      // Update our user prefs!
      Preferences userPrefs = mApp.getUserPreferenceNode();

      // Matching uses the exact path string, so the same file under another spelling becomes a
      // second entry.
      RecentScriptNode match = null;
      for (RecentScriptNode rn : md.nodes) {
         if (rn.mFilepath.equals(newNode.mFilepath)) {
            match = rn;
            break;
         }
      }

      Vector<RunScriptMenu> deads = new Vector<RunScriptMenu>();

      if (match != null) {
         int oldIndex = match.mIndex;

         // No promotion is necessary if we're already at the top
         if (oldIndex == 0 && newName == null)
            return ;

         // Other nodes keep their old mIndex until saveRecentScriptsToPrefs renumbers them at the
         // end.
         md.nodes.remove(match);
         match.mIndex = 0;
         if (newName != null)
            match.mName = newName;

         md.nodes.insertElementAt(match, 0);

         // Update all registered menus
         for (RunScriptMenu m : md.menus) {
            if (m.getParent() != null) {
               // The old position is read before any item moves; for example, oldIndex 2 with
               // firstIndex 3 gives item 5.
               JMenuItem jmi = m.getItem(oldIndex + md.firstIndex);

               // Rebuild shortcuts
               if (m.addRepeatShortcut && oldIndex != 0) {
                  // Remove the prev accelerator shortcut
                  m.getItem(md.firstIndex).getAction().putValue(Action.ACCELERATOR_KEY, null);

                  // Move new shortcut to selected item
                  try {
                     // The accelerator moves only when the entry was not already first.
                     KeyStroke rs = ActionResource.makeAccelerator("R", 11);
                     jmi.getAction().putValue(Action.ACCELERATOR_KEY, rs);
                  } catch (Exception ex) { }
               }

               m.remove(jmi);
               Action maPromote = jmi.getAction();
               if (newName != null)
                  maPromote.putValue(Action.NAME, newName);
               // The same JMenuItem is reinserted at the top; fixupMnemonics(0) then rewrites
               // every label from the node names.
               m.insert(jmi, md.firstIndex);
               m.fixupMnemonics(0);
            } else {
               deads.add(m);
            }
         }
      } else {
         // The default maximum of 4 matches the one used when loading.
         int max = userPrefs.getInt(md.recentMax, 4);

         // Add a new entry
         newNode.mIndex = 0;
         md.nodes.insertElementAt(newNode, 0);

         // Prune list to "max" recent items
         int count = md.nodes.size();
         // The size is taken after the insert; with max 4 and 4 old entries, count is 5 and the
         // node at position 4 is dropped.
         for (int i = max; i < count; i++)
            md.nodes.remove(max);

         // Update other menus...
         for (RunScriptMenu m : md.menus) {
            if (m.getParent() != null) {
               // Were at zero scripts - so add a separator too
               if (count == 1) {
                  // Move the clear item below a new separator and enable it
                  JMenuItem jmi = m.getItem(md.firstIndex);
                  // This is the first entry, so the clear item sits at firstIndex; it is moved
                  // below a new separator and enabled.
                  m.remove(jmi);

                  m.addSeparator();

                  jmi.setEnabled(true);
                  m.add(jmi);

                  m.addScriptMenuAction(newNode, 0);
               } else {
                  // Menu items beyond max are removed the same number of times as the nodes were.
                  m.addScriptMenuAction(newNode, 0);

                  for (int i = max; i < count; i++)
                     m.remove(max + md.firstIndex);

                  // Position 0 was labelled on insert, so renumbering starts at 1.
                  m.fixupMnemonics(1);     // One ahead MNEM-wise
               }
            } else {
               deads.add(m);
            }
         }
      }

      for (RunScriptMenu m : deads)
         md.menus.remove(m);

      // Saving also resets every node's mIndex to its position.
      saveRecentScriptsToPrefs(md.token);
   }

   /**
    * Uses the node's mIndex from before the removal to find the item in each menu; saving at the
    * end renumbers the rest.
    */
   private static void removeRecentScript(String token, RecentScriptNode rn)
   {
      MenuData md = sMenuDataMap.get(token);
      Vector<RunScriptMenu> deads = new Vector<RunScriptMenu>();

      md.nodes.removeElement(rn);
      for (RunScriptMenu m : md.menus) {
         if (m.getParent() != null) {
            m.remove(rn.mIndex + md.firstIndex);

            // Restore shortcut to the first item
            if (m.addRepeatShortcut) {
               // If the removed entry held the "R" shortcut, the new first item gets it; when the
               // list is now empty the item there is a separator and getItem returns null.
               JMenuItem jmi = m.getItem(md.firstIndex);

               // Move the shortcut to the one now in slot Zero
               if (jmi != null && jmi.getAction().getValue(Action.ACCELERATOR_KEY) == null) {
                  try {
                     KeyStroke rs = ActionResource.makeAccelerator("R", 11);
                     Action first = jmi.getAction();
                     first.putValue(Action.ACCELERATOR_KEY, rs);
                  } catch (Exception ex) { }
               }
            }

            m.fixupMnemonics(0);
         } else {
            deads.add(m);
         }
      }

      for (RunScriptMenu m : deads)
         md.menus.remove(m);

      saveRecentScriptsToPrefs(token);
   }

   /**
    * Trims the nodes and menus when the stored maximum drops below the current list size; raising
    * the maximum does not bring back entries that were dropped.
    */
   private static void preferencesChanged(String token)
   {
      MenuData md = sMenuDataMap.get(token);

      // The flag skips this handler while it is already trimming, because the save below also
      // fires preference change events.
      if (!md.inChange) {
         md.inChange = true;

         Preferences userPrefs = mApp.getUserPreferenceNode();

         int max = userPrefs.getInt(md.recentMax, 4);
         int count = md.nodes.size();
         // Only a shrinking maximum needs work; for example, max 2 with 4 nodes removes the items
         // at firstIndex+2 twice.
         if (max < count) {
            Vector<RunScriptMenu> deads = new Vector<RunScriptMenu>();

            // Update other menus...
            for (RunScriptMenu m : md.menus) {
               if (m.getParent() != null) {
                  // Clear our other live menu items
                  for (int i = max; i < count; i++)
                     m.remove(max + md.firstIndex);
               } else {
                  deads.add(m);
               }
            }

            for (RunScriptMenu m : deads)
               md.menus.remove(m);

            for (int i = max; i < count; i++)
               md.nodes.remove(max);

            saveRecentScriptsToPrefs(token);
         }

         md.inChange = false;
      }
   }

   /**
    * Writes each node's path and name under its position, then the count, then syncs; if the sync
    * fails, the stack trace is printed and the values stay unsynced.
    */
   private static void saveRecentScriptsToPrefs(String token)
   {
      MenuData md = sMenuDataMap.get(token);
      Preferences userPrefs = mApp.getUserPreferenceNode();

      int count = 0;
      for (RecentScriptNode n : md.nodes) {
         userPrefs.put(md.recentDot + count, n.mFilepath);
         userPrefs.put(md.recentDot + "name." + count, n.mName);

         // This is where mIndex is made to match list order again after every change.
         n.mIndex = count++;
      }

      userPrefs.putInt(md.recentCount, md.nodes.size());

      try {
         userPrefs.sync();
      } catch (BackingStoreException bse) {
         bse.printStackTrace();
      }
   }

   /**
    * Supplies a script function with one file path taken from a dialog; mode true shows a save
    * dialog and false an open dialog.
    */
   public static class FunctionCallParametersForAskFile extends GetFile implements FunctionCallParameters
   {
      boolean mode;
   
     
      public FunctionCallParametersForAskFile(boolean mode)
      {
         this.mode = mode;
      }
      
      /**
       * Returns a one-element array holding the chosen absolute path.
       */
      public Object[] collectParameters(String[] exts)
         throws ScriptingException
      {
         Object[] objs = new Object[1];
      
         String gotit = askForFile(mode, exts);
         // Cancelling throws, so callers get an exception rather than a null parameter.
         if (gotit == null) throw new ScriptingException("User cancelled");
         
         objs[0] = gotit;
         
         return objs;
      }
   }
}
