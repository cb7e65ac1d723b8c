package com.lannetia.app.scripting;

import com.lorrerel.app.AbstractApplication;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;

import java.lang.reflect.Field;

/**
 * Documents for tests, behind the licence check: the application object is in place but not
 * started (no windows, no registration manager), so isCrippled() is false and documents can be
 * edited; it reports registration status 1 for the exporters' watermark rules. A document has no
 * controller or window, so locking its display only sets its flag.
 */
public class TestDocuments {
  static class UnregisteredApp extends FLApplication {
    UnregisteredApp() {
      // Needed only to compile: installApp creates the instance with allocateInstance, which runs
      // no constructor.
      super("test");
    }

    @Override
    public int registrationStatus() {
      return 1;
    }
  }

  static class WindowlessDocument extends FLDocument {
    WindowlessDocument() {
      super(null);
    }

    /** Sets the document's flag only; there is no window sidebar to lock. */
    @Override
    public void lockDisplay() {
      try {
        // The name must match FLDocument's private field; a rename surfaces as the AssertionError
        // below.
        Field locked = FLDocument.class.getDeclaredField("displayLocked");
        locked.setAccessible(true);
        locked.set(this, true);
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static void installApp() throws Exception {
    // The app is installed once per JVM; later calls keep the same instance.
    if (!(AbstractApplication.app() instanceof UnregisteredApp)) {
      Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      unsafe.setAccessible(true);
      // allocateInstance skips every constructor, so all fields keep their default values.
      Object app = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(UnregisteredApp.class);
      Field paths = FLApplication.class.getDeclaredField("fsResPaths");
      paths.setAccessible(true);
      // An empty array, so code reading the resource paths finds an array and not null.
      paths.set(app, new String[0]);
      Field sApp = AbstractApplication.class.getDeclaredField("sApp");
      sApp.setAccessible(true);
      // sApp is static, so this app serves every test in the JVM.
      sApp.set(null, app);
    }
  }

  public static FLDocument newDocument() throws Exception {
    installApp();
    return new WindowlessDocument();
  }
}
