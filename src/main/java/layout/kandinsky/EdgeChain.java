/*
 * Keeps an ordered list of edges with an integer priority and a spacing that starts at 10. Edges
 * are appended with addEdge and read back in insertion order through the cursor from iterator.
 */
package layout.kandinsky;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;

/**
 *	A list of edges with a priority and a spacing.
 */
public class EdgeChain{
	private EdgeList
		edges;
	private int
		priority;
	private Integer
		spacing = new Integer(10);
	
	public EdgeChain(){
		edges = new EdgeList();
	}
	
	public void setSpacing( Integer spacing ){
		this.spacing = spacing;
	}
	
	public Integer getSpacing(){
		return spacing;
	}
	
	public void setPriority( int pri ){
		priority = pri;
	} 

	public int getPriority(){
		return priority;
	} 

	public void addEdge( Edge2 e ){
		edges.add(e);
	}
	
	public EdgeCursor iterator(){
		return edges.cursor();
	}
	
	/**
	 * Edge count minus two: a chain of four edges gives 2, a chain of two gives 0, and a chain of
	 * fewer than two gives a negative number.
	 */
	public int getBendCount(){
		return edges.size()-2;
	}
	
	public String toString(){
		String s = "";
		for( EdgeCursor ec = iterator(); ec.ok(); ec.next() )
			s += ec.edge()+ " ";
		s += "=" + priority +"[" + spacing + "]";
		return s;
	}
	
}
