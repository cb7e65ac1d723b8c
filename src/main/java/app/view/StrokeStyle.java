package app.view;

import java.awt.BasicStroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A BasicStroke that also records its kind.
 * <p>
 * There are four kinds of strokes:
 * <ul>
 * <li>solid
 * <li>dashed
 * <li>dotted
 * <li>custom
 * </ul>
 * These are codified in the KIND_x constants of this class.
 * <p>
 * Kinds SOLID, DASHED, and DOTTED each have several predefined styles, 
 * which are defined in the SOLID_n, DASHED_n, and DOTTED_n 
 * constants, respectively, where 'n' 
 * codes the line-weight. A preset is defined for 
 * SOLID_1 to SOLID_7,
 * DASHED_1 to DASHED_5, and
 * DOTTED_1 to DOTTED_5.
 * <p>
 * Custom strokes are interned by intern().
 */
public class StrokeStyle 
extends BasicStroke
{
	// standard styles by kind and weight
	private static StrokeStyle[][] STYLE_TABLE;

	/**
	 * One of the KIND_ constants; equals compares it, so a custom stroke never equals a preset
	 * with the same geometry.
	 */
	private byte kind;

	// interned custom strokes
	private static Map INTERN_CACHE = 
		new HashMap(11);
	
	// predefined Stroke styles
	public static final StrokeStyle 
		SOLID_1,
		SOLID_2,
		SOLID_3,
		SOLID_4,
		SOLID_5,
		SOLID_6,
		SOLID_7;

	public static final StrokeStyle 
		DASHED_1,
		DASHED_2,
		DASHED_3,
		DASHED_4,
		DASHED_5;

	public static final StrokeStyle 
		DOTTED_1,
		DOTTED_2,
		DOTTED_3,
		DOTTED_4,
		DOTTED_5;

	public static final byte 
		KIND_SOLID 	= 0x0,
		KIND_DASHED = 0x1,
		KIND_DOTTED = 0x2,
		KIND_CUSTOM = 127;

	// miter limit of the standard styles
	private static final float DASH_MITER_LIMIT = 1.45f;

	static
	{
		SOLID_1 = new StrokeStyle(1f);
		SOLID_2 = new StrokeStyle(2f);
		SOLID_3 = new StrokeStyle(3f);
		SOLID_4 = new StrokeStyle(4f);
		SOLID_5 = new StrokeStyle(5f);
		SOLID_6 = new StrokeStyle(6f);
		SOLID_7 = new StrokeStyle(7f);

		DASHED_1 =  new StrokeStyle(
				1f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {6f, 2f},
				0,
				KIND_DASHED);

		DASHED_2 =  new StrokeStyle(
				2f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {12f, 4f},
				0,
				KIND_DASHED);
		
		DASHED_3 =  new StrokeStyle(
				3f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {18f, 6f},
				0,
				KIND_DASHED);

		DASHED_4 =  new StrokeStyle(
				4f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {24f, 8f},
				0,
				KIND_DASHED);

		DASHED_5 =  new StrokeStyle(
				5f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {30f, 10f},
				0,
				KIND_DASHED);

		DOTTED_1 =  new StrokeStyle(
				1f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {1f, 1f},
				0,
				KIND_DOTTED);

		DOTTED_2 =  new StrokeStyle(
				2f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {2f, 2f},
				0,
				KIND_DOTTED);
		
		DOTTED_3 =  new StrokeStyle(
				3f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {3f, 3f},
				0,
				KIND_DOTTED);

		DOTTED_4 =  new StrokeStyle(
				4f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {4f, 4f},
				0,
				KIND_DOTTED);

		DOTTED_5 =  new StrokeStyle(
				5f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT,
				new float[] {5f, 5f},
				0,
				KIND_DOTTED);

		STYLE_TABLE = new StrokeStyle[3][];
		STYLE_TABLE[0] = new StrokeStyle[7];
		STYLE_TABLE[1] = new StrokeStyle[5];
		STYLE_TABLE[2] = new StrokeStyle[5];

		STYLE_TABLE[0][0] = SOLID_1;
		STYLE_TABLE[0][1] = SOLID_2;
		STYLE_TABLE[0][2] = SOLID_3;
		STYLE_TABLE[0][3] = SOLID_4;
		STYLE_TABLE[0][4] = SOLID_5;
		STYLE_TABLE[0][5] = SOLID_6;
		STYLE_TABLE[0][6] = SOLID_7;

		STYLE_TABLE[1][0] = DASHED_1;
		STYLE_TABLE[1][1] = DASHED_2;
		STYLE_TABLE[1][2] = DASHED_3;
		STYLE_TABLE[1][3] = DASHED_4;
		STYLE_TABLE[1][4] = DASHED_5;

		STYLE_TABLE[2][0] = DOTTED_1;
		STYLE_TABLE[2][1] = DOTTED_2;
		STYLE_TABLE[2][2] = DOTTED_3;
		STYLE_TABLE[2][3] = DOTTED_4;
		STYLE_TABLE[2][4] = DOTTED_5;
	}
	

	/**
	 * Solid stroke constructor.
	 */
	private StrokeStyle(
			float width)
	{
		super(width, 
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				DASH_MITER_LIMIT);
		kind = KIND_SOLID;
	}

	/**
	 * General constructor.
	 */
	private StrokeStyle(
			float width, 
			int cap, 
			int join, 
			float miterlimit, 
			float dash[], 
			float dash_phase,
			byte kind)
	{
		super(width, cap, join, miterlimit, dash, dash_phase);
		this.kind = kind;
	}


	/**
	 * Returns one shared instance per distinct custom stroke, created at most once under the cache
	 * lock. The cache is never cleared, so each new combination stays in memory.
	 */
	public static StrokeStyle intern(
			float width, 
			int cap, 
			int join, 
			float miterlimit, 
			float dash[], 
			float dash_phase)
	{
		StrokeStyle template = 
			new StrokeStyle(
					width, cap, join, 
					miterlimit, dash, dash_phase,
					KIND_CUSTOM);
		synchronized (INTERN_CACHE)
		{
			StrokeStyle instance = (StrokeStyle)
				INTERN_CACHE.get(template);
			if (instance != null) {
				return instance;
			}
			INTERN_CACHE.put(template,
					template);
			return template;
		}
	}

	public int hashCode()
	{
		// Uses only kind and width, so strokes that differ only in dash, cap or join share a hash
		// code; that is consistent with equals but sets them in the same bucket.
		return (int) ((5 + kind) * getLineWidth());
	}


	/**
	 * Equality includes the kind.
	 */
	public boolean equals(Object other)
	{
		if (other == this) {
			return true;
		}

		if (!(other instanceof StrokeStyle)) {
			return false;
		}

		StrokeStyle stroke = (StrokeStyle) other;
		float[] otherDash = stroke.getDashArray();
		float[] ownDash = getDashArray();
		
		// True when exactly one of the two strokes has a dash array.
		if (otherDash == null ^ ownDash == null) {
			return false;
		}
		
		if (ownDash != null)
		{
			if (otherDash.length != ownDash.length) {
				return false;
			}
			for (int i=0; i<ownDash.length; i++)
			{
				if (otherDash[i] != ownDash[i]) {
					return false;
				}
			}
		}
			
		return 
			stroke.getDashPhase() == 
				getDashPhase() &&
			stroke.getEndCap() == 
				getEndCap() &&
			stroke.getLineJoin() == 
				getLineJoin() &&
			stroke.getLineWidth() == 
				getLineWidth() &&
			stroke.getMiterLimit() == 
				getMiterLimit() &&
			stroke.getKind() == getKind(); 
	}


	/**
	 * Provides access to the available 
	 * standard strokes of the requested kind.
	 * <p>
	 * 'n' has the semantics defined for n in 
	 * its SOLID_n, DASHED_n, and DOTTED_n constants.
	 * <p>
	 * 'kind' is one of KIND_SOLID, KIND_DASHED or KIND_DOTTED.
	 * <p>
	 * Values of 'n' that lie out of the range of 
	 * the kind's presets will be clipped.
	 */
	public static StrokeStyle getStandard(int n, byte kind)
	{
		// n is clamped to the preset range, so 0 gives the first and 9 for solid gives SOLID_7;
		// kind is not checked and a value outside 0 to 2 throws.
		if (n <= 0) {
			n = 1;
		} else if (n > STYLE_TABLE[kind].length) {
			n = STYLE_TABLE[kind].length;
		}
		return STYLE_TABLE[kind][n-1];
	}

	/**
	 * @return Returns one of KIND_x.
	 */
	public byte getKind()
	{
		return kind;
	}

	/**
	 * Provides access to the available 
	 * standard strokes.
	 * <p>
	 * This method never returns null.
	 */
	public static Vector listStandard()
	{
		// SOLID_6 and SOLID_7 are not listed.
		Vector v = new Vector();

		v.add(SOLID_1);
		v.add(SOLID_2);
		v.add(SOLID_3);
		v.add(SOLID_4);
		v.add(SOLID_5);

		v.add(DASHED_1);
		v.add(DASHED_2);
		v.add(DASHED_3);
		v.add(DASHED_4);
		v.add(DASHED_5);

		v.add(DOTTED_1);
		v.add(DOTTED_2);
		v.add(DOTTED_3);
		v.add(DOTTED_4);
		v.add(DOTTED_5);

		return v;
	}

	/**
	 * Convenience method to save a style
	 * to a stream.
	 * <p>
	 * Stores the minimal information necessary to restore the stroke.
	 * @see #readStyle(ObjectInputStream)
	 */
	public static void writeStyle(
			ObjectOutputStream out, 
			StrokeStyle style) 
	throws IOException
	{
		out.writeByte(0); // version
		byte sk = style.getKind();
		out.writeByte(sk);
		if (sk != KIND_CUSTOM) {
			// For presets only the width is written, cast to a byte; readStyle uses it as the
			// preset number n, which holds because preset widths run 1 to 7.
			out.writeByte((byte) style.getLineWidth());
		} else {
			float dash[] = style.getDashArray();
			if (dash == null) {
				out.writeInt(0);
			} else {
				out.writeInt(dash.length);
				for (int i=0; i<dash.length; i++) {
					out.writeFloat(dash[i]);
				}
			}
			out.writeFloat(style.getLineWidth());
			out.writeInt(style.getEndCap());
			out.writeInt(style.getLineJoin());
			out.writeFloat(style.getMiterLimit());
			out.writeFloat(style.getDashPhase());
		}
	}

	/**
	 * Convenience method to read a style
	 * from a stream.
	 * @see #writeStyle(ObjectOutputStream,StrokeStyle)
	 */
	public static StrokeStyle readStyle(ObjectInputStream in) 
	throws IOException
	{
		in.readByte(); // version
		float dash[] = null;
		byte sk = in.readByte();
		if (sk != KIND_CUSTOM) {
			// Only kinds 0 to 2 index STYLE_TABLE; any other non-custom value is taken as
			// corruption.
			if (sk < 0 || sk >= STYLE_TABLE.length) {
				throw new StreamCorruptedException();
			}
			byte sn = in.readByte();
			return getStandard(sn, sk);
		} else {
			// A count of 0 or below leaves the dash array null, matching the 0 that writeStyle
			// writes for a solid custom stroke.
			int n = in.readInt();
			if (n > 0) {
				dash = readDashArray(in, n);
			}
			return StrokeStyle.intern(
					in.readFloat(), 
					in.readInt(), 
					in.readInt(), 
					in.readFloat(), 
					dash,
					in.readFloat());
		}
	}

	/**
	 * Starts at no more than 16 entries and at most doubles as data arrives, so a corrupt count
	 * cannot reserve a huge array before the stream runs out; n of 40 grows 16, 32, 40.
	 */
	private static float[] readDashArray(ObjectInputStream in, int n)
	throws IOException
	{
		float[] dash = new float[Math.min(n, 16)];
		for (int i=0; i<n; i++) {
			if (i == dash.length) {
				dash = Arrays.copyOf(dash,
						dash.length + Math.min(dash.length, n - dash.length));
			}
			dash[i] = in.readFloat();
		}
		return dash;
	}
}
