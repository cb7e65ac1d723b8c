package com.lannetia.app.scripting;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.Color;
import com.lannetia.app.scripting.user.Date;
import com.lannetia.app.scripting.user.FontSpec;
import com.lannetia.app.scripting.user.GraphOperator;
import com.lannetia.app.scripting.user.Resource;
import com.lannetia.app.scripting.user.Time;
import com.lannetia.app.scripting.user.Workweek;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

/**
 * Runs Jython scripts against documents: a script file or text, with the globals "document" (the
 * document it runs against) and "Application", and the console, whose input lines run against
 * the frontmost document. Each run gathers its changes into one undo step per document, which
 * ends when the outermost run does.
 */
public class ScriptingManager {
  /**
   * One manager per application, created on first use by getManager.
   */
  private static ScriptingManager sManager;

  private final Application mApplication = new Application();
  /**
   * Editors opened during a run; they are flushed and dropped when the outermost run ends.
   */
  private final Map<EID, TextEditor> mTextEditors = new HashMap<>();
  private PythonInterpreter mInterpreter;
  /**
   * Nesting depth of script runs and console lines; undo steps end only when it drops back to 0.
   */
  private int mActive;
  private final JTextArea mConsoleText = new JTextArea(20, 80);
  private final ConsoleWriter mConsoleWriter = new ConsoleWriter();
  /**
   * Shared by all console lines, so variables set on one line stay visible on the next.
   */
  private final PyStringMap mConsoleLocals = new PyStringMap();
  private JFrame mConsoleFrame;

  /** Writes into the console's text; appending never fails. */
  public class ConsoleWriter extends Writer {
    @Override
    public ConsoleWriter append(CharSequence text) {
      mConsoleText.append(String.valueOf(text));
      return this;
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
      mConsoleText.append(new String(cbuf, off, len));
    }

    /** Scrolls the console to its end. */
    @Override
    public void flush() throws IOException {
      // Moving the caret to the end makes the text area scroll to the newest output.
      mConsoleText.setCaretPosition(mConsoleText.getDocument().getLength());
    }

    @Override
    public void close() {
    }
  }

  /**
   * Synchronized so that two threads calling at once cannot create two managers.
   */
  public static synchronized ScriptingManager getManager() {
    if (sManager == null) {
      sManager = new ScriptingManager();
    }
    return sManager;
  }

  public Application getApplication() {
    return mApplication;
  }

  /** The editor a running script opened on an element's annotation, if any. */
  public TextEditor getTextEditor(EID eid) {
    return mTextEditors.get(eid);
  }

  public void addTextEditor(EID eid, TextEditor editor) {
    mTextEditors.put(eid, editor);
  }

  public boolean isScriptActive() {
    return mActive > 0;
  }

  /**
   * Runs a script from a menu, its output going to the console. The arguments may name a
   * variable whose value is returned (the script's label for the recent list), a setup function
   * to call first (returning False stops), and a function to call with the parameters that
   * "functionparameters" collects; "scriptpath" is put on the module path. Errors are shown in
   * the console and give None.
   */
  public Object executeScript(FLDocument doc, InputStream script, String name, Map<String, Object> args) {
    try {
      PyObject result = executeScript(doc, script, name, args, mConsoleWriter);
      // The Python result is converted to a plain Java object for menu code.
      return result != null ? result.__tojava__(Object.class) : null;
    } catch (Exception e) {
      // showConsole brings the console up, so the error is seen even if it was closed.
      showConsole().append(e.toString() + "\n");
      return null;
    }
  }

  /** Runs a script with its output going to out; returns the named variable's value, or null. */
  public PyObject executeScript(FLDocument doc, InputStream script, String name, Map<String, Object> env, Writer out)
      throws Exception {
    PythonInterpreter py = interpreter();
    PyStringMap locals = new PyStringMap();
    // Lets "if __name__ == '__main__'" blocks run as they would for a top-level script.
    locals.__setitem__("__name__", Py.newString("__main__"));
    // The caller's namespace is saved and restored in finally, so a nested run gets its own and
    // leaves the outer one intact.
    PyObject oldLocals = py.getLocals();
    py.setLocals(locals);
    py.setOut(out);
    py.setErr(out);
    // Incremented before try so the finally block's end() always balances it.
    mActive++;
    try {
      bindGlobals(py, doc);
      Object path = env.get("scriptpath");
      // Added only once, so repeated runs of a script do not keep growing sys.path.
      if (path != null && !py.getSystemState().path.__contains__(Py.newString(path.toString()))) {
        py.getSystemState().path.append(Py.newString(path.toString()));
      }
      py.execfile(script, name);
      PyObject setup = env.get("setuptocall") != null ? locals.__finditem__(env.get("setuptocall").toString()) : null;
      // Only a False return stops the run; None or any other value goes on.
      if (setup != null && setup.isCallable() && setup.__call__() == Py.False) {
        return null;
      }
      PyObject function = env.get("functiontocall") != null ? locals.__finditem__(env.get("functiontocall").toString()) : null;
      if (function != null && function.isCallable()) {
        FunctionCallParameters parameters = (FunctionCallParameters) env.get("functionparameters");
        // Without a collector the function is called with no arguments.
        Object[] values = parameters != null ? parameters.collectParameters(null) : new Object[0];
        function.__call__(Py.javas2pys(values));
      }
      Object variable = env.get("variableToReturn");
      return variable != null ? locals.__finditem__(variable.toString()) : null;
    } finally {
      // Output is flushed first, then the run ends, and only then is the caller's namespace
      // restored.
      out.flush();
      end();
      py.setLocals(oldLocals);
    }
  }

  /** Calls a function of the running script (such as a callback it named) with Java arguments. */
  public Object invoke(String functionName, Object... args) {
    PyObject function = interpreter().get(functionName);
    if (function == null) {
      // Raised as a Python NameError, so a calling script can catch it.
      throw Py.NameError(functionName);
    }
    return function.__call__(Py.javas2pys(args)).__tojava__(Object.class);
  }

  /** Shows the console (where there is a screen) and gives the writer into its text. */
  public ConsoleWriter showConsole() {
    // With no screen no frame is made; the writer still collects text in the text area.
    if (mConsoleFrame == null && !GraphicsEnvironment.isHeadless()) {
      mConsoleFrame = new JFrame(FLRes.r.get("fl.script.console"));
      mConsoleText.setEditable(false);
      mConsoleText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
      JTextField input = new JTextField();
      input.addActionListener(e -> {
        String line = input.getText();
        input.setText("");
        runConsoleLine(line);
      });
      mConsoleFrame.add(new JScrollPane(mConsoleText), BorderLayout.CENTER);
      mConsoleFrame.add(input, BorderLayout.SOUTH);
      mConsoleFrame.pack();
    }
    if (mConsoleFrame != null) {
      mConsoleFrame.setVisible(true);
    }
    return mConsoleWriter;
  }

  /** Runs one console line in the console's own namespace, against the frontmost document. */
  private void runConsoleLine(String line) {
    PythonInterpreter py = interpreter();
    PyObject oldLocals = py.getLocals();
    py.setLocals(mConsoleLocals);
    py.setOut(mConsoleWriter);
    py.setErr(mConsoleWriter);
    mActive++;
    try {
      mConsoleText.append(">>> " + line + "\n");
      RDocument top = AbstractApplication.app().getTopDocument(true);
      // Without a frontmost FLDocument the "document" global is None.
      bindGlobals(py, top instanceof FLDocument ? (FLDocument) top : null);
      py.exec(line);
    } catch (PyException e) {
      mConsoleText.append(e.toString() + "\n");
    } finally {
      end();
      py.setLocals(oldLocals);
    }
  }

  private void bindGlobals(PythonInterpreter py, FLDocument doc) {
    py.set("document", doc != null ? Document.getDocument(doc) : null);
    py.set("Application", mApplication);
    // Each class is bound under its simple name, so scripts can construct, for example, Color(1.0,
    // 0.0, 0.0) directly.
    for (Class<?> c : new Class<?>[] { Color.class, Date.class, Time.class, FontSpec.class, Resource.class,
        Workweek.class, Symbol.class, GraphOperator.class }) {
      py.set(c.getSimpleName(), c);
    }
  }

  /** When the outermost run ends, open annotation editors are written back and every document's undo step ends. */
  private void end() {
    // Only the outermost run flushes editors and ends undo steps; nested runs just decrement.
    if (--mActive == 0) {
      for (TextEditor editor : mTextEditors.values()) {
        editor.flush();
      }
      mTextEditors.clear();
      Document.wrapAll();
    }
  }

  private PythonInterpreter interpreter() {
    if (mInterpreter == null) {
      Properties props = new Properties();
      // These must be set before the first interpreter is created, since initialize applies to the
      // whole Jython runtime.
      props.setProperty("python.import.site", "false");
      props.setProperty("python.cachedir.skip", "true");
      PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
      mInterpreter = new PythonInterpreter();
    }
    return mInterpreter;
  }
}
