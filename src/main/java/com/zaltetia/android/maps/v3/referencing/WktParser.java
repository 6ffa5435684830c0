/*
 * Turns a WKT string into a CoordinateSystem by first reading it into a generic tree and then
 * picking out the nodes it needs. node() is a recursive-descent reader over the shared text and
 * pos fields, producing {keyword, args} arrays whose args are Strings, Doubles or nested arrays.
 * child and arg then walk that tree, and geographic builds the result from its DATUM and SPHEROID
 * nodes. parse resets both fields, so calls on one instance must not overlap.
 */
package com.zaltetia.android.maps.v3.referencing;

import java.util.ArrayList;
import java.util.List;

/** Parses the WKT of a GEOGCS or PROJCS (names, DATUM and SPHEROID; other nodes are skipped). */
public class WktParser {

	private String text;
	private int pos;

	public CoordinateSystem parse(String wkt) {
		text = wkt;
		pos = 0;
		// Only the first top-level node is read; text after its closing bracket is not looked at.
		Object[] root = node();
		if ("GEOGCS".equals(root[0]))
			return geographic(root);
		if ("PROJCS".equals(root[0]))
			return new ProjectedCoordinateSystem((String) arg(root, 0), geographic(child(root, "GEOGCS")));
		throw new IllegalArgumentException("unsupported WKT: " + root[0]);
	}

	private GeographicCoordinateSystem geographic(Object[] gcs) {
		Object[] datum = child(gcs, "DATUM");
		Object[] sph = child(datum, "SPHEROID");
		GeographicCoordinateSystem.Spheroid spheroid = new GeographicCoordinateSystem.Spheroid(
				(String) arg(sph, 0), (Double) arg(sph, 1), (Double) arg(sph, 2));
		return new GeographicCoordinateSystem((String) arg(gcs, 0),
				new GeographicCoordinateSystem.Datum((String) arg(datum, 0), spheroid));
	}

	private static Object arg(Object[] node, int i) {
		// node[1] is the argument list built by node().
		List<?> args = (List<?>) node[1];
		if (i >= args.size())
			throw new IllegalArgumentException(node[0] + " lacks argument " + i);
		return args.get(i);
	}

	private static Object[] child(Object[] node, String keyword) {
		// Returns the first nested node with this keyword; String and Double arguments are
		// skipped.
		for (Object o : (List<?>) node[1])
			if (o instanceof Object[] && keyword.equals(((Object[]) o)[0]))
				return (Object[]) o;
		throw new IllegalArgumentException(node[0] + " lacks " + keyword);
	}

	/** KEYWORD[arg, ...] as {keyword, list of String, Double or nested node}. */
	private Object[] node() {
		skipSpace();
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
			pos++;
		// Upper-casing lets a lower-case geogcs[...] match the GEOGCS checks.
		String keyword = text.substring(start, pos).toUpperCase();
		expect("[(");
		List<Object> args = new ArrayList<Object>();
		do {
			skipSpace();
			char c = peek();
			if (c == '"') {
				// No escapes are handled: the value is the text between this quote and the next
				// one.
				int end = text.indexOf('"', pos + 1);
				if (end < 0)
					throw new IllegalArgumentException("unterminated string at " + pos);
				args.add(text.substring(pos + 1, end));
				pos = end + 1;
			} else if (Character.isLetter(c)) {
				// A bare word is a nested node only when an opening bracket follows, possibly
				// after spaces; then pos rewinds so node() rereads it as the keyword. Otherwise it
				// is kept as a String, e.g. NORTH in AXIS["Lat",NORTH].
				int save = pos;
				while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
					pos++;
				String word = text.substring(save, pos);
				skipSpace();
				if (pos < text.length() && "[(".indexOf(text.charAt(pos)) >= 0) {
					pos = save;
					args.add(node());
				} else
					args.add(word);
			} else {
				start = pos;
				// A number is the longest run of sign, digit, dot and exponent characters, e.g.
				// -1.5e3; a character outside that set leaves the run empty and Double.valueOf
				// fails with NumberFormatException.
				while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0)
					pos++;
				args.add(Double.valueOf(text.substring(start, pos)));
			}
			skipSpace();
		} while (peek() == ',' && ++pos > 0);
		expect("])");
		return new Object[] { keyword, args };
	}

	private char peek() {
		if (pos >= text.length())
			throw new IllegalArgumentException("unexpected end of WKT");
		return text.charAt(pos);
	}

	private void expect(String chars) {
		skipSpace();
		if (chars.indexOf(peek()) < 0)
			throw new IllegalArgumentException("expected " + chars + " at " + pos);
		pos++;
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}
}
