package app.layout;

import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.util.DebugLog;
import app.util.ResourceLoader;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import app.view.GridContext;

import javax.swing.JMenu;

/**
 * A ModulePackage is a collection of LayoutAlgorithms that together 
 * constitute a task area for implementing algorithms. A package provides  
 * various access methods to iterate over all or certain LayoutAlgorithm
 * it contains.
 * Additionally, a ModulePackage can provide other resources, such as menu 
 * items and sub menus.
 * 
 */
public class ModulePackage {
  protected String packageName;

  /**
   * Map strings to layout algorithms or class names,
   * depending on whether the package is being loaded from source
   * (class names) or whether it includes instatiated objects
   */
  protected Hashtable modules;

  /**
   * For holding a list of modules in the order they are being added
   * to the package
   */
  protected DoublyLinkedList moduleNames;
  protected DoublyLinkedList packageList;

  /**
   * Indicates changes to module contents in this sub-project
   */
  protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  /**
   * Creates an empty package with the given name. As this one does not
   * read from an input, it has to be filled all by hand
   */
  public ModulePackage(String name) {
    packageName = name;
    initFields();
  }

  /**
   * Load package contents from an XML file.
   */
  public ModulePackage(InputStream inputStream) {
    initFields();
    load(inputStream);
  }

  /**
   * Load package contents from an XML resource.
   */
  public ModulePackage(URL url) {
    initFields();

    try {
      // When the y.package system property is set it replaces the given URL with a file URL built
      // from its value; any failure here is ignored and the original URL is kept.
      String str = System.getProperty("y.package");

      if (str != null) {
        str = "file://" + str;
        DebugLog.log(str);
        url = new URL(str);
      }
    } catch (Exception ex) {
    }

    // A missing or unreadable resource leaves the package empty with a null name, because
    // initFields already ran and only a log line is written.
    try {
      InputStream is = url.openStream();
      load(is);
    } catch (Exception ex) {
      DebugLog.log("Package Initialization Problem: \n" + ex);
    }
  }

  private void initFields() {
    modules = new Hashtable();

    moduleNames = new DoublyLinkedList();
    packageList = new DoublyLinkedList();
  }

  public void load(InputStream inputStream) {
    int ch;
    StringBuffer sb = new StringBuffer();

    try {
      InputStreamReader isr = new InputStreamReader(inputStream);

      BufferedReader reader = new BufferedReader(isr);

      // The whole stream is buffered into memory first because the tokenizer works on a complete
      // string; an IOException keeps whatever was read so far.
      while ((ch = reader.read()) != -1) {
        sb.append((char) ch);
      }

      reader.close();
    } catch (IOException ex) {
      DebugLog.log(ex);
    }

    XmlTokenizer tk = new XmlTokenizer(sb.toString());
    Properties props = TagParser.parseProperties(tk, "PACKAGE");

    DebugLog.log(this, "PACKAGE properties:" + props);

    // A PACKAGE tag without a name attribute yields the name NONAME.
    String name = props.getProperty("name", "NONAME");
    packageName = name;

    readTags(tk);
  }

  public static ModulePackage fromResource(String name) {
    return new ModulePackage(ResourceLoader.openResource(name));
  }

  /**
   * reads the content elements (tags) of a module package
   */
  void readTags(XmlTokenizer tk) {
    DebugLog.log(this, ">>>initPackage(XMLTok)");

    boolean p_match = true;

    Properties props;

    // Reads sibling tags until the input ends or the closing /PACKAGE of this level is reached, so
    // nested inline packages consume their own closing tag in the recursive call.
    while (p_match) {
      props = new Properties();

      String nextTag = TagParser.nextTag(tk, props);
      DebugLog.log(this, "TAG properties:" + props);
      DebugLog.log(this, "nextTag = " + nextTag);

      if (nextTag == null) {
        break;
      }

      if (nextTag.equals("/PACKAGE")) {
        break;
      }

      if (nextTag.equals("PACKAGE")) {
        String external;
        String stable;
        String pClass;

        external = props.getProperty("external");
        stable = props.getProperty("stable");
        pClass = props.getProperty("class");
        DebugLog.log(this, "pClass=" + pClass + " external=" + external + " stable=" + stable);

        // Only an explicit value other than "true" marks the entry unstable; a missing stable
        // attribute counts as stable. The skip consumes everything up to the matching /PACKAGE.
        if (((stable != null) && !Boolean.valueOf(stable).booleanValue())) {
          TagParser.parseProperties(tk, "/PACKAGE");

          continue;
        }

        // External packages are resolved through this class's loader as a classpath resource; a
        // missing resource is reported but parsing continues.
        if (external != null) {
          ClassLoader classLoader = getClass().getClassLoader();
          InputStream inStream;
          inStream = classLoader.getResourceAsStream(external);

          if (inStream != null) {
            addSubPackage(new ModulePackage(inStream));
          } else {
            System.err.println("Cannot find referenced Package: " + external);
          }

          TagParser.parseProperties(tk, "/PACKAGE");
        } else if (pClass != null) {
          try {
            Class c;
            c = Class.forName(pClass);

            addSubPackage((ModulePackage) c.newInstance());
          } catch (Exception e) {
            DebugLog.log(this, "Can't load package " + pClass);
          }

          TagParser.parseProperties(tk, "/PACKAGE");
        } else {
          // Inline packages recurse into readTags on the same tokenizer, so their MODULE and
          // PACKAGE tags are read as children of the subpackage.
          ModulePackage subPackage;
          subPackage = new ModulePackage(props.getProperty("name", "NONAME"));
          subPackage.readTags(tk);
          addSubPackage(subPackage);
        }
      }

      if (nextTag.equals("MODULE")) {
        String classname;
        String name;
        String stable;

        stable = props.getProperty("stable");
        name = props.getProperty("name");
        classname = props.getProperty("class");
        DebugLog.log(this, "classname=" + classname + " name=" + name + " stable=" + stable);

        // Modules whose class cannot be found are dropped here, so menus never list an entry that
        // cannot be instantiated; NoClassDefFoundError is an Error and needs its own catch.
        if (classname != null) {
          try {
            Class.forName(classname);
          } catch (Exception e) {
            // classname does not exist
            TagParser.parseProperties(tk, "/MODULE");

            continue;
          } catch (NoClassDefFoundError deferror) {
            TagParser.parseProperties(tk, "/MODULE");

            continue;
          }
        }

        if (((stable != null) && !Boolean.valueOf(stable).booleanValue())) {
          TagParser.parseProperties(tk, "/MODULE");

          continue;
        }

        // Without a name attribute the class name is the key, and a null class name then reaches
        // addModuleByName.
        if (name != null) {
          // module name is given in tag attribute "name"
          addModuleClass(name, classname);
        } else {
          // module name is the same as the class name
          addModuleByName(classname);
        }
      }
    }

    DebugLog.log(this, "<<<initPackage(XMLTok)");
  }

  /**
   * return the name of this package
   */
  public String getName() {
    return packageName;
  }

  /**
   * return a specific module from this package. The module is
   * identified by the string name which is used when the module
   * was added to the package.
   */
  public LayoutAlgorithm getModule(String name) {
    // Entries hold either a LayoutAlgorithm or a class name; a class name is instantiated on first
    // request and replaced by the instance, so later calls return the same object.
    Object o = modules.get(name);

    if (o instanceof LayoutAlgorithm) {
      return (LayoutAlgorithm) o;
    } else if (o instanceof String) {

      LayoutAlgorithm la;

      try {
        Object algorithm;
        algorithm = Class.forName((String) o).newInstance();
        la = (LayoutAlgorithm) algorithm;

        // store the instantiated algorithm for future use
        modules.remove(o);
        modules.put(name, la);
      } catch (Exception ex) {
        // Any failure to load, create or cast the class gives null, and the class name stays
        // stored so a later call tries again.
        return null;
      }

      return la;
    }

    return null;
  }

  /**
   * return an iterator which produces the module names (not the
   * modules themselves) in the order they have been added to
   * the package
   */
  public BendCursor getModuleNames() {
    return moduleNames.cursor();
  }

  /**
   * get an iterator over the nested packages
   */
  public BendCursor getSubPackages() {
    return packageList.cursor();
  }

  /**
   * provides a Hashtable for accessing modules by name
   */
  public Hashtable getModules() {
    // This is the live table, so changes made through it bypass moduleNames and fire no change
    // event.
    return modules;
  }

  /**
   * Add a module to this package.
   */
  public void addModule(LayoutAlgorithm x) {
    addModule(x.getName(), x);
  }

  /**
   * Adding an existing name overwrites the table entry but appends the name again, so the ordered
   * list can hold duplicates.
   */
  public void addModule(String name, LayoutAlgorithm x) {
    modules.put(name, x);
    moduleNames.add(name);
    // Both old and new values are null, which PropertyChangeSupport still delivers as a change.
    changeSupport.firePropertyChange("moduleList", null, null);
  }

  /**
   * Add a module when it is not instantiated
   */
  public void addModuleByName(String name) {
    // The key is the part after the last dot and the stored value is the full name; for "a.b.Tree"
    // the key is "Tree" and the value "a.b.Tree".
    int pos = name.lastIndexOf('.');

    if (pos < 0) {
      addModuleClass(name, name);
    } else {
      addModuleClass(name.substring(pos + 1, name.length()), name);
    }
  }

  public void addModuleClass(String name, String classname) {
    modules.put(name, classname);
    moduleNames.add(name);
    changeSupport.firePropertyChange("moduleList", null, null);
  }

  /**
   * removes the mapping of the string to a module object
   */
  public void removeModule(String name) {
    modules.remove(name);
    moduleNames.remove(name);
    changeSupport.firePropertyChange("moduleList", null, null);
  }

  public void addSubPackage(ModulePackage p) {
    packageList.add(p);
    changeSupport.firePropertyChange("packageList", null, null);
  }

  public void removeSubPackage(ModulePackage p) {
    packageList.remove(p);
    changeSupport.firePropertyChange("packageList", null, null);
  }

  /**
   * Create a {@link javax.swing.JMenu JMenu}
   * object which only includes the ModulViews
   */
  public JMenu createMenu(GridContext inputViewContext) {
    return new ModuleMenuBuilder(this, inputViewContext).build();
  }

  public void populateMenu(JMenu menu, GridContext inputViewContext) {
    new ModuleMenuBuilder(this, inputViewContext).populate(menu);
  }

  /**
   * Print the names of all currently loaded modules of the package.
   * This method does not instantiate modules. It is merely used for
   * debugging purposes.
   */
  public void printModules() {
    System.out.println("package " + getName() + ": currently loaded modules:");

    for (Enumeration e = modules.keys(); e.hasMoreElements();) {
      String k = (String) e.nextElement();
      System.out.println(" " + k);
    }
  }

  public void addChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public synchronized void removeChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
}
