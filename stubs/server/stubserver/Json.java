// Stand-in for the photo-frame service (not the real server): the tiny JSON reader and writer it uses.
// The reader takes the flat `json` parameters the app sends; the writer builds the reply texts.
package stubserver;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

final class Json {

	private Json() {
	}

	/** Reads a flat JSON object; every value comes back as text (numbers as written, null as null). */
	static Map<String, String> parseFlat(String s) {
		Map<String, String> out = new LinkedHashMap<>();
		if (s == null || s.isBlank()) {
			return out;
		}
		int[] pos = {skip(s, 0)};
		expect(s, pos, '{');
		if (peek(s, pos) == '}') {
			return out;
		}
		while (true) {
			String key = readString(s, pos);
			expect(s, pos, ':');
			out.put(key, readValue(s, pos));
			char c = peek(s, pos);
			pos[0]++;
			if (c == '}') {
				return out;
			}
			if (c != ',') {
				throw new IllegalArgumentException("bad JSON at " + pos[0] + ": " + s);
			}
		}
	}

	private static int skip(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static char peek(String s, int[] pos) {
		pos[0] = skip(s, pos[0]);
		if (pos[0] >= s.length()) {
			throw new IllegalArgumentException("unexpected end of JSON: " + s);
		}
		return s.charAt(pos[0]);
	}

	private static void expect(String s, int[] pos, char c) {
		if (peek(s, pos) != c) {
			throw new IllegalArgumentException("expected '" + c + "' at " + pos[0] + ": " + s);
		}
		pos[0]++;
	}

	private static String readValue(String s, int[] pos) {
		char c = peek(s, pos);
		if (c == '"') {
			return readString(s, pos);
		}
		int start = pos[0];
		while (pos[0] < s.length() && ",}".indexOf(s.charAt(pos[0])) < 0) {
			pos[0]++;
		}
		String lit = s.substring(start, pos[0]).trim();
		return lit.equals("null") ? null : lit;
	}

	private static String readString(String s, int[] pos) {
		expect(s, pos, '"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"') {
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(pos[0]++);
			switch (e) {
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
				pos[0] += 4;
				break;
			default: b.append(e); // " \ /
			}
		}
	}

	/** Builds an ordered object from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** Writes a value: Map as object, Collection as array, Number/Boolean bare, anything else as a string. */
	static String write(Object v) {
		if (v instanceof Map) {
			return ((Map<?, ?>) v).entrySet().stream().map(e -> quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		} else if (v instanceof Collection) {
			return ((Collection<?>) v).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
		} else if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		return quote(v == null ? "" : v.toString());
	}

	/**
	 * Quotes a string. ']' is written as \u005d so that no text can contain the "],[" the app
	 * splits LIST+COUNT replies on.
	 */
	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20 || c == ']' || c == 0x2028 || c == 0x2029) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		return b.append('"').toString();
	}
}
