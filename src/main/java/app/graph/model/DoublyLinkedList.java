package app.graph.model;

import app.util.DebugLog;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/*
	A general purpose doubly-linked list class.
	Maintains head and tail references, and maintains size information.
	Supports ListIterators, Queue operations, and List operations,
	as well as supporting a more general concept of Cursor traversal
	and direct access to the Node items in the list.
	
	Doesn't necessarily imply any notion of ordering.
	
	May be initialized from a cursor, an iterator, a collection or an array,
	and from a cursor together with a bool data provider to get filtered
	copying (only the elements the provider accepts are copied).
*/
public class DoublyLinkedList implements Collection, List {
	static {
		new DebugLog();
	}
	
	int count;				// list size 
	ListNode head;			// front of list
	ListNode tail;			// end of list

	int modCount;

	public DoublyLinkedList() {
		// Starting at the minimum value gives modCount the full int range before wrapping;
		// iterators only compare for equality, so wrap-around is harmless.
		modCount=Integer.MIN_VALUE;
	}
	
	public DoublyLinkedList(Collection N) {
		this(N.iterator());
	}

	public DoublyLinkedList(Iterator N) {
		while(N.hasNext()) addLast(N.next());
		// Set after the copy, overwriting the increments the addLast calls made during
		// construction.
		modCount=Integer.MIN_VALUE;
	}
	
	public DoublyLinkedList(BendCursor N) {
		N.reset();
		while(N.ok()) {
			addLast(N.current());
			N.next();
		}
		modCount=Integer.MIN_VALUE;
	}
	
	// filtered list constructor: copies only the elements
	// the provider accepts
	public DoublyLinkedList(BendCursor N, BoolDataProvider K) {
		N.reset();
		while(N.ok()) {
			if(K.getBool(N.current())) addLast(N.current());
			N.next();
		}
		modCount=Integer.MIN_VALUE;
	}
	
		
	public DoublyLinkedList(Object[] N) {
		// Adding back to front with addFirst keeps the array order: for {a,b,c}, c goes in first,
		// then b, then a ends up at the head.
		for(int i=N.length-1;i>=0;i--) addFirst(N[i]);
		modCount=Integer.MIN_VALUE;
	} 

	// Put at Head of List
	public ListNode addFirst(Object N) {
		ListNode e=newNode(N);
		if(head==null) {
			tail=e;
			head=e;
		} else {
			head.prev=e;
			e.next=head;
			head=e;
		}
		count++;
		modCount++;
		return e;
	}

	// Put at End of List
	public ListNode addLast(Object N) { 
		ListNode e=newNode(N);
		if(tail==null) {
			tail=e;
			head=e;  
		} else {
			tail.next=e;
			e.prev=tail;
			tail=e;
		}
		count++;
		modCount++;
		return e;
	}
	
	// link a node to end of list...!
	public void linkLast(ListNode T) {
		T.prev=null;
		T.next=null;
		if(tail==null) {
			tail=T;
			head=T;
		} else {
			tail.next=T;
			T.prev=tail;
			tail=T;
		}
		modCount++;
		count++;
	}
	
	// link node to start of list!
	public void linkFirst(ListNode T) {
		T.prev=null;
		T.next=null;
		if(head==null) {
			tail=T;
			head=T;
		} else {
			head.prev=T;
			T.next=head;
			head=T;
		}
		modCount++;
		count++;
	}

	public boolean add(Object T) {
		addLast(T);
		return true;
	}	
	
	public boolean addAll(Collection T) {
		boolean g=false;
		if(T instanceof DoublyLinkedList) {
			ListNode nd=((DoublyLinkedList)T).firstNode();
			int n=T.size();
			while(nd!=null && n-- > 0) {
				if(add(nd.value())) g=true;
				nd=nd.next();
			}
		} else {
			Iterator i=T.iterator();
			while(i.hasNext()) {
				if(add(i.next())) g=true;
			}
		}
		return g;
	}
	
	// adds the remaining elements of the cursor,
	// starting at its current position
	public void addFromCursor(BendCursor N) {
		while(N.ok()) {
			addLast(N.current());
			N.next();
		}
	}
	
	public boolean addAll(int index, Collection T) {
		// Inserting at the end is the same as appending, so the simple add loop is used.
		if(index==count) {
			Iterator i=T.iterator();
			while(i.hasNext()) add(i.next());
		} else {
			ListNode usenode=nodeAt(index);
			Iterator i=T.iterator();
			while(i.hasNext()) {
				Object data=i.next();
				// Each new node goes just before the node at position index, keeping the
				// collection's order.
				insertBefore(data, usenode);
			}
		}		
		// Reports a change whenever the collection had elements, since every element is inserted.
		return !T.isEmpty();
	}
	
	public final ListNode nodeAt(int index) {
		ListNode usenode;
		if(index >= 0 && index < count) {
			// Walks from whichever end is nearer; with count 10, index 7 starts at the tail and
			// takes 2 steps back.
			if (index > count / 2) {
				int d = count - 1;
				usenode = tail;
				while (d > index) {
					d--;
					usenode = usenode.prev;
				}
			} else {
				usenode = head;
				while (index > 0) {
					index--;
					usenode = usenode.next;
				}
			}
		} else throw new IndexOutOfBoundsException(Integer.toString(index));
		return usenode;
	}
	
	public ListNode offerFirst(Object T) {
		return addFirst(T);
	}

	// can be used for inserting at any given link
	// point in the list
	public ListNode insertBefore(Object N, ListNode R) {		
		// Head and null are checked first so linkBefore's middle branch always has a non-null
		// R.prev.
		if(R==head) return addFirst(N);
		if(R==null) return addLast(N);
		ListNode e=newNode(N);
		linkBefore(e, R);
		return e;
	}

	public void linkBefore(ListNode e, ListNode R) {
		if(R==null) linkFirst(e);
		else if(R==head) {
			linkFirst(e);
		} else {
			// With R neither null nor head, a non-empty list is expected; this branch only covers
			// an empty list.
			if(tail==null) {
				e.prev=null;
				e.next=null;
				// already head is null
				tail=e;
				head=e;
			} else {
				ListNode old=R.prev;
				R.prev=e;
				e.next=R;
				old.next=e;
				e.prev=old;
			}
			count++;
			modCount++;
		}
	}
	
	public void linkAfter(ListNode e, ListNode R) {
		if(R==null) {
			linkLast(e);
		} else if(R==tail) {
			linkLast(e);
		} else {
			if(head==null) {
				e.prev=null;
				e.next=null;
				// already head is null
				tail=e;
				head=e;
			} else {
				ListNode old=R.next;
				R.next=e;
				e.next=old;
				old.prev=e;
				e.prev=R;
			}
			count++;
			modCount++;
		}
	}

	public ListNode insertAfter(Object pm, ListNode P) {
		// The tail case appends; null means insert at the front.
		if(P==tail) return addLast(pm);
		if(P==null) return addFirst(pm);
		ListNode e=newNode(pm);		
		linkAfter(e, P);
		return e;
	}
	
	
	
	public int size() {
		return count;
	}
	
	public boolean isEmpty() {
		return count==0;
	}
	
	public void clear() {
		// An empty list is left as is, so live iterators stay valid.
		if(count > 0) {
			tail=null;
			head=null;
			count=0;
			modCount++;
		}
	}
	
	public Object getFirst() {
		return head.value;
	}
	
	public Object removeFirst() {
		// Throws NullPointerException on an empty list, because head is null.
		Object e=getFirst();
		unlink(firstNode());
		return e;
	}
	
	public Object element() {
		return getFirst();
	}
	
	public Object getLast() {
		return tail.value;
	}
	
	public Object removeLast() {
		return unlink(tail);
	}

	// linear-time positional access;
	// returns null when the index is out of range
	public Object valueAt(int T) {
		// Out-of-range indexes give null rather than an exception, unlike get.
		if(T < 0 || T >= size()) return null;
		ListNode g=head;
		int ct=0;
		while(g!=null) {
			if(T==ct) return g.value;
			g=g.next;
			ct++;
		}
		return null;
	}
	
	public int indexOf(Object N) {
		ListNode G=head;
		int ct=0;
		while(G!=null) {
			if(G.value==N || (G.value!=null && G.value.equals(N))) return ct;
			G=G.next;
			ct++;
		}
		return -1;
	}
	
	// access head and tail nodes
	public ListNode firstNode() {
		return head;
	}
	
	public ListNode lastNode() {
		return tail;
	}
	
	public ListNode nextNode(ListNode B) {
		return B.next;
	}
	
	public ListNode prevNode(ListNode B) {
		return B.prev;
	}
	
	public ListNode nextCircular(ListNode B) {
		if(B.next==null) return head;
		else return B.next;
	}
	
	public ListNode prevCircular(ListNode B) {
		if(B.prev==null) return tail;
		else return B.prev;
	}
	
	public Object valueOf(ListNode F) {
		return F.value;
	}
	
	public void setValue(ListNode K, Object L) {
		K.value=L;
	}
	
	// removal of data, matched by equality
	public boolean remove(Object N) {
		ListNode d=findNode(N);
		if(d!=null) {
			unlink(d);
			return true;
		}
		return false;	
	}
	
	public boolean removeAll(Collection C) {
		int s=size();
		Set our=null;
		if(C instanceof Set) our=(Set)C;
		else our=new HashSet(C);	
		ListNode s1=firstNode();
		while(s1!=null) {
			if(our.contains(s1.value())) {
				unlink(s1);
			}
			s1=s1.next();
		}
		return (s!=size());
	}
	
	public boolean retainAll(Collection C) {
		int s=size();
		Set our=null;
		if(C instanceof Set) our=(Set)C;
		else our=new HashSet(C);
		ListNode s1=firstNode();
		while(s1!=null) {
			if(!our.contains(s1.value())) {
				unlink(s1);
			}
			s1=s1.next();
		}
		return (s!=size());
	}
		
	/**
	 * Unique ingredient of doubly-linked list:
	 * the ability to use a node & unlink it!
	 * 
	 * Also much faster if already holding node
	 * reference than for singly...
	 */
	public Object unlink(ListNode N) {
		// Works for any node of this list, including head or tail; a node from another list or one
		// already unlinked corrupts count and links, since its neighbours are trusted as-is.
		if(N!=head)	N.prev.next=N.next;
		else head=N.next;
		if(N!=tail)	N.next.prev=N.prev;
		else tail=N.prev;
		modCount++;
		count--;
		return N.value;
	}
	
	// removal by cursor position
	public Object removeAt(BendCursor P) {
		return unlink(((Cursor)P).node);
	}
	
	
	
	// bend cursor access...
	public BendCursor cursor() {
		return new Cursor();
	}
	
	/* Query methods
	 */

	public Iterator iterator() {
		return new NodeIterator(this, head);		
	}
	
	public ListIterator listIterator() {
		return new NodeListIterator(this, 0, head);
	}
	
	
	
	// linear search
	public boolean contains(Object o) {
		return findNode(o)==null ? false : true;
	}	
	
	public boolean containsAll(Collection S) {
		Iterator i=S.iterator();
		while(i.hasNext()) {
			if(!contains(i.next())) return false;
		}
		return true;
	}
		
	
	public ListNode findNode(Object N) {
		ListNode g=head;
		while(g!=null) {
			if(g.value==N || (g.value!=null && g.value.equals(N))) {
				return g;
			}
			g=g.next;
		}
		return null;
	}
	
	/**
	 * Show the list contents as a string,
	 * represented in an array form.
	 */
	public String toString() {
		StringBuffer i=new StringBuffer(80);
		i.append('[');
		ListNode node=head;
		// Stops at the tail so no trailing comma is written; the tail is appended separately.
		while(node!=tail) {
			i.append(node.value);
			i.append(',');
			node=node.next;
		}
		if(tail!=null)
			i.append(tail.value);
		i.append(']');
		return i.toString();
	}
	
	/** 
	 * Return all elements of the 
	 * list as an array for caching and uses.
	 */
	public Object[] toArray() {		
		Object g[]=new Object[size()];
		ListNode s=head;
		int ct=0;
		while(s!=null) {
			g[ct] = s.value;
			s = s.next;
			ct++;
		}
		return g;
	}
	
	public Object[] toArray(Object[] g) {
		if(g.length < count) {
			g=(Object[])Array.newInstance(g.getClass().getComponentType(), count);
		}
		int ct=0;
		ListNode s=head;
		while(s!=null) {
			g[ct++]=s.value;
			s=s.next;
		}
		// Following the Collection contract, one null after the last element marks the end when
		// the given array is larger.
		if(g.length > ct) g[ct]=null;
		return g;
	}
	
static final class NodeIterator implements Iterator {
		private ListNode next;
		private final DoublyLinkedList owner;
		private int expectedModCount;
		
		NodeIterator(DoublyLinkedList owner, ListNode head) {
			next=head;
			this.owner=owner;
			expectedModCount=owner.modCount;
		}
		
		private final void checkMod() {
			if(expectedModCount!=owner.modCount) 
				throw new ConcurrentModificationException();
		}
		
		public final boolean hasNext() {
			checkMod();
			return next!=null;
		}
		
		public final void remove()  {
			checkMod();
			if(next==null) {
				// With next null the last returned element was the tail, so the tail is removed;
				// this assumes next() was called first, otherwise a valid element is dropped.
				if(owner.tail==null) throw new IllegalStateException();
				owner.unlink(owner.tail);
				expectedModCount=owner.modCount;
			} else {
				// The last returned element is the node just before next; no record of a prior
				// next() is kept, so two remove() calls in a row delete two elements.
				if(next.prev==null) throw new IllegalStateException();
				owner.unlink(next.prev);
				expectedModCount=owner.modCount;
			}
		}
		
		public final Object next() {
			checkMod();
			if(next!=null) {
				Object r=next.value();
				next=next.next();
				return r;
			} 
			throw new NoSuchElementException();
		}
	}
	
	 final static class NodeListIterator implements ListIterator {
		 
		 final DoublyLinkedList owner;
		 private int index;
		 private int expectedModCount;
		 private ListNode lastReturned;
		 private ListNode next;
	
		 NodeListIterator(DoublyLinkedList owner, int index, ListNode preset) {
			this.owner=owner;
			this.index=index;
			next=preset;
			expectedModCount=owner.modCount;
		 }
		
		 private final void checkMod() {
			if(expectedModCount!=owner.modCount) 
				throw new ConcurrentModificationException();
		 }
		
		 public void set(Object value) {
			checkMod();
			if(lastReturned!=null) lastReturned.setValue(value);
			else throw new IllegalStateException();
		 }

		 public void add(Object value) {
			 checkMod();
			 if(next!=null) {
			 	owner.insertBefore(value, next);
			 	// next stays the same...
			 } else {
				 owner.add(value);
				 // next stays null...
			 }
			 expectedModCount=owner.modCount;
			 index++;
			 lastReturned=null;
		 }

		 public void remove() {
			 checkMod();
			 if(lastReturned!=null) {
			 	// After next() the removed node precedes the cursor, so the index shifts down;
			 	// after previous() lastReturned equals next and the index already points at it.
			 	if(lastReturned.next==next) index--;
			 	// after previous() the cursor sits on the removed node
			 	if(lastReturned==next) next=lastReturned.next;
			 	owner.unlink(lastReturned);
			 	lastReturned=null;
			 	expectedModCount=owner.modCount;
			 } else throw new IllegalStateException();
		 }

		 public int previousIndex() {
			 checkMod();
			 return index-1;
		 }

		 public Object previous() {
			 checkMod();
			 if(next!=null) {
			 	if(next.prev!=null) {
			 		next=next.prev;
			 		lastReturned=next;
			 		index--;
			 		return next.value;
			 	} else throw new NoSuchElementException();
			 } else {
				// Cursor past the end: stepping back lands on the tail.
				next=owner.tail;
				if(next!=null) {
					lastReturned=next;
					index--;
					return next.value;
				} else throw new NoSuchElementException();			 
			 }
		 }

		 public int nextIndex() {
			 checkMod();
			 return index;
		 }

		 public Object next() {
			checkMod();
			if(next!=null) {
				Object k=next.value();
				lastReturned=next;
				index++;
				next=next.next();
				return k;
			} else throw new NoSuchElementException();
		 }

		 public boolean hasPrevious() {
			 checkMod();
			 return next==null ? (owner.tail!=null)
				: next.prev!=null;
		 }

		 public boolean hasNext() {
			checkMod();
			return next!=null;
		 }
	 } 


	
	/* Vector conversions 
	 */
	
	public Vector toVector() {
		Vector v=new Vector(size());
		ListNode node=head;
		while(node!=null) {
			v.addElement(node.value);
			node=node.next;
		}
		return v;
	}
	
	/*  Sort methods
	 */
	public void reverse() {
		// reverse the list!
		ListNode v=head;
		ListNode u;
		while(v!=null) {
			u=v.next;
			// Swaps each node's links; the old next is then held in prev, so the walk follows
			// prev.
			v.next=v.prev;
			v.prev=u;
			v=v.prev; // the old next
		}
		v=head;
		head=tail;
		tail=v;
		modCount++;
	}
	
	public void sort(Comparator K) {
		if(count > 1) {
			// Two elements can be swapped in place; a null comparator falls through to
			// Arrays.sort, which uses natural ordering.
			if(count==2 && K!=null) { // two elements: swap directly if out of order
				if(K.compare(head.value, tail.value) > 0) {
					Object bag=head.value;
					head.value=tail.value;
					tail.value=bag;
				}
			} else {
				Object g[]=toArray();
				Arrays.sort(g, K);
				int i=0;
				ListNode s=head;
				while(s!=null) {
					s.value=g[i];
					s=s.next;
					i++;
				}
			}
		}
	}
	
	public void sortNatural() {
		if(count > 1) {
			Object g[]=toArray();
			Arrays.sort(g);
			int i=0;
			ListNode s=head;
			while(s!=null) {
				s.value=g[i];
				s=s.next;
				i++;
			}
		}
	}
	
	// moves all nodes of the other list to the end of this one,
	// leaving the other list empty
	public void transferFrom(DoublyLinkedList other) {
		if(other.count > 0) {
			if(head==null) {
				head=other.head;
				tail=other.tail;
			} else if(other.head!=null) {
				tail.next=other.head;
				other.head.prev=tail;
				tail=other.tail;
			}
			count+=other.count;
			other.tail=null;
			other.head=null;
			other.count=0;
			// Bumping other's modCount invalidates its iterators, because its nodes now belong to
			// this list.
			other.modCount++;
			modCount++;
		}
	}
	
	/* Other special access methods.
	 */
	public int lastIndexOf(Object N) {
		int ct=count-1;
		ListNode G=tail;
		while(G!=null) {
			if(G.value==N || (G.value!=null && G.value.equals(N))) return ct;
			G=G.prev;
			ct--;
		}
		return -1;
	}
	
	public Object set(int T, Object g) {		
		ListNode n=nodeAt(T);
		Object m = n.value;
		n.value=g;
		return m;
	}
	
	public Object remove(int T)  {		
		return unlink(nodeAt(T));
	}
	
	public ListIterator listIterator(int T) {
		if(T==count) {
			// start past the end, with no next node
			return new NodeListIterator(this, T, null);
		} 
		else return new NodeListIterator(this, T, nodeAt(T));
	}
	
	public Object get(int T) {
		ListNode n=nodeAt(T);
		return n.value;
	}
	
	public void add(int T, Object value) {
		if(T==count) {
			addLast(value);
		} else {
			insertBefore(value, nodeAt(T));
		}
	}
	
	public List subList(int from_index, int to_index) {
		throw new UnsupportedOperationException();
	}
		
	public boolean equals(Object to) {
		if(!(to instanceof List)) return false;
		if(to==this) return true;
		List t=(List)to;
		if(t.size()!=count) return false;
		ListNode e=head;
		Iterator i=t.iterator();
		while(i.hasNext()) {
			Object u=i.next();
			// The earlier size check keeps e non-null across the loop.
			if(!(e.value==u || (u!=null && u.equals(e.value)))) return false;
			e=e.next;
		}		
		return true;
	}
	
	public int hashCode() {
		int hashCode = 1;
		ListNode g=head;
		while(g!=null) {
			Object obj=g.value; 
			// Matches the List hash rule, where null contributes 0: 31*h + 0.
			if(obj==null) hashCode*=31;
			else hashCode = 31*hashCode + obj.hashCode();
			g=g.next();			
		}
		return hashCode;
	}
	
	/* --------- Implementation Methods ----------
	 */
	
	private ListNode newNode(Object N) {
		return new ListNode(N);
	}
	
	/* --------- Type Classes ----------
	 */
	
	public class Cursor implements BendCursor {
		ListNode node;
		
		protected Cursor() {
			reset();
		}
		
		public boolean ok() {
			return (node!=null);
		}
		
		public void next() {
			node=node.next;
		}
		
		public void prev() {
			node=node.prev;
		}
		
		public void reset() {
			node=head;
		}
		
		public void toLast() {
			node=tail;
		}
		
		public int size() {
			return count;
		}
		
		public Object current() {
			return node.value;
		}
		
	}
}
