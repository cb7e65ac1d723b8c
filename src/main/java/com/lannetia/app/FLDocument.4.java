package com.lannetia.app;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lannetia.app.project.Resource;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.CanvasComponent;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;
import javax.swing.SwingUtilities;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
  /**
   * Key currently marked as connect target, or null when there is none.
   */
  private RKey connectTargetKey;
  private boolean renderWithFindShading;
  private ResourceBundle bndl = FLRes.r.getBundle();
  private DecisionGraph graph;
  private String title = "";
  private boolean displayLocked;

  private boolean _ignoreStopRenderWithFindShading;
  StopRenderWithFindShading _stopRenderWithFindShading = new StopRenderWithFindShading();

  /**
   * Tests one graph element against a single criterion from a URL fragment.
   */
  private interface GraphElementMatcher {
    public boolean match(GraphElement graphElement);
  }

  private class EntityIDMatcher implements GraphElementMatcher {
    private int entityID;

    public EntityIDMatcher(int entityID) {
      this.entityID = entityID;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      // Only entity vertices match; groups and edges never do.
      return graphElement instanceof Vertex
          && graph.isEntity((Vertex) graphElement)
          && graph.getTypeID((Vertex) graphElement) == entityID;
    }
  }

  private class TitleMatcher implements GraphElementMatcher {
    private String text;

    public TitleMatcher(String text) {
      this.text = text;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      EID eid = graphElement.eid();

      if (!canElementHaveTitle(eid)) {
        return false;
      }

      String title = titleForElement(eid);

      // Case-sensitive substring test on the element's title.
      return title != null && title.indexOf(text) != -1;
    }
  }

  private class AnnotationMatcher implements GraphElementMatcher {
    private String text;

    public AnnotationMatcher(String text) {
      this.text = text;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      String annotation = noteForElement(graphElement.eid(), false);

      return annotation != null && annotation.indexOf(text) != -1;
    }
  }

  private class AttributeMatcher implements GraphElementMatcher {
    private String text;
    private boolean value;

    public AttributeMatcher(String text, boolean value) {
      this.text = text;
      this.value = value;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      // value chooses whether the text of user-defined attribute values or their names is
      // searched. Other attributes are ignored.
      Map<String, Object> attributes = graph.attributes(graphElement);

      if (attributes != null) {
        Set<String> keys = attributes.keySet();

        for (String key : keys) {
          if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
            if (value) {
              String value = attributes.get(key).toString();

              if (value.indexOf(text) != -1) {
                return true;
              }
            }
            else {
              if (key.indexOf(text) != -1) {
                return true;
              }
            }
          }
        }
      }

      return false;
    }
  }

  private class EntityClassMatcher implements GraphElementMatcher {
    private String text;

    public EntityClassMatcher(String text) {
      this.text = text;
    }

    @Override
    public boolean match(GraphElement graphElement) {
      EID eid = graphElement.eid();

      // Non-entities never match, so getEntityClass is only asked about entities.
      if (!isEntity(eid)) {
        return false;
      }

      EntityClass entityClass = getEntityClass(eid);

      String className = entityClass.getName();

      return className.indexOf(text) != -1;
    }
  }

  /**
   * Posts ELEMENTS_CHANGED with a two-element array, added IDs then removed IDs, each time the
   * edit's post-operation runs.
   */
  private class ElementsChangedPostOp implements Runnable {
    Set<EID> addedIDs;
    Set<EID> removedIDs;
    boolean willUndo = false;

    ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
      this.addedIDs = addedIDs;
      this.removedIDs = removedIDs;
    }

    @Override
    public void run() {
      // Each run swaps the roles of added and removed, so that undo and redo report the reverse change
      Set[] setsAddedRemoved = new Set[2];
      setsAddedRemoved[0] = willUndo ? removedIDs : addedIDs;
      setsAddedRemoved[1] = willUndo ? addedIDs : removedIDs;

      setIncrementalAddedRemoved(setsAddedRemoved[0], setsAddedRemoved[1]);

      willUndo = !willUndo;

      NotificationCenter.defaultCenter()
          .postNotification(new Notification("ELEMENTS_CHANGED", FLDocument.this, setsAddedRemoved));
    }
  }

  @Override
  public Vector<EID> find(String searchString, FindAttributes findAttributes) throws PatternSyntaxException {
    boolean selectCollapsed = findAttributes.get(FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS.toAttributeName()) != null;
    boolean searchTitles = findAttributes.get(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName()) != null;
    boolean searchAnnotations = findAttributes.get(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName()) != null;
    boolean searchEntityIDs = findAttributes.get(FLFind.FLFindSettings.SEARCH_ENTITYID.toAttributeName()) != null;
    boolean searchUDANames = findAttributes.get(FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName()) != null;
    boolean searchUDAValues = findAttributes.get(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName()) != null;
    // Resources are searched only when the project has a start date.
    boolean searchResources = getProjectStartDate() != null && findAttributes.get(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName()) != null;

    HashSet<EID> setMatchedIDs = new HashSet<EID>();

    Object pattern = findAttributes.prepareSearch(searchString);

    for (Vertex vertex : graph.vertices()) {
      if (inHoist(vertex)) {
        boolean matched = false;

        if (searchTitles) {
          String title = graph.getTitle(vertex);

          if (title != null) {
            // Titles and vertex notes are matched one line at a time, so a pattern cannot span a
            // line break. Edge notes below are matched whole.
            String[] lines = title.split("\n");

            for (String line : lines) {
              matched |= findAttributes.isMatch(pattern, line);
            }
          }
        }

        if (!matched && searchAnnotations) {
          String annotation = graph.getNote(vertex, false);

          if (annotation != null) {
            String[] lines = annotation.split("\n");

            for (String line : lines) {
              matched |= findAttributes.isMatch(pattern, line);
            }
          }
        }

        if (!matched) {
          if (searchEntityIDs) {
            Object typeID = graph.getTypeID(vertex);

            // Only integer type IDs are searched, as their decimal text.
            if (typeID instanceof Integer) {
              String typeIDString = typeID.toString();

              matched |= findAttributes.isMatch(pattern, typeIDString);
            }
          }
        }

        if (!matched && searchUDANames) {
          Map<String, Object> attributes = graph.attributes(vertex);

          if (attributes != null) {
            Set<String> keys = attributes.keySet();

            for (String key : keys) {
              if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                matched |= findAttributes.isMatch(pattern, key);

                if (matched) {
                  break;
                }
              }
            }
          }
        }

        if (!matched && searchUDAValues) {
          Map<String, Object> attributes = graph.attributes(vertex);

          if (attributes != null) {
            Set<String> keys = attributes.keySet();

            for (String key : keys) {
              if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                String value = attributes.get(key).toString();

                matched |= findAttributes.isMatch(pattern, value);

                if (matched) {
                  break;
                }
              }
            }
          }
        }

        if (!matched && searchResources) {
          Resource resources[] = getResources(vertex.eid());

          if (resources != null) {
            for (Resource resource : resources) {
              String colloquialName = resource.getName();

              matched |= findAttributes.isMatch(pattern, colloquialName);

              if (matched) {
                break;
              }

              String shortName = resource.getAbbreviation();

              // The abbreviation is tried only when it differs from the name, so an identical pair
              // is not tested twice.
              if (shortName != null && !shortName.equals(colloquialName)) {
                matched |= findAttributes.isMatch(pattern, shortName);

                if (matched) {
                  break;
                }
              }
            }
          }
        }

        if (matched) {
          // A match inside a collapsed group is dropped unless collapsed groups are to be
          // selected, in which case its outermost collapsed group stands in. A scripted operation
          // still receives the hidden element itself.
          if (isHiddenInCollapse(vertex)) {
            if (selectCollapsed) {
              EID eidAncestor = graph.greatestCollapsedAncestorGroup(vertex).eid();

              setMatchedIDs.add(eidAncestor);
            }
            else {
              if (isScriptedOperate()) {
                setMatchedIDs.add(vertex.eid());
              }
            }
          }
          else {
            setMatchedIDs.add(vertex.eid());
          }
        }
      }
    }

    // Edges are tested only for notes and user-defined attributes, so this loop is skipped when
    // none of those is searched.
    if (searchAnnotations || searchUDANames || searchUDAValues) {
      for (Edge edge : graph.edges()) {
        if (inHoist(edge)) {
          boolean matched = false;

          if (searchAnnotations) {
            String annotation = graph.getNote(edge, false);

            matched |= annotation != null && findAttributes.isMatch(pattern, annotation);
          }

          if (!matched && searchUDANames) {
            Map<String, Object> attributes = graph.attributes(edge);

            if (attributes != null) {
              Set<String> keys = attributes.keySet();

              for (String key : keys) {
                if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                  matched |= findAttributes.isMatch(pattern, key);

                  if (matched) {
                    break;
                  }
                }
              }
            }
          }

          if (!matched && searchUDAValues) {
            Map<String, Object> attributes = graph.attributes(edge);

            if (attributes != null) {
              Set<String> keys = attributes.keySet();

              for (String key : keys) {
                if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(key)) {
                  String value = attributes.get(key).toString();

                  matched |= findAttributes.isMatch(pattern, value);

                  if (matched) {
                    break;
                  }
                }
              }
            }
          }

          if (matched) {
            if (isHiddenInCollapse(edge)) {
              if (selectCollapsed) {
                // A hidden edge is represented by the outermost collapsed group around its source.
                EID eidAncestor = graph.greatestCollapsedAncestorGroup(graph.source(edge)).eid();

                setMatchedIDs.add(eidAncestor);
              }
              else {
                if (isScriptedOperate()) {
                  setMatchedIDs.add(edge.eid());
                }
              }
            }
            else {
              setMatchedIDs.add(edge.eid());
            }
          }
        }
      }
    }

    Vector<EID> vectorEIDs;

    // Returns null, not an empty vector, when nothing matches. The order follows the hash set, not
    // the graph.
    if (setMatchedIDs.size() > 0) {
      vectorEIDs = new Vector<EID>(setMatchedIDs);
    }
    else {
      vectorEIDs = null;
    }

    return vectorEIDs;
  }

  /**
   * Parses '&'-separated name=value pairs and selects and reveals the matching elements. Names are
   * decoded and lowercased, values decoded and trimmed. An item without '=' is an entity ID. For
   * example, "42&title=Cost&options=and" selects elements that are entity 42 and whose title
   * contains "Cost". Returns true only if something was selected.
   */
  public boolean highlightFromURLFragment(String fragment) {
    HashSet<GraphElementMatcher> setMatchers = new HashSet<GraphElementMatcher>();
    HashMap<String, HashSet<String>> mapArgs = new HashMap<String, HashSet<String>>();
    boolean is_and = false;
    boolean incollapse = false;
    String findOptions = null;

    String[] options = fragment.split("&");

    for (String option : options) {
      int equals = option.indexOf('=');

      String name;

      String value;

      if (equals == -1) {
        name = "entityid";
        value = RHTMLEditorKit.decodeComponent(option).trim();
      }
      else {
        name = RHTMLEditorKit.decodeComponent(option.substring(0, equals)).toLowerCase();
        value = RHTMLEditorKit.decodeComponent(option.substring(equals + 1)).trim();
      }

      HashSet<String> setArgs = mapArgs.get(name);

      if (setArgs == null) {
        setArgs = new HashSet<String>();
        mapArgs.put(name, setArgs);
      }

      // Repeated names collect into one set, so a duplicate value counts once.
      setArgs.add(value);
    }

    for (String name : mapArgs.keySet()) {
      HashSet<String> setArgs = mapArgs.get(name);

      for (String value : setArgs) {
        if (name.equals("entityid")) {
          int entityID;
          try {
            entityID = Integer.parseInt(value);

            // IDs of zero or below are ignored, but any non-numeric ID aborts the whole fragment
            // with false.
            if (entityID > 0) {
              setMatchers.add(new EntityIDMatcher(entityID));
            }
          }
          catch (NumberFormatException e) {
            return false;
          }
        }
        else if (name.equals("title")) {
          setMatchers.add(new TitleMatcher(value));
        }
        else if (name.equals("note") || name.equals("annotation")) {
          setMatchers.add(new AnnotationMatcher(value));
        }
        else if (name.equals("attrname")) {
          setMatchers.add(new AttributeMatcher(value, false));
        }
        else if (name.equals("attrvalue")) {
          setMatchers.add(new AttributeMatcher(value, true));
        }
        else if (name.equals("class")) {
          setMatchers.add(new EntityClassMatcher(value));
        }
        else if (name.equals("find")) {

          if (findOptions == null) {
            HashSet<String> setOptions = mapArgs.get("options");

            if (setOptions != null) {
              // Only one options value is used; with several, which one is taken depends on hash
              // set order.
              findOptions = setOptions.iterator().next();
            }
            else {
              // The empty string records that options were already looked up, so later find values
              // skip the lookup.
              findOptions = "";
            }
          }

          setMatchers.add(new FindMatcher(value, findOptions));
        }
        else if (name.startsWith("options")) {
          // "options" is read separately
        }
      }
    }

    // Options also apply when no find parameter was given.
    if (findOptions == null) {
      HashSet<String> setOptions = mapArgs.get("options");

      if (setOptions != null) {
        findOptions = setOptions.iterator().next();
      }
    }

    if (findOptions != null) {
      String[] findOptionArray = findOptions.split(",");

      for (String option : findOptionArray) {
        option = option.trim();

        if (option.equals("and")) {
          is_and = true;
        }
        else if (option.equals("incollapse")) {
          incollapse = true;
        }
      }
    }

    HashSet<EID> setMatchedIds = new HashSet<EID>();

    // Matchers are combined with OR by default; with "and" every one must match. With no matchers
    // nothing matches.
    for (GraphElement element : graph.elements()) {
      boolean needsMatch = false;

      for (GraphElementMatcher matcher : setMatchers) {
        if (matcher.match(element)) {
          needsMatch = true;
        }
        else {
          if (is_and) {
            needsMatch = false;
            break;
          }
        }
      }

      if (needsMatch) {
        setMatchedIds.add(element.eid());
      }
    }

    if (setMatchedIds.size() > 0) {
      HashSet<EID> setRevealIds = new HashSet<EID>();

      for (EID eid : setMatchedIds) {
        // Hidden matches are dropped unless "incollapse" is given. In that case the outermost
        // collapsed group is revealed instead, found from an edge's source vertex.
        if (isHiddenInCollapse(eid)) {
          if (incollapse) {
            if (isEdge(eid)) {
              Edge edge = edgeForKey(eid);
              setRevealIds.add(graph.greatestCollapsedAncestorGroup(graph.source(edge)).eid());
            }
            else {
              Vertex vertex = vertexForKey(eid);
              setRevealIds.add(graph.greatestCollapsedAncestorGroup(vertex).eid());
            }
          }
        }
        else {
          setRevealIds.add(eid);
        }
      }

      // Shading and selection change only when at least one element can be shown.
      if (setRevealIds.size() > 0) {
        setRenderWithFindShading(true);

        setSelection(setRevealIds);
        getCanvasComponent().reveal(false);

        return true;
      }
    }

    return false;
  }

  @Override
  public boolean highlight(Vector<EID> vectorEIDs, int selection, FindAttributes findAttributes) {
    // Shading is turned on before the checks, so it stays on even when false is returned.
    setRenderWithFindShading(true);

    // selection is an index into vectorEIDs, or -1 for all matches. Only an entity or group at
    // that index is selected; an edge there returns false with the selection unchanged.
    if (selection != -1) {
      EID eid = vectorEIDs.elementAt(selection);

      Vertex vertex = graph.entityForEID(eid);

      if (vertex == null) {
        vertex = graph.groupForEID(eid);
      }

      if (vertex != null) {
        setSelection(eid);
        getCanvasComponent().reveal();

        return true;
      }
    }
    else if (vectorEIDs != null) {
      boolean zoomToShowAll = findAttributes.get(FLFind.FLFindSettings.ZOOM_TO_SHOW_ALL.toAttributeName()) != null;

      HashSet<EID> allMatchedIds = new HashSet<EID>(vectorEIDs);

      setSelection(allMatchedIds);
      getCanvasComponent().reveal(zoomToShowAll, true);

      return true;
    }
    else {
      // With no index and no matches, the selection is cleared and false is returned.
      clearSelection();
    }

    return false;
  }

  @Override
  public void unhighlight() {
    setRenderWithFindShading(false);
    clearSelection();
  }

  public void setIgnoreStopRenderWithFindShading(boolean ignoreStopRenderWithFindShading) {
    _ignoreStopRenderWithFindShading = ignoreStopRenderWithFindShading;
  }

  public boolean getRenderWithFindShading() {
    return renderWithFindShading;
  }

  public void setRenderWithFindShading(boolean renderWithFindShading) {
    // Without a canvas the flag is left unchanged. Listeners are added or removed only on a real
    // change, so this method never registers them twice.
    if (this.renderWithFindShading != renderWithFindShading && getCanvasComponent() != null) {
      this.renderWithFindShading = renderWithFindShading;

      if (this.renderWithFindShading) {
        getCanvasComponent().addKeyListener(_stopRenderWithFindShading);
        getCanvasComponent().addMouseListener(_stopRenderWithFindShading);
      }
      else {
        getCanvasComponent().removeKeyListener(_stopRenderWithFindShading);
        getCanvasComponent().removeMouseListener(_stopRenderWithFindShading);
      }

      getCanvasComponent().repaint();
    }
  }

  public void magnifyElement() {
    FLDocumentWindow window = myDocumentController().myWindow();

      String canvasMode = window.getCanvasMode();

      if (canvasMode.equals("graph")) {
        CanvasComponent canvasComponent = getCanvasComponent();

        // Magnifying only applies while zoomed out below 100%.
        if (canvasComponent.getZoomFraction() >= 1) {
          return;
        }

        // The pointer's screen location is converted to canvas and then to user coordinates before
        // hit testing.
        Point screenPoint = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(screenPoint, canvasComponent);

        Point2 viewportPoint = new Point2(screenPoint);
        Point2 userPoint = canvasComponent.convertViewportToUser(viewportPoint);

        RKey eid = canvasComponent.keyHitByPoint(userPoint);

        if (eid != null) {
          new MagnifyView(window.getFrame(), this, canvasComponent, eid);
        }
      }
  }

  public boolean isConnectable(EID eid) {
    boolean result = false;

    GraphElement graphElement = graph.elementForEID(eid);

    if (graphElement != null) {
      result = graph.isConnectable(graphElement);
    }

    return result;
  }

  public void setConnectTarget(RKey targetKey, boolean animate) {
    // Setting the same key again, including null over null, does nothing.
    if (ObjectUtils.different(connectTargetKey, targetKey)) {
      FLDocumentController controller = myDocumentController();

      if (connectTargetKey != null) {
        // A previous target that is still selected is returned to plain selected state instead of
        // being cleared, unless the display is locked.
        if (connectTargetKey instanceof EID && isSelected((EID) connectTargetKey)) {
          if (!displayLocked) {
            controller.setSelected((EID) connectTargetKey, true);
          }
        }
        else {
          controller.setIsConnectTarget(connectTargetKey, false, false);
        }
      }
      if (targetKey != null) {
        controller.setIsConnectTarget(targetKey, true, animate);
      }
      connectTargetKey = targetKey;
    }
  }

  public boolean canConnect(EID sourceEID, EID targetEID) {
    boolean result = false;

    GraphElement elementSource = graph.elementForEID(sourceEID);
    GraphElement elementTarget = graph.elementForEID(targetEID);

    if (elementSource != null && elementTarget != null) {
      if (graph.isConnectable(elementSource) && graph.isConnectable(elementTarget)) {
        result = graph.canConnect(elementSource, elementTarget);
      }
    }

    return result;
  }

  public boolean canReconnect(EID dragEid, AbstractLineShape.LinePart linePart, EID targetEID) {
    boolean result = false;

    Edge edge = graph.edgeForEID(dragEid);
    GraphElement target = graph.elementForEID(targetEID);

    if (edge != null && target != null) {
      // the end that stays in place; the dragged end may not be reconnected onto it
      Vertex other = null;
      switch (linePart) {
      case TAIL:
        other = graph.target(edge);
        break;
      case HEAD:
        other = graph.source(edge);
        break;
      default:
        break;
      }

      // Dropping the dragged end onto the fixed end, or onto any group, is refused.
      if (target == other || (target instanceof Vertex && graph.isGroup((Vertex) target))) {
        // no-op
      }
      else {
        switch (linePart) {
        case TAIL:
          result = graph.canReconnectSource(edge, target);
          break;
        case HEAD:
          result = graph.canReconnectTarget(edge, target);
          break;
        default:
          break;
        }
      }
    }

    return result;
  }

  public boolean canStartReconnect(EID eid, AbstractLineShape.LinePart linePart) {
    // Allowed by default, including when the edge ID is unknown.
    boolean result = true;

    Edge edge = graph.edgeForEID(eid);

    if (edge != null) {
      Vertex vertex = null;

      switch (linePart) {
      case TAIL:
        vertex = graph.source(edge);
        vertex = graph.collapseProxy(vertex);
        break;
      case HEAD:
        vertex = graph.target(edge);
        vertex = graph.collapseProxy(vertex);
        break;
      default:
        break;
      }

      try {
        // collapseProxy gives the vertex shown in the end's place. An end displayed as a collapsed
        // group cannot be dragged. If the check throws, the error is printed and dragging stays
        // allowed.
        if (graph.isGroup(vertex) && graph.isGroupCollapsed(vertex)) {
          result = false;
        }
      }
      catch (GroupRequiredException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  public boolean reconnect(EID eid, AbstractLineShape.LinePart linePart, EID targetEID) {
    boolean result = false;
    // Runs before the try, so it happens even when the reconnect is refused or is a no-op.
    prepareForLayout();

    try {
      Edge edge = graph.edgeForEID(eid);
      GraphElement target = graph.elementForEID(targetEID);

      if (edge != null && target != null) {
        // Here other is the dragged end's current vertex, so dropping it back where it was changes
        // nothing. canReconnect compares against the fixed end instead.
        Vertex other = null;
        switch (linePart) {
        case TAIL:
          other = graph.source(edge);
          break;
        case HEAD:
          other = graph.target(edge);
          break;
        default:
          break;
        }

        if (target == other) {
          // no-op
        }
        else {
          if (target instanceof Vertex && graph.isGroup((Vertex) target)) {
            FLDocumentController controller = myDocumentController();
            controller.setWarning("fl.warning.non.connectable");
          }
          else {
            Set<EID> setAddedIDs = new HashSet<EID>();
            Set<EID> setRemovedIDs = new HashSet<EID>();

            // The edit receives the removed set before the added set; both start empty and are
            // filled by the reconnect call below.
            DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.reconnect"), setRemovedIDs, setAddedIDs);

            switch (linePart) {
            case TAIL:
              graph.reconnectSource(edge, target, setAddedIDs, setRemovedIDs, edit);
              break;

            case HEAD:
              graph.reconnectTarget(edge, target, setAddedIDs, setRemovedIDs, edit);
              break;

            default:
              break;
            }

            performOperate(edit);

            edit.end();
            addUndoableEdit(edit);
            // The post-operation holds the same set objects the graph call filled above, so both
            // undo and redo report exactly those elements.
            edit.setPostOperation(new ElementsChangedPostOp(setAddedIDs, setRemovedIDs));

            // Running the post-operation once here applies the added and removed sets for the live
            // change and flips willUndo, so the next run, on undo, reports the reverse.
            edit.doPostOp();

            // Layout is requested only for the added elements.
            setNeedsLayout(true, setAddedIDs);

            result = true;
          }
        }
      }
    }
    catch (WouldCreateCycleException e) {
      // A cycle or parallel-edge refusal ends with a warning and false; no edit has been added to
      // the undo history by then.
      FLDocumentController controller = myDocumentController();
      controller.setWarning("fl.warning.cycles");
    }
    catch (WouldCreateParallelEdgeException e) {
      FLDocumentController controller = myDocumentController();
      controller.setWarning("fl.warning.parallel.edges");
    }

    return result;
  }

}
