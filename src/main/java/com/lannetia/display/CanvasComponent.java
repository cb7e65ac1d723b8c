/*
 * Supplies a zoomable canvas component that other code drives through transfer, printing,
 * hit-testing, selection and display-list calls, plus a styled note tooltip builder and the colour
 * contract for light and dark display. A note tooltip is built by turning the note into editor
 * markup, parsing that into a temporary styled document, wrapping it with AutoLayout, writing the
 * wrapped text back out as markup and caching it on the graph. Themes are plain objects
 * implementing DisplayTheme, and two shared static instances hold fixed colours for light and dark
 * mode. The save-ink flag is static, so it is shared by every canvas rather than held per
 * component.
 */
package com.lannetia.display;

import com.lorrerel.RKey;
import com.lorrerel.app.StyledDocAttributedCharacterIterator;
import com.lorrerel.app.StyledTextManager;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.TransferComponent;
import com.lorrerel.ui.drag.ZoomableCanvas;
import com.lorrerel.ui.text.AutoLayout;
import com.lorrerel.ui.text.FontSizeFunctor;
import com.lannetia.app.FLDocument;
import com.lannetia.app.print.MultiPagePrintable;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.AttributedString;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JViewport;
import javax.swing.text.DefaultStyledDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Extends ZoomableCanvas, so it is also a Swing component, and it is handed to code that works
 * through the TransferComponent and MultiPagePrintable interfaces; instance state is only the
 * shape bracketer, while the save-ink flag and both themes are class-wide.
 */
public class CanvasComponent extends ZoomableCanvas implements TransferComponent, MultiPagePrintable
{
  
  /**
   * A static final boolean initialised with a literal is a compile-time constant, so other classes
   * that read it have the value inlined and must be recompiled if it changes.
   */
  public static final boolean DARK_MODE = true;
  
  /**
   * These static user-defined-attribute colours use the same components as the light theme's UDA
   * fill and grid colours, but they are fixed and do not follow whichever theme is active.
   */
  public static final ColorRGB UDA_FILL_COLOR = new ColorRGB(0.8, 0.8, 0.8);
  public static final ColorRGB UDA_GRID_LINES_COLOR = new ColorRGB(0.9, 0.9, 0.9);
  public static final ColorRGB UDA_TEXT_COLOR = ColorRGB.BLACK;
  
  /**
   * Static, so setSaveInk on one canvas changes the value every other canvas sees through
   * getSaveInk.
   */
  private static boolean saveInk = false;
  
  /**
   * Stays null until setShapeBracketer is called, so callers of getShapeBracketer must allow for a
   * null result.
   */
  private ShapeBracketer shapeBracketer = null;

  /**
   * All three transfer queries answer false whatever the canvas state, so code consulting them
   * before a transfer treats this canvas as offering no cut, copy or paste.
   */
  @Override
	public boolean canCut()
	{
	  return false;
	}
  
  @Override
	public boolean canCopy()
	{
	  return false;
	}
  
  @Override
	public boolean canPaste()
	{
	  return false;
	}
  
	@Override
  public void clear(int flags)
	{
	  
	}
	
	@Override
  public void calcNumPages(Dimension documentBounds, PageFormat pageFormat, String options[], String extraOptions[])
	{
	}
	
	@Override
  public Delta2i setPrintScalingFromPages(PageFormat pageFormat, int numPagesWide, int numPagesHigh, String options[], String extraOptions[])
	{
	  return null;
	}
	
	@Override
  public int setPrintScalingFromPagesWide(PageFormat pageFormat, int numPagesWide, String options[], String extraOptions[])
	{
	  return 0;
	}
	
	@Override
  public int setPrintScalingFromPagesHigh(PageFormat pageFormat, int numPagesHigh, String options[], String extraOptions[])
	{
	  return 0;
	}
	
	@Override
  public int print(Graphics g, PageFormat pageFormat, int pageIndex, String options[], String extraOptions[], boolean highQualityFlag, boolean useInkSetting)
	{
	  return 0;
	}
	
	@Override
  public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	{
	  return 0;
	}
	
	@Override
  public void setPrintOptions(int settings)
	{
	}
	
	@Override
  public void resetPrintOptions()
	{
	}
	
	@Override
  public String[] getPrintOptions()
	{
	  return null;
	}
	
	/**
	 * Replaces any previous bracketer outright; passing null clears it.
	 */
	public void setShapeBracketer(ShapeBracketer shapeBracketer)
	{
	  this.shapeBracketer = shapeBracketer;
	}

	public ShapeBracketer getShapeBracketer()
	{
	  return shapeBracketer;
	}
	
	/**
	 * Looks up the row header through the enclosing scroll pane each time rather than caching it,
	 * and returns null when that scroll pane has no row header set.
	 */
	public Component getRowHeaderView()
	{
	  JViewport rowHeader = getScrollPane().getRowHeader();
	  return (rowHeader != null) ? rowHeader.getView() : null;
	}

	public void updateSize()
	{
	}

	public void syncDocument()
	{
	}

	public void layout(boolean updateMode, boolean versionChanged)
	{
	}

	public Set<RKey> displayedKeys()
	{
	  return null;
	}
	
	public void setSelected(EID eid, boolean newSelectedFlag)
	{
	}
	
	public void setIsConnectTarget(RKey edgeKey, boolean newIsConnectTargetFlag, boolean ignoreOtherSets)
	{
	}

	public void setIsInCopyset(EID eid, boolean newIsInCopysetFlag, boolean ignoreOtherSets)
	{
	}
	
	public void update(RKey key)
	{
	}
	
	public void updateAll()
	{
	}
	
	public Rect2 selectionBounds()
	{
	  return null;
	}
	
	public void setHover(RKey key, Object data)
	{
	}
	
	public void clearHover()
	{
	}
	
	public RKey keyHitByPoint(Point2 point)
	{
	  return null;
	}

	public Set<RKey> keysHitByRect(Rect2 rect)
	{
	  return null;
	}
	
	public EID eidHitByPoint(Point2 point)
	{
	  return null;
	}
	
	public RKey eidPartHitByPoint(Point2 point)
	{
	  return null;
	}
	
	public Set<EID> eidsHitByRect(Rect2 rect)
	{
	  return null;
	}
	
	/**
	 * Answers true for every key, including null, without consulting the display list, so nothing
	 * shown is filtered out of selection here.
	 */
	public boolean keyIsSelectable(RKey key)
	{
	  return true;
	}
	
	public Rect2i getDisplayListScreenFrame()
	{
	  return null;
	}
	
	/**
	 * Delegates rather than holding its own frame, so a subclass that overrides
	 * getDisplayListScreenFrame changes the print frame too.
	 */
	public Rect2i getPrintFrame()
	{
	  return getDisplayListScreenFrame();
	}
	
	public Point2 getGraphCenter()
	{
	  return null;
	}
	
	public void clearDisplayList()
	{
	}
	
  public void drawComponentForPrinting(Graphics2D g2d)
	{
	}
  
  public void drawComponentForPrinting(Graphics2D g2d, boolean inkFlag)
  {
  }
  
  public void repaintAll()
  {
  }
  
  public Vector<AbstractShape<RKey>> shapesForKey(EID eid)
  {
    return null;
  }
  
  public AbstractShape<RKey> shapeForKey(RKey key)
  {
    return null;
  }

  public AbstractShape<RKey> annotationShapeForEID(EID eid)
  {
    return null;
  }
  
  /**
   * Static accessor; it reads the class-wide flag, not anything tied to a particular canvas.
   */
  public static boolean getSaveInk()
  {
    return saveInk;
  }
  
  public static void setSaveInk(boolean newState)
  {
    saveInk = newState;
  }

  public boolean drawWrappedTextAsChars()
  {
    return false;
  }
  
  public void setShouldDrawWrappedTextAsChars(boolean newState)
  {
  }
  
  /**
   * Returns null when the element has no note; otherwise returns the tooltip cached on the graph,
   * or builds one, caches it and returns it. Building converts the note to editor markup, parses
   * it as XML into a temporary styled document, lays it out at a fixed row width, inserts a real
   * newline at each wrap point and serialises the result back to markup.
   */
  protected String getStyledNoteTooltip(FLDocument document, DecisionGraph graph, EID eid)
  {
    // The element is resolved from the document by its EID and then used as the key for both the
    // note and the cached tooltip on the graph.
    GraphElement notedObject = document.elementForKey(eid);
    String note = graph.getNote(notedObject, true);
    if (note == null)
    {
      return null;
    }
    else
    {
      // A non-null cached tooltip is returned unchanged, so every step below runs only on the
      // first request for a note, or again after an earlier build failed before caching.
      String noteTooltip = graph.getNoteTooltip(notedObject);
      if (noteTooltip == null)
      {
        // This converted text is also what gets returned if any later step throws, because the
        // catch block leaves noteTooltip as it is.
        noteTooltip = StyledTextManager.convertToEditorText(note);
        // fontSpec is final so the anonymous FontSizeFunctor below can read its size.
        final GraphFontSpec fontSpec = document.getDefaultNoteFont();
        Font notesFont = fontSpec.generateFont();
        

        // The kit only supplies a fresh empty document; every insertion below edits that temporary
        // document and never the note itself.
        RHTMLEditorKit kit1 = new RHTMLEditorKit();
        DefaultStyledDocument tempDoc = (DefaultStyledDocument) kit1.createDefaultDocument();
        try
        {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // Note text comes from the document; never resolve external entities or DTDs
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          DocumentBuilder builder = factory.newDocumentBuilder();
          // The editor text must parse as well-formed XML with a single root element; anything
          // malformed throws here and the method falls back to returning the unwrapped editor
          // text.
          Document doc = builder.parse(new InputSource(new StringReader(noteTooltip)));
          // Styled runs are written into tempDoc starting at offset 0, with notesFont as the base
          // font for text that carries no font of its own.
          RHTMLEditorKit.ReaderStyleState styleState = new RHTMLEditorKit.ReaderStyleState(tempDoc, 0, notesFont);
          // getFirstChild on a DOM Document is the root element unless a comment or processing
          // instruction comes before it, in which case that node is passed instead.
          styleState.parseDom(doc.getFirstChild());

          // The attributed string is built from tempDoc itself, so character offsets reported by
          // the layout line up with offsets in tempDoc.
          StyledDocAttributedCharacterIterator aci = new StyledDocAttributedCharacterIterator(tempDoc);
          AttributedString as = new AttributedString(aci);
          // Measurement uses this component's own font render context, and both size callbacks
          // return the note font's size whatever the text, so the layout wraps lines without
          // changing the font size.
          AutoLayout autoLayout = new AutoLayout(((Graphics2D) getGraphics()).getFontRenderContext(), notesFont, new FontSizeFunctor()
          {

            @Override
            public float getIdealSize(String s)
            {
              return fontSpec.size;
            }

            @Override
            public float getIdealSize(AttributedString s)
            {
              return fontSpec.size;
            }
            
          });
          // A fixed width, independent of the note's length or font size, so every note tooltip
          // wraps at the same width.
          double rowWidth = 32.36067977499789696409;
          autoLayout.layoutWithMinimum(as, rowWidth);
          // The soft newlines are copied into a new list, so reversing it below leaves the
          // layout's own collection untouched.
          LinkedList<Integer> softNewlines = new LinkedList<Integer>(autoLayout.getSoftNewlines());
          // Insert from the end so earlier positions stay valid
          Collections.reverse(softNewlines);
          // For wrap points at offsets 10 and 25, the newline goes in at 25 first and then at 10;
          // in ascending order the insert at 10 would push the second break one character early,
          // to 24.
          for (Integer softNewlinePos : softNewlines)
          {
            // Each inserted newline takes the attributes of the character already at that offset,
            // so the break carries the same style as the text around it.
            tempDoc.insertString(softNewlinePos, "\n", tempDoc.getCharacterElement(softNewlinePos).getAttributes());
          }
          // The writer serialises tempDoc, including the inserted newlines, back into markup using
          // notesFont as the base font, and that markup replaces the converted note text.
          RHTMLEditorKit.DocumentWriterStyleState docAdaptor = new RHTMLEditorKit.DocumentWriterStyleState(tempDoc, notesFont);
          StringWriter sw = new StringWriter();
          docAdaptor.generate(sw);
          noteTooltip = sw.toString();
          // The graph caches the result, so later calls return it from the lookup above without
          // parsing or layout; this is the last step, so a failure anywhere earlier leaves nothing
          // cached.
          graph.setNoteTooltip(notedObject, noteTooltip, null);
        }
        catch (Exception e)
        {
        }
      }
      // After a caught exception this holds whatever value it last had: the converted editor text,
      // or the generated markup if only the caching call failed.
      return noteTooltip;
    }
  }
  
  public void updateTheme(DisplayTheme theme)
  {
  }
  
  /**
   * The colour contract a theme must meet; every method except isDarkMode, getGroupFillAlpha and
   * the two group fill mappers returns a fixed colour, and the mappers turn a group's own colour
   * into the one to draw.
   */
  public interface DisplayTheme
  {
    public boolean isDarkMode();

    public ColorRGB getBackgroundColor();

    public ColorRGB getChartBackgroundColor();

    public ColorRGB getDefaultTextColor();

    public ColorRGB getEntityDefaultFillColor();

    public ColorRGB getEdgeStandardColor();

    public ColorRGB getEnabledWeightBorderColor();

    public ColorRGB getVertexBorderColor();

    public ColorRGB getAnnotationBorderColor();

    public ColorRGB getAnnotationFillColor();

    public ColorRGB getAnnotationMarkBorderColor();

    public ColorRGB getAnnotationMarkFillColor();

    public ColorRGB getGroupTitleColor();
    
    /**
     * Takes the group's base colour and returns the colour to draw it with; the light theme passes
     * it through and the dark theme remaps it.
     */
    public ColorRGB getGroupFillColor(ColorRGB inColor);

    public ColorRGB getGroupPathFillColor(ColorRGB inColor);
    
    /**
     * Opacity applied to group fills: 0.1 in the light theme and 0.5 in the dark theme.
     */
    public double getGroupFillAlpha();

    public ColorRGB getDefaultEditorTextColor();

    public ColorRGB getDisclosureTriangleOpenColor();

    public ColorRGB getDisclosureTriangleClosedColor();
    
    public ColorRGB getDisclosureTrianglePressedColor();
    
    public ColorRGB getUserDefinedAttributesGridColor();
    
    public ColorRGB getUserDefinedAttributesFillColor();
    
    public ColorRGB getUserDefinedAttributesBorderColor();
    
    public ColorRGB getChartBorderColor();

    public ColorRGB getChartGridColor();
    
    public ColorRGB getChartRowSelectColor();

    public ColorRGB getGroupPathBarRootColor();
  }

	
	/**
	 * A single shared instance, and because the field is public and not final, any code can
	 * replace it; its colours are created once, as instance fields, when the class initialises.
	 */
	public static DisplayTheme sLightModeTheme = new DisplayTheme()
	{
	  private final ColorRGB BACKGROUND_COLOR = ColorRGB.WHITE;

	  private final ColorRGB CHART_BACKGROUND_COLOR = new ColorRGB(0.9, 0.9, 0.9);
	  
	  private final ColorRGB DEFAULT_TEXT_COLOR = ColorRGB.BLACK;
	  
    private final ColorRGB ENTITY_DEFAULT_COLOR = ColorRGB.WHITE;
	  
    private final ColorRGB EDGESTANDARD_COLOR = ColorRGB.BLACK;
      
    private final ColorRGB ENABLEDWEIGHTBORDER_COLOR = ColorRGB.BLACK;
    
    private final ColorRGB VERTEXBORDER_COLOR = ColorRGB.BLACK;

    // The annotation border and the annotation mark border are built from the same expression but
    // are separate objects, so either can be changed on its own.
    private final ColorRGB ANNOTATIONBORDER_COLOR = ColorRGB.ORANGE.darken(0.5);
    private final ColorRGB ANNOTATIONFILL_COLOR = ColorRGB.YELLOW.lighten(0.5);
    
    private final ColorRGB ANNOTATIONMARKBORDER_COLOR = ColorRGB.ORANGE.darken(0.5);
    private final ColorRGB ANNOTATIONMARKFILL_COLOR = ColorRGB.YELLOW.lighten(0.5);

    private final ColorRGB GROUPTITLE_COLOR = ColorRGB.BLACK;
    
    private final double GROUPFILL_ALPHA = 0.1;

    private final ColorRGB DEFAULTEDITORTEXT_COLOR = ColorRGB.BLACK;

    // Open and closed disclosure triangles share an alpha of 0.3 and differ only in base colour;
    // the pressed triangle is fully opaque black.
    private final ColorRGB DISCLOSURETRIANGLEOPEN_COLOR = ColorRGB.BLUE.setA(0.3);
    private final ColorRGB DISCLOSURETRIANGLECLOSED_COLOR = ColorRGB.BLACK.setA(0.3);
    private final ColorRGB DISCLOSURETRIANGLEPRESSED_COLOR = ColorRGB.BLACK;
    
    // The same components as the static UDA_FILL_COLOR and UDA_GRID_LINES_COLOR, but separate
    // instances, so changing one set does not change the other.
    private final ColorRGB UDAFILL_COLOR = new ColorRGB(0.8, 0.8, 0.8);
    private final ColorRGB UDAGRID_COLOR = new ColorRGB(0.9, 0.9, 0.9);
    private final ColorRGB UDABORDER_COLOR = new ColorRGB(0.25, 0.25, 0.25);

    private final ColorRGB CHARTBORDER_COLOR = new ColorRGB(0.25, 0.25, 0.25);
    private final ColorRGB CHARTGRID_COLOR = new ColorRGB(0.5, 0.5, 0.5);
    private final ColorRGB CHARTROWSELECT_COLOR = new ColorRGB(0.85, 1.0, 0.85);
    
    private final ColorRGB GROUPPATHBARRPPT_COLOR = new ColorRGB(0.9, 0.9, 0.9);

	  @Override
	  public boolean isDarkMode()
	  {
	    return false;
	  }
	  
	  @Override
	  public ColorRGB getBackgroundColor()
	  {
	    return BACKGROUND_COLOR;
	  }
	  
	  @Override
	  public ColorRGB getChartBackgroundColor()
	  {
	    return CHART_BACKGROUND_COLOR;
	  }

    @Override
    public ColorRGB getDefaultTextColor()
    {
      return DEFAULT_TEXT_COLOR;
    }

    @Override
    public ColorRGB getEntityDefaultFillColor()
    {
      return ENTITY_DEFAULT_COLOR;
    }

    @Override
    public ColorRGB getEdgeStandardColor()
    {
      return EDGESTANDARD_COLOR;
    }

    @Override
    public ColorRGB getEnabledWeightBorderColor()
    {
      return ENABLEDWEIGHTBORDER_COLOR;
    }

    @Override
    public ColorRGB getVertexBorderColor()
    {
      return VERTEXBORDER_COLOR;
    }

    @Override
    public ColorRGB getAnnotationBorderColor()
    {
      return ANNOTATIONBORDER_COLOR;
    }

    @Override
    public ColorRGB getAnnotationFillColor()
    {
      return ANNOTATIONFILL_COLOR;
    }

    @Override
    public ColorRGB getAnnotationMarkBorderColor()
    {
      return ANNOTATIONMARKBORDER_COLOR;
    }

    @Override
    public ColorRGB getAnnotationMarkFillColor()
    {
      return ANNOTATIONMARKFILL_COLOR;
    }

    @Override
    public ColorRGB getGroupTitleColor()
    {
      return GROUPTITLE_COLOR;
    }

    // The light theme draws a group in its own colour, unchanged.
    @Override
    public ColorRGB getGroupFillColor(ColorRGB inColor)
    {
      return inColor;
    }

    // Lightened by 0.8 here, against 0.2 in the dark theme, so path fills in light mode sit much
    // closer to the background than the group colour does.
    @Override
    public ColorRGB getGroupPathFillColor(ColorRGB inColor)
    {
      return inColor.lighten(0.8);
    }

    @Override
    public double getGroupFillAlpha()
    {
      return GROUPFILL_ALPHA;
    }

    @Override
    public ColorRGB getDefaultEditorTextColor()
    {
      return DEFAULTEDITORTEXT_COLOR;
    }

    @Override
    public ColorRGB getDisclosureTriangleOpenColor()
    {
      return DISCLOSURETRIANGLEOPEN_COLOR;
    }

    @Override
    public ColorRGB getDisclosureTriangleClosedColor()
    {
      return DISCLOSURETRIANGLECLOSED_COLOR;
    }

    @Override
    public ColorRGB getDisclosureTrianglePressedColor()
    {
      return DISCLOSURETRIANGLEPRESSED_COLOR;
    }

    @Override
    public ColorRGB getUserDefinedAttributesGridColor()
    {
      return UDAGRID_COLOR;
    }

    @Override
    public ColorRGB getUserDefinedAttributesFillColor()
    {
      return UDAFILL_COLOR;
    }

    @Override
    public ColorRGB getUserDefinedAttributesBorderColor()
    {
      return UDABORDER_COLOR;
    }

    @Override
    public ColorRGB getChartBorderColor()
    {
      return CHARTBORDER_COLOR;
    }

    @Override
    public ColorRGB getChartGridColor()
    {
      return CHARTGRID_COLOR;
    }

    @Override
    public ColorRGB getChartRowSelectColor()
    {
      return CHARTROWSELECT_COLOR;
    }

    @Override
    public ColorRGB getGroupPathBarRootColor()
    {
      return GROUPPATHBARRPPT_COLOR;
    }
	};
  
  /**
   * Map.of builds an immutable map and throws during class initialisation if two of the six
   * EXPANDED_FILL_COLORS keys are equal or any is null, so those six colours must stay distinct
   * and non-null.
   */
  private static Map<ColorRGB, ColorRGB> sDarkModeGroupFillColorMap = Map.of(
      GroupShape.EXPANDED_FILL_COLORS[0], ColorRGB.instanceFrom8Bit(153, 67, 70),
      GroupShape.EXPANDED_FILL_COLORS[1], ColorRGB.instanceFrom8Bit(140, 81, 16),
      GroupShape.EXPANDED_FILL_COLORS[2], ColorRGB.instanceFrom8Bit(128, 120, 17),
      GroupShape.EXPANDED_FILL_COLORS[3], ColorRGB.instanceFrom8Bit(77, 128, 42),
      GroupShape.EXPANDED_FILL_COLORS[4], ColorRGB.instanceFrom8Bit(61, 119, 161),
      GroupShape.EXPANDED_FILL_COLORS[5], ColorRGB.instanceFrom8Bit(128, 43, 124)
      );
	
	/**
	 * Dark counterpart of sLightModeTheme, with the same shape: a public, non-final static
	 * instance whose colours are fixed fields, apart from the group colours, which are remapped
	 * through sDarkModeGroupFillColorMap.
	 */
	public static DisplayTheme sDarkModeTheme = new DisplayTheme()
	{
	  // Background and chart background use the same byte components but are separate objects, so
	  // one can be changed without affecting the other.
	  private final ColorRGB BACKGROUND_COLOR = new ColorRGB((byte) 0x24, (byte) 0x1F, (byte) 0x1E);

	  private final ColorRGB CHART_BACKGROUND_COLOR = new ColorRGB((byte) 0x24, (byte) 0x1F, (byte) 0x1E);
	  
	  private final ColorRGB DEFAULT_TEXT_COLOR = ColorRGB.WHITE;
	  
    private final ColorRGB ENTITY_DEFAULT_COLOR = ColorRGB.BLACK;
	  
    private final ColorRGB EDGESTANDARD_COLOR = ColorRGB.WHITE;
      
    private final ColorRGB ENABLEDWEIGHTBORDER_COLOR = ColorRGB.WHITE;
    
    private final ColorRGB VERTEXBORDER_COLOR = ColorRGB.WHITE;

    private final ColorRGB ANNOTATIONBORDER_COLOR = new ColorRGB((byte) 0xFF, (byte) 0xFF, (byte) 0x80);
    private final ColorRGB ANNOTATIONFILL_COLOR = new ColorRGB((byte) 0x70, (byte) 0x5D, (byte) 0x00);
    
    // The mark colours are the same expressions the light theme uses, so annotation marks look the
    // same in both modes while the annotation body colours differ.
    private final ColorRGB ANNOTATIONMARKBORDER_COLOR = ColorRGB.ORANGE.darken(0.5);
    private final ColorRGB ANNOTATIONMARKFILL_COLOR = ColorRGB.YELLOW.lighten(0.5);

    private final ColorRGB GROUPTITLE_COLOR = ColorRGB.WHITE;
    
    // Five times the light theme's 0.1, so group fills show much more strongly against the dark
    // background.
    private final double GROUPFILL_ALPHA = 0.5;

    private final ColorRGB DEFAULTEDITORTEXT_COLOR = ColorRGB.WHITE;

    private final ColorRGB DISCLOSURETRIANGLEOPEN_COLOR = new ColorRGB((byte) 0x80, (byte) 0xC4, (byte) 0xFF, (byte) 0xB2);
    private final ColorRGB DISCLOSURETRIANGLECLOSED_COLOR = ColorRGB.WHITE.setA(0.7);
    private final ColorRGB DISCLOSURETRIANGLEPRESSED_COLOR = ColorRGB.WHITE;
    
    private final ColorRGB UDAFILL_COLOR = new ColorRGB(0.3, 0.3, 0.3);
    private final ColorRGB UDAGRID_COLOR = new ColorRGB(0.2, 0.2, 0.2);
    private final ColorRGB UDABORDER_COLOR = new ColorRGB(0.75, 0.75, 0.75);

    private final ColorRGB CHARTBORDER_COLOR = new ColorRGB(0.75, 0.75, 0.75);
    private final ColorRGB CHARTGRID_COLOR = new ColorRGB(0.5, 0.5, 0.5);
    private final ColorRGB CHARTROWSELECT_COLOR = new ColorRGB(0.25, 0.6, 0.25);

    private final ColorRGB GROUPPATHBARRPPT_COLOR = new ColorRGB(0.25, 0.25, 0.25);

	  @Override
	  public boolean isDarkMode()
	  {
	    return true;
	  }
	  
	  @Override
	  public ColorRGB getBackgroundColor()
	  {
	    return BACKGROUND_COLOR;
	  }
	  
	  @Override
	  public ColorRGB getChartBackgroundColor()
	  {
	    return CHART_BACKGROUND_COLOR;
	  }

    @Override
    public ColorRGB getDefaultTextColor()
    {
      return DEFAULT_TEXT_COLOR;
    }

    @Override
    public ColorRGB getEntityDefaultFillColor()
    {
      return ENTITY_DEFAULT_COLOR;
    }

    @Override
    public ColorRGB getEdgeStandardColor()
    {
      return EDGESTANDARD_COLOR;
    }

    @Override
    public ColorRGB getEnabledWeightBorderColor()
    {
      return ENABLEDWEIGHTBORDER_COLOR;
    }

    @Override
    public ColorRGB getVertexBorderColor()
    {
      return VERTEXBORDER_COLOR;
    }

    @Override
    public ColorRGB getAnnotationBorderColor()
    {
      return ANNOTATIONBORDER_COLOR;
    }

    @Override
    public ColorRGB getAnnotationFillColor()
    {
      return ANNOTATIONFILL_COLOR;
    }

    @Override
    public ColorRGB getAnnotationMarkBorderColor()
    {
      return ANNOTATIONMARKBORDER_COLOR;
    }

    @Override
    public ColorRGB getAnnotationMarkFillColor()
    {
      return ANNOTATIONMARKFILL_COLOR;
    }

    @Override
    public ColorRGB getGroupTitleColor()
    {
      return GROUPTITLE_COLOR;
    }

    // Lookup relies on ColorRGB equality: a group coloured EXPANDED_FILL_COLORS[0] is drawn with
    // the 8-bit colour 153, 67, 70, while any colour outside the six keys is returned as given.
    @Override
    public ColorRGB getGroupFillColor(ColorRGB inColor)
    {
      return sDarkModeGroupFillColorMap.containsKey(inColor) ? sDarkModeGroupFillColorMap.get(inColor) : inColor;
    }

    // Uses the same remapping as getGroupFillColor and then lightens the result by 0.2, so a
    // colour that is not in the map is lightened directly.
    @Override
    public ColorRGB getGroupPathFillColor(ColorRGB inColor)
    {
      return (sDarkModeGroupFillColorMap.containsKey(inColor) ? sDarkModeGroupFillColorMap.get(inColor) : inColor).lighten(0.2);
    }

    @Override
    public double getGroupFillAlpha()
    {
      return GROUPFILL_ALPHA;
    }

    @Override
    public ColorRGB getDefaultEditorTextColor()
    {
      return DEFAULTEDITORTEXT_COLOR;
    }

    @Override
    public ColorRGB getDisclosureTriangleOpenColor()
    {
      return DISCLOSURETRIANGLEOPEN_COLOR;
    }

    @Override
    public ColorRGB getDisclosureTriangleClosedColor()
    {
      return DISCLOSURETRIANGLECLOSED_COLOR;
    }

    @Override
    public ColorRGB getDisclosureTrianglePressedColor()
    {
      return DISCLOSURETRIANGLEPRESSED_COLOR;
    }

    @Override
    public ColorRGB getUserDefinedAttributesGridColor()
    {
      return UDAGRID_COLOR;
    }

    @Override
    public ColorRGB getUserDefinedAttributesFillColor()
    {
      return UDAFILL_COLOR;
    }

    @Override
    public ColorRGB getUserDefinedAttributesBorderColor()
    {
      return UDABORDER_COLOR;
    }

    @Override
    public ColorRGB getChartBorderColor()
    {
      return CHARTBORDER_COLOR;
    }

    @Override
    public ColorRGB getChartGridColor()
    {
      return CHARTGRID_COLOR;
    }

    @Override
    public ColorRGB getChartRowSelectColor()
    {
      return CHARTROWSELECT_COLOR;
    }

    @Override
    public ColorRGB getGroupPathBarRootColor()
    {
      return GROUPPATHBARRPPT_COLOR;
    }
	};
}
