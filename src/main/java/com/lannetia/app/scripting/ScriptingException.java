/*
 * Error a scripting call reports to the script, carrying only a message.
 */
package com.lannetia.app.scripting;

public class ScriptingException extends Exception {
  public ScriptingException(String message) {
    super(message);
  }
}
