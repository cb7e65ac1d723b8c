package com.lannetia.app;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RRuntimeException;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lannetia.app.importing.ProjectImporter;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.NotConnectableException;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.jetbrains.annotations.Nullable;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID>
{

	private DecisionGraph graph;

	private boolean projectManagementVisible;
	
	private boolean criticalPathVisible;

	private DomainManager domainManager;
	private int chartTitleColumnWidth = 104, chartClassColumnWidth = 90, chartResourceColumnWidth = 60;
	private Set<EID> selection;

	private ResourceBundle bndl = FLRes.r.getBundle();

	private class ElementsChangedPostOp implements Runnable
	{
		Set<EID> addedIDs;
		Set<EID> removedIDs;
		boolean willUndo = false;

		ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs)
		{
			this.addedIDs = addedIDs;
			this.removedIDs = removedIDs;
		}

		@Override
		public void run()
		{
			// Each run flips willUndo, so successive runs alternate between reporting the forward
			// change and its reverse. Either set may be null; connectViaEntityID passes null for
			// removedIDs, so the notification array can hold a null.
			Set<EID> addedEIDs = willUndo ? removedIDs : addedIDs;
			Set<EID> removedEIDs = willUndo ? addedIDs : removedIDs;
			setIncrementalAddedRemoved(addedEIDs, removedEIDs);
			willUndo = !willUndo;
			Notification notification = new Notification("ELEMENTS_CHANGED", FLDocument.this, new Set[] { addedEIDs, removedEIDs });
			NotificationCenter.defaultCenter().postNotification(notification);
		}
	}

	private boolean connectViaEntityIDAsSuccessor = true;

	public void connectViaEntityID()
	{
		ConnectViaEntityIDDialog dialog = new ConnectViaEntityIDDialog(myDocumentController().myWindow().getFrame(), this);
		dialog.setVisible(true);
		Vertex targetSourceVertex = dialog.getVertex();
		if (targetSourceVertex == null)
			return;

		// Kept in a field rather than a local, so the last direction chosen in the dialog stays on
		// the document after this call.
		connectViaEntityIDAsSuccessor = dialog.getAsSuccessor();
		
		prepareForLayout();
		// This set is shared with connectEdit and ends up holding the IDs graph.connect adds plus
		// every selected element that connected.
		Set<EID> addedIDs = new HashSet<EID>();
		DocumentEdit connectEdit = new DocumentEdit(bndl.getString("fl.command.connect"), null, addedIDs);
		boolean wroteAtLeastOnce = false;
		// A failed connection only sets a warning; the loop goes on with the rest of the
		// selection.
		for (EID id : selection())
		{
			GraphElement e = graph.elementForEID(id);
			try
			{
				if (connectViaEntityIDAsSuccessor)
					graph.connect(e, targetSourceVertex, addedIDs, connectEdit);
				else
					graph.connect(targetSourceVertex, e, addedIDs, connectEdit);
				wroteAtLeastOnce = true;
				addedIDs.add(id);
			}
			catch (NotConnectableException e1)
			{
				myDocumentController().setWarning("fl.warning.non.connectable");
			}
			catch (WouldCreateCycleException e2)
			{
				myDocumentController().setWarning("fl.warning.cycles");
			}
			catch (WouldCreateParallelEdgeException e3)
			{
				myDocumentController().setWarning("fl.warning.parallel.edges");
			}
		}
		// If no connection succeeded, nothing is recorded for undo and no layout is requested.
		if (wroteAtLeastOnce)
		{
			// The edit is operated on before it is ended and registered. The post operation is
			// attached after registration and run once here to report the initial change.
			performOperate(connectEdit);
			connectEdit.end();
			addUndoableEdit(connectEdit);
			connectEdit.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
			connectEdit.doPostOp();
			setNeedsLayout(true, addedIDs);
		}
	}

	public VertexOperator getEntityOperator()
	{
		return graph.entityOperator();
	}

	public void setEntityOperator(VertexOperator entityOperator)
	{
		// Runs before the equality check, so it happens even when the operator is unchanged.
		prepareForLayout();
		if (!entityOperator.equals(getEntityOperator()))
		{
			DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.entity.operator"));
			edit.setNeedsSyncControls();
			graph.setEntityOperator(entityOperator, edit);
			performOperate(edit);
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
		}
	}

	@Nullable
	public EntityClass getEntityClass(EID eid)
	{
		// Null when eid does not name an entity.
		EntityClass r = null;
		Vertex e = entityForKey(eid);
		if (e != null)
			r = graph.getEntityClass(e);
		return r;
	}

	public void setSelectionEntityClass(EntityClass ec)
	{
		try
		{
			// With throwException false, UnknownAttributeException is never thrown, so the empty
			// catch only satisfies the checked declaration.
			setCollectionEntityClass(selection(), false, ec);
		}
		catch (UnknownAttributeException e)
		{
		}
	}

	public void setCollectionEntityClass(Set<EID> eids, boolean throwException, EntityClass ec) throws UnknownAttributeException
	{
		prepareForLayout();

		DocumentEdit editClass = new DocumentEdit(bndl.getString("fl.command.set.entity.class"));
		editClass.setNotification("ENTITY_CLASS_CHANGED");

		boolean wroteAtLeastOnce = false;
		// Unknown IDs are skipped unless throwException is set. Entities that already have ec are
		// skipped too, so an unchanged set creates no undo entry.
		for (EID eid : eids)
		{
			Vertex e = entityForKey(eid);
			if (e != null)
			{
				if (ObjectUtils.different(graph.getEntityClass(e), ec))
				{
					graph.setEntityClass(e, ec, editClass);
					wroteAtLeastOnce = true;
				}
			}
			else
			{
				if (throwException)
					throw new UnknownAttributeException("entityClass");
			}
		}
		if (wroteAtLeastOnce)
		{
			editClass.end();
			addUndoableEdit(editClass);
			setNeedsLayout(true);
			editClass.doNotification();
		}
	}

	private NotificationObserver entityMenuObserver;

	private JPopupMenu entityMenu;

	public JPopupMenu getEntityMenu()
	{
		// The observer is registered once, on the first request. Later domain manager
		// notifications drop the cached menu, and the next call rebuilds it.
		if (entityMenuObserver == null)
		{
			entityMenuObserver = notification -> {
				entityMenu = null;
			};

			domainManager.addEntityMenuObserver(entityMenuObserver);
		}

		if (entityMenu == null)
		{
			entityMenu = new RPopupMenu();
			RMenuItem showUDAsMI = new RMenuItem(bndl.getString("fl.command.show.sel.user.defined.attributes"), true);
			showUDAsMI.addActionListener(event -> setSelectionUserDefinedAttrsVisible(true));
			entityMenu.add(showUDAsMI);

			RMenuItem hideUDAsMI = new RMenuItem(bndl.getString("fl.command.hide.sel.user.defined.attributes"), true);
			hideUDAsMI.addActionListener(event -> setSelectionUserDefinedAttrsVisible(false));
			entityMenu.add(hideUDAsMI);

			entityMenu.addSeparator();

			domainManager.addSetEntityClassMenuItems(entityMenu);

			entityMenu.addSeparator();

			domainManager.addCreateEntityMenuItems(entityMenu, true);

			JMenuItem connectViaEntityIDMI = new JMenuItem(FLRes.r.get("fl.command.connect.via.entity.id"));
			connectViaEntityIDMI.addActionListener(event -> connectViaEntityID());
			entityMenu.add(connectViaEntityIDMI);
		}
		return entityMenu;
	}

	public JPopupMenu getOldEntityMenu()
	{
		return getDomainManager().getSetEntityClassMenu();
	}

	public JPopupMenu getCreateEntityMenu()
	{
		return getDomainManager().getCreateEntityMenu();
	}

	public void setClassColor(EntityClass ec, ColorRGB color)
	{
		// Built-in classes cannot be edited. Each class setter below throws here, before anything
		// is recorded.
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		// Returning early when the value is unchanged keeps an empty edit out of the undo history.
		// The other class setters do the same.
		if ( ec.getColor().equals(color))
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.color"));
		getDomainManager().setClassColor(ec, color, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassSymbol(EntityClass ec, Symbol symbol)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if ( ec.getSymbol().equals(symbol))
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.symbol"));
		getDomainManager().setClassSymbol(ec, symbol, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	/**
	 * Takes Object so domains can share it. The CLASS_CHANGED notification carries the changed
	 * class or domain as its payload.
	 */
	private Runnable makeClassPostOp(Object ec)
	{
		return () -> {
			Notification notification = new Notification("CLASS_CHANGED", this, ec);
			NotificationCenter.defaultCenter().postNotification(notification);
		};
	}

	public void setClassEdgeWeight(EntityClass ec, double edgeWeight)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (edgeWeight == ec.getEdgeWeight())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.default.edge.weight"));
		getDomainManager().setClassEdgeWeight(ec, edgeWeight, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassMilestone(EntityClass ec, boolean b)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (b == ec.isMilestone())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.milestone"));
		getDomainManager().setClassMilestone(ec, b, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassResourceAssignment(EntityClass ec, Object r)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (ObjectUtils.different(r, ec.getResourceAssignment()))
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.default.resource.assignment"));
			getDomainManager().setClassResourceAssignment(ec, r, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(ec));
			addUndoableEdit(edit);
			edit.doPostOp();
		}
	}

	public void setClassFilterUserDefinedAttrs(EntityClass ec, boolean b)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (b == ec.getFilterUserDefinedAttrs())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.filter.user.defined.attrs"));
		getDomainManager().setClassFilterUserDefinedAttrs(ec, b, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public void setClassUserDefinedAttrs(EntityClass ec, String attrs)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (ObjectUtils.different(attrs, ec.getUserDefinedAttrs()))
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.filter.user.defined.attrs"));
			getDomainManager().setClassUserDefinedAttrs(ec, attrs, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(ec));
			addUndoableEdit(edit);
			edit.doPostOp();
		}
	}

	public void setClassShowName(EntityClass ec, boolean b)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		if (b == ec.getShowName())
			return;

		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.show.name"));
		getDomainManager().setClassShowName(ec, b, edit);
		edit.end();
		edit.setPostOperation(makeClassPostOp(ec));
		addUndoableEdit(edit);
		edit.doPostOp();
	}

	public boolean setClassName(EntityClass ec, String name)
	{
		if (ec.isBuiltIn())
			throw new RRuntimeException("Illegal change of built-in class");

		// The return value tells the caller whether an edit was recorded.
		boolean changed = !name.equals(ec.getName());

		if (changed)
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.class.name"));
			getDomainManager().setClassName(ec, name, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(ec));
			addUndoableEdit(edit);
		}
		
		return changed;
	}

	public boolean setDomainName(Domain d, String name)
	{
		boolean changed = !name.equals(d.getName());

		if (changed)
		{
			DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.edit.domain.name"));
			getDomainManager().setDomainName(d, name, edit);
			edit.end();
			edit.setPostOperation(makeClassPostOp(d));
			addUndoableEdit(edit);
			edit.doPostOp();
		}
		
		return changed;
	}

	public boolean isProjectManagementVisible()
	{
		return projectManagementVisible;
	}

	public void setProjectManagementVisible(boolean visible)
	{
		// The field is assigned directly, and the DocumentFieldEdit records the new value for
		// undo.
		if (visible != projectManagementVisible)
		{
			prepareForLayout();
			DocumentEdit edit = new DocumentEdit(visible ? bndl.getString("fl.command.show.project.management") : bndl.getString("fl.command.hide.project.management"));
			edit.addEdit(new DocumentFieldEdit<Boolean>("projectManagementVisible", visible));
			projectManagementVisible = visible;
			edit.setNeedsSyncControls();
			// Seeding depends only on a missing start date, not on whether the view is being shown
			// or hidden. The seeding sets a start date, gives each entity the project management
			// attributes of its class, and installs a default workweek, all within the same edit.
			if (!hasProjectStartDate())
			{
				FLDate startDate = new FLDate();
				graph.setProjectStartDate(startDate, edit);
				for (Vertex v : graph.entities())
				{
					EntityClass ec = getEntityClass(v.eid());
					if (ec != null)
						graph.setAttributes(v, ec.getProjectManagementEditableAttributes(this), edit);

				}
				Workweek workweek = new Workweek(1, 62, FLApplication.myApp().getSettings().getDefaultWorkHours(), null,
						bndl.getString("fl.standard"));
				graph.setWorkweek(workweek, edit);
			}
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			// The edit is operated on only when showing. Hiding still records an undoable edit and
			// requests layout.
			if (visible)
				performOperate(edit);
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean isCriticalPathVisible()
	{
		return criticalPathVisible;
	}

	public void setCriticalPathVisible(boolean visible)
	{
		if (visible != criticalPathVisible)
		{
			prepareForLayout();
			DocumentEdit edit = new DocumentEdit(visible ? bndl.getString("fl.command.show.critial.path") : bndl.getString("fl.command.hide.critial.path"));
			edit.addEdit(new DocumentFieldEdit<Boolean>("criticalPathVisible", visible));
			criticalPathVisible = visible;
			edit.setNeedsSyncControls();
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			// Unlike setProjectManagementVisible, this operates on the edit in both directions.
			performOperate(edit);
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public boolean hasProjectStartDate()
	{
		return graph.getProjectStartDate() != null;
	}

	public Object getProjectStartDate()
	{
		return graph.getProjectStartDate();
	}

	public Object getProjectStartTime()
	{
		return graph.getProjectStartTime();
	}

	public Object getProjectActualStartDate()
	{
		return graph.getProjectActualStartDate();
	}

	public Object getProjectActualEndDate()
	{
		return graph.getProjectActualEndDate();
	}

	// Clears the scheduling data of every vertex; eraseStartDate picks whether the project start or end date is cleared.
	private void eraseProjectManagementData(DocumentEdit edit, boolean eraseStartDate)
	{
		DecisionGraph g = graph();
		for (Vertex v : g.vertices())
		{
			if (g.getStartDate(v) != null)
				g.setStartDate(v, null, edit);
			if (g.getEndDate(v) != null)
				g.setEndDate(v, null, edit);
			if (g.getPreferStartDate(v) != null)
				g.setPreferStartDate(v, null, edit);
			if (g.getPreferEndDate(v) != null)
				g.setPreferEndDate(v, null, edit);
			if (g.getStartTime(v) != null)
				g.setStartTime(v, null, edit);
			if (g.getEndTime(v) != null)
				g.setEndTime(v, null, edit);
			if (g.getCompletion(v) != null)
				g.setCompletion(v, null, edit);
			if (g.getEffort(v) != null)
				g.setEffort(v, null, edit);
			if (g.getUtilization(v) != null)
				g.setUtilization(v, null, edit);
			if (g.getResource(v) != null)
				g.setResource(v, null, edit);
			if (g.getResourceAssignment(v) != null)
				g.setResourceAssignment(v, null, edit);
			if (g.getCriticalPath(v) != null)
				g.setCriticalPath(v, null, edit);
			// Every attribute is cleared only when set, so the edit records no no-op changes.
			if (g.getAttribute(v, "transient:actualduration") != null)
				g.setAttribute(v, "transient:actualduration", null, edit);
			if (g.getAttribute(v, ProjectImporter.PROJECTGROUPTASK) != null)
				g.setAttribute(v, ProjectImporter.PROJECTGROUPTASK, null, edit);
			if (g.getAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED) != null)
				g.setAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED, null, edit);
			if (g.getAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED) != null)
				g.setAttribute(v, ProjectImporter.PROJECTMANUALLYSCHEDULED, null, edit);
		}
		g.deleteAllResources(edit);
		g.deleteAllCalendars(edit);
		// setProjectStartDate passes false because its attribute edit already records the start
		// date change, so only the end date is cleared here.
		if (eraseStartDate)
			g.setProjectStartDate(null, edit);
		else
			g.setProjectEndDate(null, edit);
		g.setAttribute("schedulebasis", null, edit);
		// These record both view flags as false in the edit; the fields themselves are not
		// assigned here.
		edit.addEdit(new DocumentFieldEdit<Boolean>("criticalPathVisible", false));
		edit.addEdit(new DocumentFieldEdit<Boolean>("projectManagementVisible", false));
		edit.setNeedsSyncControls();
		myDocumentController().syncWindowControlsToDocument();
	}

	public void setProjectStartDate(FLDate newValue)
	{
		// A null time means calling this clears any existing project start time.
		setProjectStartDate(newValue, null);
	}

	public void setProjectStartDate(FLDate newDate, FLTimeInterval newTime)
	{
		FLDate oldDate = (FLDate) getProjectStartDate();
		FLTimeInterval oldTime = (FLTimeInterval) getProjectStartTime();
		prepareForLayout();
		// Date and time are compared separately, and only the parts that differ get an attribute
		// edit. For example, a new date with the same time adds just the "projectstartdate" edit.
		if (!ObjectUtils.same(oldDate, newDate) || !ObjectUtils.same(oldTime, newTime))
		{
			DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.project.start.date"));
			if (!ObjectUtils.same(oldDate, newDate))
				edit.addEdit(new GraphAttributeEdit<Object>(oldDate, newDate, "projectstartdate", "fl.command.set.project.start.date", true));
			if (!ObjectUtils.same(oldTime, newTime))
				edit.addEdit(new GraphAttributeEdit<Object>(oldTime, newTime, "projectstarttime", "fl.command.set.project.start.date", true));
			// A null new date erases all scheduling data in the same undoable edit, so one undo
			// brings it all back.
			if (newDate != null)
			{
				// Going from no start date to a start date gives each entity the project
				// management attributes of its class, as setProjectManagementVisible does.
				if (oldDate == null)
				{
					for (Vertex v : graph.entities())
					{
						EntityClass ec = getEntityClass(v.eid());
						if (ec != null)
							graph.setAttributes(v, ec.getProjectManagementEditableAttributes(this), edit);
					}
				}

				performOperate(edit);
			}
			else
				eraseProjectManagementData(edit, false);
			edit.end();
			edit.setNotification("PROJECT_MANAGEMENT_CHANGED");
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	/**
	 * Column widths are neither range-checked nor recorded for undo.
	 */
	public void setChartTitleColumnWidth(int w)
	{
		chartTitleColumnWidth = w;
	}

	public int getChartTitleColumnWidth()
	{
		return chartTitleColumnWidth;
	}

	public void setChartClassColumnWidth(int w)
	{
		chartClassColumnWidth = w;
	}

	public int getChartClassColumnWidth()
	{
		return chartClassColumnWidth;
	}

	public void setChartResourceColumnWidth(int w)
	{
		chartResourceColumnWidth = w;
	}

	public int getChartResourceColumnWidth()
	{
		return chartResourceColumnWidth;
	}

	public int getChartRowIndex(EID eid)
	{
		Integer i = (Integer) graph.getAttribute(graph.elementForEID(eid), "transient:row-index");
		// -1 when the element has no "transient:row-index" attribute.
		return i != null ? i : -1;
	}

	public boolean hasProjectEndDate()
	{
		return graph.getProjectEndDate() != null;
	}

}
