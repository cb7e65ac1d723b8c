package com.lannetia.app.scripting;

/**
 * Collects the arguments for the function a script menu calls after running the script, such as
 * the file chosen for an import or export.
 */
public interface FunctionCallParameters {
  /**
   * ScriptingManager calls this with exts null; the values become positional arguments.
   */
  Object[] collectParameters(String[] exts) throws ScriptingException;
}
