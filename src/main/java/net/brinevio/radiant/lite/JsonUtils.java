package net.brinevio.radiant.lite;

import java.math.BigInteger;

public class JsonUtils
{
	/**
	 * Gets the raw value associated to the given key and converts it to string.
	 * @param json a JSON object
	 * @param key the key whose value is to be converted
	 * @param def not used
	 * @return the string value mapped to the key, or null if there was no mapping for the key
	 */
	public static String getString(ObjectKeyHashMap json, String key, String def)
	{
		// The def argument is never read, so a missing key always yields null.
		String value = null;
		Object obj = json.get(key);
		if (obj != null) {
			value = mojo.Platform.stringOf(obj);
		}
		return value;
	}
	public static int getInt(ObjectKeyHashMap json, String key, int def)
	{
		// Returned unchanged when the key is missing or its text does not parse.
		int value = def;
		Object obj = json.get(key);
		if (obj != null) {
			// Any other value type is parsed from its toString() text instead.
			if (obj instanceof Integer) {
				value = ((Integer)obj).intValue();
			} else {
				try {
					// The narrowing cast keeps only the low 32 bits of the parsed long.
					value = (int)mojo.NumberUtils.parseLongRadix(obj.toString(), 0);
				} catch (NumberFormatException e) {
					// keep the default
				}
			}
		}
		return value;
	}
	public BigInteger getBigInteger()
	{
		// not implemented
		return null;
	}
	public BigInteger getBigDecimal()
	{
		// not implemented
		return null;
	}
	
	/**
	 * The def argument is not read; any parser exception, including a runtime one, yields null.
	 */
	private static Object parseValue(String in, Object def)
	{
		Object output = null;
		try {
			JsonParser parser = new JsonParser(in);
			output = parser.nextValue();
		} catch (Exception e) {
			// unparsable input yields null
		}
		return output;
	}
	/**
	 * Returns the {@link ObjectKeyHashMap} represented by the specified {@link String}.
	 * @param json a non-null string of the form "{...}"
	 * @return a valid {@link ObjectKeyHashMap} instance or null if the input string could not be parsed as a valid JSON
	 */
	public static ObjectKeyHashMap parseObject(String json)
	{
		Object obj = parseValue(json, null);
		// Valid JSON of another kind, such as an array, also yields null here.
		return obj instanceof ObjectKeyHashMap ? (ObjectKeyHashMap)obj : null;
	}
	/**
	 * Returns the {@link ObjectArrayList} represented by the specified {@link String}.
	 * @param json a non-null string of the form "[...]"
	 * @return a valid {@link ObjectArrayList} instance or null if the input string could not be parsed as a valid JSON array
	 */
	public static ObjectArrayList parseArray(String json)
	{
		Object obj = parseValue(json, null);
		return obj instanceof ObjectArrayList ? (ObjectArrayList)obj : null;
	}
	/**
	 * Converts the specified Java object into a JSON string representation.
	 * @param obj the Java object to be converted (null, a {@link String}, an instance of {@link ObjectKeyHashMap},
	 * {@link ObjectArrayList} or a primitive wrapper)
	 * @return the JSON text
	 * @throws IllegalArgumentException if input is not a valid Java class in the above list
	 */
	public static String toJson(Object obj)
	{
		mojo.StrBuilder sb = new mojo.StrBuilder();
		writeValue(sb, 0, obj);
		return sb.toString();
	}
	private static void writeNewline(mojo.StrBuilder sb, int level)
	{
		sb.append('\n');
		for (int i = 0; i < level; i++)
			sb.append('\t');
	}
	/**
	 * Nested maps and lists are written one entry per line, indented with one tab per level.
	 */
	private static mojo.StrBuilder writeValue(mojo.StrBuilder sb, int level, Object value)
	{
		if (value == null) {
			sb = sb.appendObject("null");
		} else if (value instanceof String || value instanceof Character) {
			sb = writeString(sb, mojo.Platform.stringOf(value));
		} else if (value instanceof Boolean) {
			sb = sb.appendBoolean(((Boolean)value).booleanValue());
		} else if (value instanceof Byte) {
			// Byte and Short widen to int before being appended.
			mojo.NumberUtils.appendInt(sb, ((Byte)value).byteValue());
		} else if (value instanceof Short) {
			mojo.NumberUtils.appendInt(sb, ((Short)value).shortValue());
		} else if (value instanceof Integer) {
			mojo.NumberUtils.appendInt(sb, ((Integer)value).intValue());
		} else if (value instanceof Long) {
			mojo.NumberUtils.appendLong(sb, ((Long)value).longValue());
		} else if (value instanceof Float || value instanceof Double) {
			String str = mojo.Platform.stringOf(value);
			// Trailing zeros are trimmed only from plain decimal text with a dot after the first
			// character; exponent forms are left as they are. For example "2.50" becomes "2.5" and
			// "3.0" becomes "3".
			if (str.indexOf('.') > 0 && str.indexOf('e') < 0 && str.indexOf('E') < 0) {
				int i = str.length() - 1;
				while (i > 0 && str.charAt(i) == '0')
					i--;
				if (str.charAt(i) == '.')
					i--;
				if (i + 1 < str.length())
					str = str.substring(0, i + 1);
			}
			sb.appendObject(str);
		} else if (value instanceof ObjectKeyHashMap) {
			ObjectKeyHashMap map = (ObjectKeyHashMap)value;
			if (map.isEmpty())
				sb = sb.appendObject("{}");
			else {
				sb.append('{');
				// The level is raised before the first entry so nested values indent one step
				// deeper, and lowered again before the closing brace.
				writeNewline(sb, ++level);
				Object[] keys = map.keyArray();
				// The first entry is written without a leading comma; the loop below writes the
				// comma before each later entry.
				Object key = keys[0];
				writeString(sb, mojo.Platform.stringOf(key));
				sb.append(':');
				writeValue(sb, level, map.get(key));
				for (int i = 1; i < keys.length; i++) {
					sb.append(',');
					writeNewline(sb, level);
					key = keys[i];
					writeString(sb, mojo.Platform.stringOf(key));
					sb.append(':');
					writeValue(sb, level, map.get(key));
				}
				writeNewline(sb, --level);
				sb.append('}');
			}
		} else if (value instanceof ObjectArrayList) {
			ObjectArrayList list = (ObjectArrayList)value;
			int n = list.size();
			if (n == 0)
				sb = sb.appendObject("[]");
			else {
				sb.append('[');
				writeNewline(sb, ++level);
				writeValue(sb, level, list.get(0));
				for (int i = 1; i < n; i++) {
					sb.appendObject(",");
					writeNewline(sb, level);
					writeValue(sb, level, list.get(i));
				}
				writeNewline(sb, --level);
				sb.append(']');
			}
		} else {
			// Any other type is rejected.
			throw new IllegalArgumentException();
		}
		return sb;
	}
	private static mojo.StrBuilder writeString(mojo.StrBuilder sb, String in)
	{
		// Null and empty strings are both written as "".
		if (in == null || in.length() == 0)
			sb = sb.appendObject("\"\"");
		else {
			int n = in.length();
			sb.append('"');
			char c, b = 0;
			for (int i = 0; i < n; i++) {
				c = in.charAt(i);
				switch (c) {
					case '\\':
					case '"':
						sb.append('\\');
						sb.append(c);
						break;
					case '/':
						// A slash is escaped only when it follows '<', so "</" becomes "<\/" and
						// other slashes stay as they are.
						if (b == '<') {
							sb.append('\\');
						}
						sb.append(c);
						break;
					case '\b':
						sb.appendObject("\\b");
						break;
					case '\t':
						sb.appendObject("\\t");
						break;
					case '\n':
						sb.appendObject("\\n");
						break;
					case '\f':
						sb.appendObject("\\f");
						break;
					case '\r':
						sb.appendObject("\\r");
						break;
					default:
						if (c < ' ') {
							sb.appendObject("\\u");
							sb.appendHex(c, '0', 4);
						} else
							sb.append(c);
				}
				b = c;
			}
			sb.append('"');
		}
		return sb;
	}
}
