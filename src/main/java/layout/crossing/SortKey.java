package layout.crossing;

import java.util.Comparator;

/**
 * This class is used to hold information about which attribute
 * of a node (or proxy) should be used in the sort process.
 */
public class SortKey implements Comparable {
		/**
		 * The key which is compared in the sort.
		 */
		private Object key;
		
		/**
		 * The <code>Comparator</code> which should be used to compare the values.
		 */
		private Comparator comparator;
		
		/**
		 * The ratio of the sort, between <code>0</code> and <code>1</code>.
		 */
		private double ratio;
		
		/**
		 * Lower Bound for the values of this level.
		 */
		private double lowerBound;
		
		/**
		 * Upper Bound for the values of this level.
		 */
		private double upperBound;
		
		/**
		 * Spread of the values of this level.
		 */
		private double spread;
		
		/**
		 * The offset for this level.
		 */
		private double offset;
		
		/**
		 * Never read or written by any method.
		 */
		private int rank;
		
		/**
		 * The level which contains this sort key.
		 */
		private int level;
		
		/**
		 * The pivoting point of this level.
		 */
		private double pivot;
			
		/**
		 * Creates a new instance of SortKey using the given <code>Comparable</code> for comparison.
		 * @param key the <code>Comparable</code> which will be used as key
		 */
		public SortKey(Comparable key) {
			// With no comparator the key is compared by its own compareTo, so it must not be null.
			if (key == null) throw new NullPointerException();
			this.key = key;
			this.comparator = null;
		}

		/**
		 * Creates a new instance of SortKey using the given <code>Comparable</code> for comparison
		 * and the given <code>Comparator</code> to sort the list of nodes.
		 * @param key the <code>Comparable</code> which will be used as key
		 * @param comparator the <code>Comparator</code> which will be used to compare the values
		 */
		public SortKey(Object key, Comparator comparator) {
			if (key == null) throw new NullPointerException();
			// A key that is not Comparable is only allowed with a comparator to compare it.
			if (!(key instanceof Comparable) && comparator == null) throw new NullPointerException();
			this.key = key;
			this.comparator = comparator;
		}
						
		/**
		 * Sets the key of the <code>SortKey</code> to the given key.
		 * @param key the new key
		 */
		public void setKey(Object key) {
			// Unlike the constructors, a null key passes when a comparator is set.
			if (getComparator() == null && !(key instanceof Comparable)) throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
			this.key = key;
		}
		
		/**
		 * Returns the key used by the <code>SortKey</code>.
		 * @return the current key.
		 */
		public Object getKey() {
			return key;
		}

		/**
		 * Sets the ratio of the <code>SortKey</code> to the given ratio.
		 * @param ratio the new ratio
		 */
		public void setRatio(double ratio) {
			// Inclusive range 0 to 1; any other value is rejected and the old ratio kept.
			if (ratio < 0.0 || ratio > 1.0) throw new IllegalArgumentException();
			this.ratio = ratio;
		}
		
		/**
		 * Returns the ratio used by the <code>SortKey</code>.
		 * @return the current ratio.
		 */
		public double getRatio() {
			return ratio;
		}

		/**
		 * Sets the comparator of the <code>SortKey</code> to the given comparator.
		 * @param comparator the new comparator
		 */
		public void setComparator(Comparator comparator) {
			// Never cleared to null, so keys that are not Comparable stay comparable.
			if (comparator == null) throw new NullPointerException();
			this.comparator = comparator;
		}
		
		/**
		 * Returns the comparator used by the <code>SortKey</code>.
		 * @return the current comparator.
		 */
		public Comparator getComparator() {
			return comparator;
		}

		public double getLowerBound() {
			return lowerBound;
		}

		public void setLowerBound(double lowerBound) {
			// Bounds and spread must be zero or greater, with no check that lower is below upper.
			if (lowerBound < 0.0) throw new IllegalArgumentException();
			this.lowerBound = lowerBound;
		}

		public double getUpperBound() {
			return upperBound;
		}

		public void setUpperBound(double upperBound) {
			if (upperBound < 0.0) throw new IllegalArgumentException();
			this.upperBound = upperBound;
		}

		public double getSpread() {
			return spread;
		}

		public void setSpread(double spread) {
			if (spread < 0.0) throw new IllegalArgumentException();
			this.spread = spread;
		}

		void setPivot(double pivot) {
			this.pivot = pivot;
		}
		
		public double getPivot() {
			return pivot;
		}
		
		void setOffset(double offset) {
			this.offset = offset;
		}

		public double getOffset() {
			return offset;
		}
		
		void setLevel(int level) {
			this.level = level;
		}
		
		public int getLevel() {
			return level;
		}

		/**
		 * Compares this <code>SortKey</code> to the given one.
		 * @param object the object to be compared.
		 * @return a negative integer, zero, or a positive int as this object is less than, equal to, or greater than the specified object.
		 */
		public int compareTo(Object object) {
			SortKey other = (SortKey)object;
			Comparator comparator = getComparator();
			// The receiver's comparator decides, so two keys with different comparators may not
			// order symmetrically; the argument must be a SortKey or a ClassCastException is
			// thrown.
			return comparator == null ? ((Comparable)getKey()).compareTo(other.getKey()) : comparator.compare(getKey(), other.getKey());
		}
	}
