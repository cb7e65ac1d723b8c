package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.DoublyLinkedList;
import app.graph.model.ListNode;
import app.graph.model.Node2;

public class LayerAlignment
 implements LayoutStage
{
	private static final byte ZERO = 0;
	private static final byte FIRST = 1;
	private static final byte THIRD = 3;
	private static final byte SECOND = 2;
	private static final byte EIGHT = 8;
	private static final byte SIXTEEN = 16;
	private static final byte THIRTY_TWO = 32;
	private static final byte SIXTY_FOUR = 64;
	/**
	 * The low two bits select the variant. A value of 3 in them places the nodes before the
	 * existing ones.
	 */
	private static final byte MASK = THIRD;
	private static final byte DEFAULT_MASK = EIGHT + SIXTEEN + THIRTY_TWO
			+ SIXTY_FOUR;

	/**
	 * Places the source layers after the layers of the target.
	 */
	public static final byte ALIGN_NONE = ZERO;

	/**
	 * Places the source layers in new layers before the layers of the target.
	 */
	public static final byte ALIGN_SOURCE = FIRST;

	/**
	 * Merges the source layers into the target from its first layer,
	 * appending the nodes.
	 */
	public static final byte ALIGN_TOP_RIGHT = (byte) (SIXTEEN + SECOND);

	/**
	 * Merges the source layers into the last layers of the target,
	 * appending the nodes.
	 */
	public static final byte ALIGN_BOTTOM_RIGHT = (byte) (THIRTY_TWO + SECOND);

	/**
	 * Merges the source layers into the middle layers of the target,
	 * appending the nodes.
	 */
	public static final byte ALIGN_CENTER_RIGHT = (byte) (SIXTY_FOUR + SECOND);

	/**
	 * Merges the source layers into the target from its first layer,
	 * placing the nodes before the existing ones.
	 */
	public static final byte ALIGN_TOP_LEFT = (byte) (SIXTEEN + THIRD);

	/**
	 * Merges the source layers into the last layers of the target,
	 * placing the nodes before the existing ones.
	 */
	public static final byte ALIGN_BOTTOM_LEFT = (byte) (THIRTY_TWO + THIRD);

	/**
	 * Merges the source layers into the middle layers of the target,
	 * placing the nodes before the existing ones.
	 */
	public static final byte ALIGN_CENTER_LEFT = (byte) (SIXTY_FOUR + THIRD);

	/**
	 * Current alignment mode.
	 */
	private byte mode;

	public LayerAlignment()
	{
		this(ALIGN_TOP_RIGHT);
	}
	
	public LayerAlignment(byte mode)
	{
		this.mode = mode;
	}
	
	public byte getMode()
	{
		return mode;
	}

	public void setMode(byte mode)
	{
		this.mode = mode;
	}

	public void align(Graph2 graph, EdgeClassifier measures,
			Layering source, Layering target)
	{
		// forward is false only when both low bits are set, which is the case for the LEFT
		// modes, so nodes are prepended.
		boolean forward = (getMode() & MASK) != MASK;
		
		switch (getMode())
		{
			case ALIGN_SOURCE:
				shift(source, target, -source.layerCount(), true);
				break;
				
			case ALIGN_TOP_RIGHT:
			case ALIGN_TOP_LEFT:
				shift(source, target, 0, forward);
				break;
				
			case ALIGN_BOTTOM_RIGHT:
			case ALIGN_BOTTOM_LEFT:
				int offset = target.layerCount()-source.layerCount();
				shift(source, target, offset, forward);
				break;
				
			case ALIGN_CENTER_RIGHT:
			case ALIGN_CENTER_LEFT:
				// Integer division rounds toward zero, so the middle is biased toward the start. A
				// larger source gives a negative shift.
				offset = (target.layerCount()-source.layerCount())/2;
				shift(source, target, offset, forward);
				break;	
				
			default:
			// Unknown modes fall through to appending after the target.
			case ALIGN_NONE:
				shift(source, target, target.layerCount(), true);
				break;
		}
	}
	
	private void shift(Layering source, Layering target, int size, boolean forward)
	{
		int offset = 0;
		
		// Inserts empty layers at the front for a negative shift
		while (size < 0)
		{
			Layer layer = source.layerAt(offset);
			target.addLayer(layer.getType(), offset);
			offset++;
			size++;
		}
		
		// Adds the nodes of each source layer to the shifted target layer,
		// adding empty layers where the target has none.
		for (int i = 0; i < source.layerCount(); i++)
		{
			Layer layer = source.layerAt(i);
			int targetIndex = i+size;
			
			// The target is grown with empty layers until targetIndex exists.
			while (target.layerCount() <= targetIndex)
			{
				target.addLayer(layer.getType(), target.layerCount());	
			}
			
			Layer targetLayer = target.layerAt(targetIndex);
			
			if (forward)
			{
				for (ListNode it = layer.getNodes().firstNode(); it != null; it = it.next())
				{
					targetLayer.addNode((Node2) it.value());
				}				
			}
			else
			{
				DoublyLinkedList targetList = targetLayer.getNodes();
				ListNode temp;
				// The nodes are walked backwards and each one is moved to the front, so the source
				// order is kept ahead of the existing nodes.
				for (ListNode it = layer.getNodes().lastNode(); it != null; it = it.prev())
				{
					targetLayer.addNode((Node2) it.value());
					temp = targetList.lastNode();
					targetList.unlink(temp);
					targetList.linkFirst(temp);
				}
			}
		}
	}
}
