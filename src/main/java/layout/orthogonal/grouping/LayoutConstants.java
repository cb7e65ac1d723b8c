/*
 * Groups of short constants, each numbered upward from zero, which OrthogonalLayouter inherits by
 * implementing this interface.
 */
package layout.orthogonal.grouping;

/**
 * Constants of the orthogonal layout.
 */
public interface LayoutConstants
{
	/**
	 * Interface fields are implicitly public, static and final, so these need no modifiers.
	 */
	short STATE_NONE = 0;
	short STATE_ONE = 1;
	short STATE_TWO = 2;
	short STATE_THREE = 3;
	short STATE_FOUR = 4;

	short MODE_ZERO = 0;
	short MODE_ONE = 1;

	short KIND_ZERO = 0;
	short KIND_ONE = 1;
	short KIND_TWO = 2;

	short SIDE_ZERO = 0;
	short SIDE_ONE = 1;

	short DIR_ZERO = 0;
	short DIR_ONE = 1;
	short DIR_TWO = 2;
	short DIR_THREE = 3;
}
