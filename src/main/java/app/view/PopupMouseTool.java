package app.view;

import app.graph.model.Edge2;
import app.graph.model.Node2;
import java.awt.event.MouseEvent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
   A tool that can handle right-clicks to pop up a
   context-sensitive menu.
*/
public abstract class PopupMouseTool extends MouseTool
{   public PopupMouseTool() {}

    public PopupMouseTool(GridContext c) { super(c); }

    /**
       Returns whether the clicked item is selected before its
       menu is shown.
    */
    public boolean isSelectOnPopup() { return selectOnPopup; }

    /**
       Sets whether the clicked item is selected before its menu
       is shown.
    */
    public void setSelectOnPopup(boolean enabled)
    {   selectOnPopup = enabled;
    }

    /**
       Shows the context menu on a popup trigger or a right-click.
    */
    public void mousePressed(MouseEvent e)
    {   pressed = true;
        // A press is a popup trigger on some platforms and only the release is on others, so the
        // right button is tested too, which lets the menu open on press everywhere.
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
            showPopup(toWorldX(e.getX()), toWorldY(e.getY()));
    }


    public void dismissMenu() { super.dismissMenu(); }

    public void mouseReleased(MouseEvent e)
    {   // A menu that closed while the button was still down is dismissed here.
        // The flag is cleared before the check so that a deferred hide that runs later sees the
        // button as up.
        pressed = false;
        // A pending hide that ran while the button was down left the menu open, so it is carried
        // out here once the button comes up.
        if (pendingHide != null)
            dismissMenu();
    }

    /**
       Pops up the context menu at the specified position.
    */
    void showPopup(double x, double y)
    {   RealizedGraph g = getGraph();
        // One listener is shared by all branches; it is added only to a menu that is actually
        // shown, and it removes itself when that menu closes.
        PopupMenuListener menuListener =
            new PopupMenuListener()
            {   public void popupMenuCanceled(PopupMenuEvent e) {}

                // Reopening cancels any hide still queued from a previous close, so that hide will
                // not dismiss the new menu.
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {   pendingHide = null;
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {   ((JPopupMenu) e.getSource()).removePopupMenuListener(this);
                    // The hide is deferred to the event queue and runs only if no newer close has
                    // replaced it and the button is up; otherwise the release handler performs it.
                    pendingHide = new Runnable()
                    {   public void run()
                        {   if (pendingHide == this && !pressed)
                            {   pendingHide = null;
                                dismissMenu();
                            }
                        }
                    };
                    SwingUtilities.invokeLater(pendingHide);
                }
            };
        // Hits are tried in a fixed order of node, bend, label and then edge, so a node wins over
        // anything drawn beneath it.
        HitResult hr = hitTest(x, y);
        Node2 l = hr.getHitNode();
        // A node's own menu is used only when at most one node is selected; with a larger
        // selection the click falls through to the later cases.
        if (l != null && g.getSelectedNodes().size() <= 1)
        {   JPopupMenu m = menuForNode(l);
            // An empty or missing menu is not shown, and any menu that is already up is closed
            // instead.
            if (m == null || m.getComponentCount() == 0)
                dismissMenu();
            else
            {   m.addPopupMenuListener(menuListener);
                // The clicked item becomes the only selection before its menu opens, so menu
                // actions act on it alone.
                if (selectOnPopup)
                {   g.unselectAll();
                    g.setNodeSelected(l, true);
                    g.updateAllViews();
                }
                displayMenu(m, x, y);
            }
            return;
        }
        else
        {   Bend p = hr.getHitBend();
            if (p != null)
            {   JPopupMenu m = menuForBend(p);
                if (m == null || m.getComponentCount() == 0)
                    dismissMenu();
                else
                {   m.addPopupMenuListener(menuListener);
                    if (selectOnPopup)
                    {   g.unselectAll();
                        p.setSelected(true);
                        g.updateAllViews();
                    }
                    displayMenu(m, x, y);
                }
                return;
            }
            else
            {   TextShape lb = hr.getHitLabel();
                if (lb != null)
                {   JPopupMenu m = menuForLabel(lb);
                    if (m == null || m.getComponentCount() == 0)
                        dismissMenu();
                    else
                    {   m.addPopupMenuListener(menuListener);
                        if (selectOnPopup)
                        {   g.unselectAll();
                            lb.getOwner().setSelected(true);
                            g.updateAllViews();
                        }
                        displayMenu(m, x, y);
                    }
                    return;
                }
                else
                {   Edge2 ef = hr.getHitEdge();
                    // As with nodes, an edge gets its own menu only when at most one edge is
                    // selected.
                    if (ef != null && g.getSelectedEdges().size() <= 1)
                    {   JPopupMenu m = menuForEdge(ef);
                        if (m == null || m.getComponentCount() == 0)
                            dismissMenu();
                        else
                        {   m.addPopupMenuListener(menuListener);
                            if (selectOnPopup)
                            {   g.unselectAll();
                                g.setEdgeSelected(ef, true);
                                g.updateAllViews();
                            }
                            displayMenu(m, x, y);
                        }
                        return;
                    }
                    else
                    {   JPopupMenu m;
                        // A click on empty space shows the selection menu if anything is selected,
                        // and the canvas menu otherwise.
                        if (!g.isSelectionEmpty())
                            m = createSelectionMenu(x, y);
                        else
                            m = createCanvasMenu(x, y);
                        if (m == null || m.getComponentCount() == 0)
                            dismissMenu();
                        else
                        {   m.addPopupMenuListener(menuListener);
                            displayMenu(m, x, y);
                        }
                    }
                }
            }
        }
    }

    /**
       Pops up the specified menu at a given location.
    */
    void displayMenu(JPopupMenu m, double x, double y)
    {   m.show(view, view.toViewX(x), view.toViewY(y));
    }

    /**
       Create the menu which will be posted in response to a mouse
       click of the context menu button on a node.
    */
    public JPopupMenu menuForNode(Node2 node)
    {   return new JPopupMenu();
    }

    /**
       Create the menu which will be posted in response to a mouse
       click of the context menu button on a bend.
    */
    public JPopupMenu menuForBend(Bend p)
    {   return new JPopupMenu();
    }

    /**
       Create the menu which will be posted in response to a mouse
       click of the context menu button on an edge.
    */
    public JPopupMenu menuForEdge(Edge2 ef)
    {   return new JPopupMenu();
    }

    /**
       Create the menu which will be posted in response to a mouse
       click of the context menu button while something is selected.
       Subclasses override this; the default menu is empty.
    */
    public JPopupMenu createSelectionMenu(double x, double y)
    {   return new JPopupMenu();
    }

    /**
       Create the menu which will be posted in response to a mouse
       click of the context menu button while nothing is selected.
       Subclasses override this; the default menu is empty.
    */
    public JPopupMenu createCanvasMenu(double x, double y)
    {   return new JPopupMenu();
    }

    /**
       Create the menu which will be posted in response to a mouse
       click of the context menu button on a label.
    */
    public JPopupMenu menuForLabel(TextShape lb)
    {   return new JPopupMenu();
    }

    /**
     * Holds the most recently queued hide task; a null value means no hide is pending.
     */
    private Runnable pendingHide;
    private PopupMenuListener popupListener;


    /**
     * When true, the clicked item is selected before its menu is shown.
     */
    private boolean selectOnPopup = true;
    private boolean pressed = false;

}
