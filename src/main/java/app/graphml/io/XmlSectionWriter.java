/*
 * Emits the XmlWriter calls in a generic section format. Each element becomes a section tag naming
 * it, and each attribute becomes an attribute tag carrying its key and a type of String, double,
 * int or boolean. depth2 counts open sections and sectionNames holds their names as a stack, so
 * every endElement must match an earlier startElement.
 */
package app.graphml.io;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XmlSectionWriter extends XmlWriter {
	private int depth2;
	private Writer writer2;
	private String lineSeparator2;
	private List sectionNames = new ArrayList(20);
	public XmlSectionWriter(Writer writer) {
		super(writer);
		depth2 = 0;
		writer2 = writer;
		lineSeparator2 = System.getProperty("line.separator");
	}

	public void startElement(String name) throws IOException {
		// An XML declaration precedes every section opened at depth 0, using the JVM's
		// file.encoding property.
		if (depth2 == 0)
			writeHeader();
		writeIndent();
		writer2.write("<section name=\"");
		writer2.write(name);
		sectionNames.add(name);
		writer2.write("\">");
		writer2.write(lineSeparator2);
		depth2++;
	}

	private void writeHeader() throws IOException {
		try {
			// If reading the encoding property throws SecurityException, the declaration and its
			// line break are both skipped.
			writer2.write("<?xml version=\"1.0\" encoding=\""
					+ System.getProperty("file.encoding") + "\"?>");
			writer2.write(lineSeparator2);
		} catch (SecurityException e) {
		}
	}

	protected void writeAttribute(String key, String value) throws IOException {
		writeIndent();
		// The value is written as given; only writeStringAttribute escapes it first.
		writer2.write("<attribute key=\"" + key + "\" type=\"String\">");
		writer2.write(value);
		writer2.write("</attribute>");
		writer2.write(lineSeparator2);
	}

	public void writeDoubleAttribute(String key, double value)
			throws IOException {
		writeIndent();
		writer2.write("<attribute key=\"" + key + "\" type=\"double\">");
		writer2.write(Double.toString(value));
		writer2.write("</attribute>");
		writer2.write(lineSeparator2);
	}

	public void writeIntAttribute(String key, int value) throws IOException {
		writeIndent();
		writer2.write("<attribute key=\"" + key + "\" type=\"int\">");
		writer2.write(Integer.toString(value));
		writer2.write("</attribute>");
		writer2.write(lineSeparator2);
	}

	public void writeNumberAttribute(String key, Number value)
			throws IOException {
		// Integers, and Longs that fit in an int, are written as int; everything else is written
		// as double. So Long 5 gives "5", but Long 2^40 gives "1.099511627776E12".
		if (value instanceof Integer
				|| (value instanceof Long && value.longValue() == value.intValue()))
			writeIntAttribute(key, value.intValue());
		else
			writeDoubleAttribute(key, value.doubleValue());

	}

	public void writeBooleanAttribute(String key, boolean value)
			throws IOException {
		writeIndent();
		writer2.write("<attribute key=\"" + key + "\" type=\"boolean\">");
		writer2.write(Boolean.toString(value));
		writer2.write("</attribute>");
		writer2.write(lineSeparator2);
	}

	public void writeStringAttribute(String key, String value)
			throws IOException {
		writeAttribute(key, quote(value));
	}

	public void writeAttributeValue(String key, Object value)
			throws IOException {
		// Unlike writeNumberAttribute, this method always writes a Long as double. A null value
		// gives an attribute tag with only a key.
		if (value != null) {
			if (value instanceof Double)
				writeDoubleAttribute(key, ((Double) value).doubleValue());
			else if (value instanceof Integer)
				writeIntAttribute(key, ((Integer) value).intValue());
			else if (value instanceof Number)
				writeDoubleAttribute(key, ((Number) value).doubleValue());
			else if (value instanceof Collection)
				writeList(key, "item", (Collection) value);
			else
				writeStringAttribute(key, value.toString());
		} else {
			writeIndent();
			writer2.write("<attribute key=\"" + key + "\"/>");
			writer2.write(lineSeparator2);
		}
	}

	protected String quote(String s) {
		boolean quote = false;
		int i = 0;
		// The first pass checks whether any character is non-ASCII, a newline, & or <. If none is,
		// the string is returned unchanged.
		do {
			if (i >= s.length())
				break;
			char c = s.charAt(i);
			if (c > '\177' || c == '\n' || c == '&' || c == '<') {
				quote = true;
				break;
			}
			i++;
		} while (true);
		if (!quote)
			return s;
		StringBuffer buf = new StringBuffer(s.length() + 5);
		for (int i2 = 0; i2 < s.length(); i2++) {
			char c = s.charAt(i2);
			// Non-ASCII characters become hexadecimal references to their code point, and a
			// surrogate pair is consumed as one character, so U+1F600 gives &#x1f600;. A newline
			// only triggers this path and is copied unchanged. Example: "a<é" gives "a&lt;&#xe9;".
			if (c > '\177') {
				int cp = s.codePointAt(i2);
				buf.append("&#x");
				buf.append(Integer.toHexString(cp));
				buf.append(';');
				if (Character.isSupplementaryCodePoint(cp))
					i2++;
			} else {
				switch (c) {
				case 38: // '&'
					buf.append("&amp;");
					break;

				case 60: // '<'
					buf.append("&lt;");
					break;

				default:
					buf.append(c);
					break;
				}
			}
		}

		return buf.toString();
	}

	public void endElement() throws IOException {
		depth2--;
		writeIndent();
		writer2.write("</section>");
		sectionNames.remove(sectionNames.size() - 1);
		writer2.write(lineSeparator2);
	}

	public int getDepth() {
		return depth2;
	}
}
