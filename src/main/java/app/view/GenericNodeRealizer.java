/*
 * Builds node figures whose painting, hit testing, bounds and serialization come from a named
 * bundle of pluggable strategies instead of fixed code. A single static registry maps names to
 * configurations: register takes a map keyed by the nested interface classes and fills one
 * configuration from it, and applyRealizer attaches a registered configuration to a realizer. Each
 * overridden Figure method calls its strategy when one is set and otherwise falls back to the
 * inherited behaviour. Realizers share configuration objects by reference, so a name must be
 * registered before any realizer is built or read with it.
 */
package app.view;

import app.graph.model.DoublyLinkedList;
import app.io.FormatException;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GenericNodeRealizer extends Figure implements Mapper
{

	public static final class RealizerRegistry
	{

		private RealizerRegistry()
		{
		}

		public Map createUserDataMap()
		{
			return new HashMap();
		}

		public void register(String name, Map userDataMap)
		{

			// Each lookup uses the interface's Class object as the key, resolved on first use and
			// cached in a static field; a missing key leaves that strategy null, so the realizer
			// falls back to Figure for it. For example, a map holding only a Painter makes
			// paintBox use that painter while containsPoint stays with Figure. A value of the
			// wrong type fails the cast with ClassCastException.
			RealizerConfig config = new RealizerConfig(name);

			config.painter = ( Painter )userDataMap.get(painterClass
                    == null ? (painterClass = classForName("app.view.GenericNodeRealizer$Painter")) : painterClass);
			config.mouseInputEditorProvider = ( GenericNodeRealizer.MouseInputEditorProvider )userDataMap.get(mouseInputEditorProviderClass
                    == null ? (mouseInputEditorProviderClass = classForName("app.view.GenericNodeRealizer$MouseInputEditorProvider")) : mouseInputEditorProviderClass);
			config.hotSpotHitTest = ( GenericNodeRealizer.HotSpotHitTest )userDataMap.get(hotSpotHitTestClass
                    == null ? (hotSpotHitTestClass = classForName("app.view.GenericNodeRealizer$HotSpotHitTest")) : hotSpotHitTestClass);
			config.hotSpotPainter = ( GenericNodeRealizer.HotSpotPainter )userDataMap.get(hotSpotPainterClass
                    == null ? (hotSpotPainterClass = classForName("app.view.GenericNodeRealizer$HotSpotPainter")) : hotSpotPainterClass);
			config.containsTest = ( GenericNodeRealizer.ContainsTest )userDataMap.get(containsTestClass
                    == null ? (containsTestClass = classForName("app.view.GenericNodeRealizer$ContainsTest")) : containsTestClass);
			config.intersectionTest = ( GenericNodeRealizer.IntersectionTest )userDataMap.get(intersectionTestClass
                    == null ? (intersectionTestClass = classForName("app.view.GenericNodeRealizer$IntersectionTest")) : intersectionTestClass);
			config.userDataHandler = ( GenericNodeRealizer.UserDataHandler )userDataMap.get(userDataHandlerClass
                    == null ? (userDataHandlerClass = classForName("app.view.GenericNodeRealizer$UserDataHandler")) : userDataHandlerClass);
			config.unionRectCalculator = ( GenericNodeRealizer.UnionRectCalculator )userDataMap.get(unionRectCalculatorClass
                    == null ? (unionRectCalculatorClass = classForName("app.view.GenericNodeRealizer$UnionRectCalculator")) : unionRectCalculatorClass);
			config.boundsChangedHandler = ( GenericNodeRealizer.BoundsChangedHandler )userDataMap.get(boundsChangedHandlerClass
                    == null ? (boundsChangedHandlerClass = classForName("app.view.GenericNodeRealizer$BoundsChangedHandler")) : boundsChangedHandlerClass);
			config.portCandidateProvider = ( GenericNodeRealizer.PortCandidateListProvider )userDataMap.get(portCandidateListProviderClass
                    == null ? (portCandidateListProviderClass = classForName("app.view.GenericNodeRealizer$PortCandidateListProvider")) : portCandidateListProviderClass);

			// Registering an existing name replaces the map entry, but realizers already holding
			// the old configuration keep it because they store the reference.
			configs.put(name, config);

		}

		RealizerConfig getDefault()
		{
			return defaultConfig;
		}

		public void applyRealizer(GenericNodeRealizer nr, String name)
		{
			// Only registered names are found here; the built-in default configuration is never
			// put into this map, so asking for its name throws unless a configuration of that name
			// was registered.
			RealizerConfig config = ( RealizerConfig )configs.get(name);
			if(config != null)
			{
				if(nr.config != config)
				{
					nr.config = config;
				}
				return;
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}


		public Set getNames()
		{
			return configNames;
		}

		public void unregister(String name)
		{
			// Realizers already using the removed configuration keep working, but building or
			// reading a realizer by this name afterwards throws IllegalArgumentException.
			configs.remove(name);
		}

		private RealizerConfig defaultConfig = new RealizerConfig("DEFAULT");
		Map configs = new HashMap();
		/**
		 * A read-only live view of the map's keys, so it reflects later register and unregister
		 * calls.
		 */
		Set configNames = Collections.unmodifiableSet(configs.keySet());
	}

	public static RealizerRegistry getRegistry()
	{
		return registry;
	}


	public static interface PortCandidateListProvider
	{
		public DoublyLinkedList getPortCandidates(Figure nr, double spacing);
	}

	public static interface Painter
	{
		public void paintDecoration(Figure realizer, Graphics2D gfx);

		public void paintContent(Figure realizer, Graphics2D gfx);
	}

	public static interface BoundsChangedHandler
	{
		public void onBoundsChanged(Figure realizer);
	}

	public static interface UnionRectCalculator
	{
		public void calculateUnionRect(Figure realizer, Rectangle2D bb);
	}

	public static interface HotSpotPainter
	{
		public void paintHotSpots(Figure realizer, Graphics2D gfx);
	}

	public static interface HotSpotHitTest
	{
		public byte hitTest(Figure realizer, double x, double y);
	}

	public static interface ContainsTest
	{
		public boolean contains(Figure realizer, double x, double y);
	}

	public static interface IntersectionTest
	{
		public boolean intersects(Figure realizer, double x1, double y1, double x2, double y2, Point2D point2D);
	}

	public static interface UserDataHandler
	{
		public void writeUserData(Figure realizer, Object obj, ObjectOutputStream out) throws IOException;

		public Object readUserData(Figure realizer, ObjectInputStream in) throws IOException;

		public Object copyUserData(Figure source, Object obj, Figure target);
	}

	public static interface MouseInputEditorProvider
	{
		public Handle createMouseInputEditor(Figure realizer, GraphView view, double x, double y, HitResult db);
	}

	public GenericNodeRealizer()
	{
		// The default configuration has every strategy null, so such a realizer behaves exactly
		// like a plain Figure.
		config = getRegistry().getDefault();
	}

	public GenericNodeRealizer(String configName)
	{
		// An unregistered name makes this constructor throw IllegalArgumentException.
		getRegistry().applyRealizer(this, configName);
	}

	public GenericNodeRealizer(Figure nr)
	{
		super(nr);
		// Copying from another generic realizer keeps its configuration and user data; any other
		// figure gets the default configuration.
		if(nr instanceof GenericNodeRealizer)
		{
			copyConfig((GenericNodeRealizer)nr);
		}
		else
		{
			config = getRegistry().getDefault();
		}
	}

	public String getName()
	{
		return config.name;
	}

	public void setRealizerName(String s)
	{
		getRegistry().applyRealizer(this, s);
	}

	protected void copyConfig(GenericNodeRealizer nr)
	{
		config = nr.config;
		// The configuration is shared, not copied; the user data is deep-copied only through the
		// handler, otherwise both realizers hold the same object.
		if(config.userDataHandler != null)
		{
			userData = config.userDataHandler.copyUserData(nr, nr.userData, this);
		}
		else
		{
			userData = nr.userData;
		}
	}

	public Figure createCopy(Figure from)
	{
		return new GenericNodeRealizer(from);
	}

	public void paintContent(Graphics2D g)
	{
		// Handles are painted before the box and labels, so the box is drawn over them.
		if(isSelected())
		{
			paintHandles(g);
		}
		paintBox(g);
		paintLabels(g);
	}

	protected void onGeometryChanged()
	{
		// There is no inherited fallback here: without a handler a geometry change triggers
		// nothing.
		if(config.boundsChangedHandler != null)
		{
			config.boundsChangedHandler.onBoundsChanged(this);
		}
	}

	public DoublyLinkedList getPortCandidates(double spacing)
	{
		if(config.portCandidateProvider != null)
		{
			return config.portCandidateProvider.getPortCandidates(this, spacing);
		}
		else
		{
			return super.getPortCandidates(spacing);
		}
	}

	public void paintPreservingState(Graphics2D g)
	{
		if(config.painter != null)
		{
			// The strategy gets its own copy of the graphics context, disposed in the finally
			// block, so any transform, colour or clip it sets never leaks back to the caller, even
			// when it throws.
			Graphics2D gfx = ( Graphics2D )g.create();
			try
			{
				config.painter.paintDecoration(this, gfx);
			}
			finally
			{
				gfx.dispose();
			}
		}
		else
		{
			super.paintPreservingState(g);
		}
	}

	public void paintBox(Graphics2D g)
	{
		if(config.painter != null)
		{
			Graphics2D gfx = ( Graphics2D )g.create();
			try
			{
				config.painter.paintContent(this, gfx);
			}
			finally
			{
				gfx.dispose();
			}
		}
		else
		{
			super.paintBox(g);
		}
	}

	public boolean containsPoint(double x, double y)
	{
		if(config.containsTest != null)
		{
			return config.containsTest.contains(this, x, y);
		}
		else
		{
			return super.containsPoint(x, y);
		}
	}

	public byte getHandleAt(double x, double y)
	{
		if(config.hotSpotHitTest != null)
		{
			return config.hotSpotHitTest.hitTest(this, x, y);
		}
		else
		{
			return super.getHandleAt(x, y);
		}
	}

	public boolean findBoundaryPoint(double x1, double y1, double x2, double y2, Point2D result)
	{
		if(config.intersectionTest != null)
		{
			return config.intersectionTest.intersects(this, x1, y1, x2, y2, result);
		}
		else
		{
			return super.findBoundaryPoint(x1, y1, x2, y2, result);
		}
	}

	public void paintHandles(Graphics2D g)
	{
		if(config.hotSpotPainter != null)
		{
			Graphics2D gfx = ( Graphics2D )g.create();
			try
			{
				config.hotSpotPainter.paintHotSpots(this, gfx);
			}
			finally
			{
				gfx.dispose();
			}
		}
		else
		{
			super.paintHandles(g);
		}
	}

	public void growBounds(Rectangle2D bounds)
	{
		if(config.unionRectCalculator != null)
		{
			config.unionRectCalculator.calculateUnionRect(this, bounds);
		}
		else
		{
			super.growBounds(bounds);
		}
	}

	public void readState(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		// The stream layout is a version byte of 0, the Figure state, the configuration name, a
		// flag byte and, when the flag is set, the user data; writeState produces the same order.
		byte version = stream.readByte();
		switch(version)
		{
		case 0:
			super.readState(stream);
			// The name read here must already be registered, or applyRealizer throws
			// IllegalArgumentException.
			getRegistry().applyRealizer(this, ( String )stream.readObject());
			if(stream.readBoolean())
			{
				if(config.userDataHandler != null)
				{
					userData = config.userDataHandler.readUserData(this, stream);
				}
				else
				{
					// Data written by a configuration with a handler cannot be read back once that
					// name maps to a configuration without one.
					throw new FormatException("No userDataHandler registered to read userData!");
				}
			}
			break;

		default:
			throw new FormatException();
		}
	}

	public void writeState(ObjectOutputStream stream) throws IOException
	{
		stream.writeByte(0);
		super.writeState(stream);
		stream.writeObject(config.name);
		// The flag depends only on whether a handler exists, so a null user data is still handed
		// to the handler for writing.
		if(config.userDataHandler != null)
		{
			stream.writeBoolean(true);
			config.userDataHandler.writeUserData(this, userData, stream);
		}
		else
		{
			stream.writeBoolean(false);
		}
	}


	public Object getUserData()
	{
		return userData;
	}

	public void setUserData(Object userData)
	{
		this.userData = userData;
	}

	public Handle findHandle(GraphView view, double x, double y, HitResult hitResult)
	{
		if(config.mouseInputEditorProvider != null)
		{
			// Without a provider no handle is offered for mouse input on this node.
			return config.mouseInputEditorProvider.createMouseInputEditor(this, view, x, y, hitResult);
		}
		else
		{
			return null;
		}
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// Turns the checked exception into an Error, so register can look up the interface
			// classes without declaring a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	RealizerConfig config;
	Object userData;
	/**
	 * A single registry shared by all realizers in the class loader.
	 */
	static RealizerRegistry registry = new RealizerRegistry();
	/**
	 * These caches start null and are filled by register the first time each interface key is
	 * needed.
	 */
	static Class painterClass;
	static Class mouseInputEditorProviderClass;
	static Class hotSpotHitTestClass;
	static Class hotSpotPainterClass;
	static Class containsTestClass;
	static Class intersectionTestClass;
	static Class userDataHandlerClass;
	static Class unionRectCalculatorClass;
	static Class boundsChangedHandlerClass;
	static Class portCandidateListProviderClass;

	static final class RealizerConfig
	{
		/**
		 * The name is what writeState stores and what readState looks up again in the registry.
		 */
		final String name;
		GenericNodeRealizer.MouseInputEditorProvider mouseInputEditorProvider;
		GenericNodeRealizer.PortCandidateListProvider portCandidateProvider;
		GenericNodeRealizer.UnionRectCalculator unionRectCalculator;
		GenericNodeRealizer.Painter painter;
		GenericNodeRealizer.HotSpotHitTest hotSpotHitTest;
		GenericNodeRealizer.HotSpotPainter hotSpotPainter;
		GenericNodeRealizer.IntersectionTest intersectionTest;
		GenericNodeRealizer.ContainsTest containsTest;
		GenericNodeRealizer.UserDataHandler userDataHandler;
		GenericNodeRealizer.BoundsChangedHandler boundsChangedHandler;

		RealizerConfig(String name)
		{
			this.name = name;
		}
	}

}
