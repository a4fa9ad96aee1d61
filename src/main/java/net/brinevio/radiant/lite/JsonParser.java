package net.brinevio.radiant.lite;

import mojo.NumberUtils;
import mojo.Platform;
import mojo.StrBuilder;

/**
 * Parses JSON text into maps, lists, strings, numbers and booleans.
 */
final class JsonParser {

    /**
     * Shared result for every empty array "[]", so adding to it would change what later empty
     * arrays contain.
     */
    private static final ObjectArrayList EMPTY_ARRAY = new ObjectArrayList(0);
    private String text;
    /**
     * Index of the next character to read.
     */
    private int pos = 0;

    /**
     * @param text The source string.
     */
    public JsonParser(String text) {
        this.text = text;
    }

    /**
     * Back up one character. This provides a sort of lookahead capability, so
     * that you can test for a digit or letter before attempting to parse the
     * next number or identifier.
     */
    private void back() {
        // Never moves below 0; callers use it to un-read exactly one character.
        if (this.pos > 0) {
            this.pos--;
        }
    }

    /**
     * @return The next character, or 0 if past the end of the source string.
     */
    private char next() {
        // A NUL character inside the text also yields 0, so it reads the same as the end of input.
        boolean available = this.pos < this.text.length();
        char result;
        if (available) {
            result = this.text.charAt(pos);
            pos++;
        } else {
            result = 0;
        }
        return result;
    }

    private String readChars(int length)
    throws JsonException {
        int fromIndex = this.pos;
        int toIndex = fromIndex + length;

        // The strict '<' needs at least one character after the requested span, which inside a
        // string is the closing quote.
        if (toIndex < this.text.length()) {
            this.pos += length;
            return this.text.substring(fromIndex, toIndex);
        } else {
            throw new JsonException(errorMessage("Substring bounds error"));
        }
    }

    /**
     * Skips whitespace and comments.
     *
     * @return The next other character, or 0 if past the end of the source string.
     */
    private char nextClean()
    throws JsonException {
        char c;
        while (true) {
            c = next();
            if (c == '/') {
                switch (next()) {

                    case '/': {
                        do {
                            c = next();
                        } while (c != '\n' && c != '\r' && c != 0);
                        break;
                    }

                    case '*': {
                        while (true) {
                            c = next();
                            if (c == 0) {
                                throw new JsonException(errorMessage("Unclosed comment."));
                            } else if (c == '*') {
                                if (next() == '/') {
                                    break;
                                }
                                back();
                            }
                        }
                        break;
                    }

                    // A lone '/' is returned after un-reading the character that followed it.
                    default: {
                        back();
                        return '/';
                    }
                }
            } else if (c == '#') {
                do {
                    c = next();
                } while (c != '\n' && c != '\r' && c != 0);
            } else if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    /**
     * Return the next value from the input source.
     *
     * @return A string, a number, a true or false, a map, a list, or a null.
     * @throws JsonException If syntax error.
     */
    public Object nextValue()
    throws JsonException {

        char c = nextClean();
        Object result;

        switch (c) {

            case '"':
            case '\'': {
                char quote = c;
                StrBuilder sb = new StrBuilder();
                charLoop:
                while (true) {
                    c = next();
                    switch (c) {
                        // A line break or the end of input before the closing quote is an error,
                        // so strings cannot span lines.
                        case 0:
                        case '\n':
                        case '\r':
                            throw new JsonException(errorMessage("Unterminated string"));

                        case '\\': {
                            c = next();
                            switch (c) {
                                case 'b':
                                    sb.append('\b');
                                    continue charLoop;
                                case 't':
                                    sb.append('\t');
                                    continue charLoop;
                                case 'n':
                                    sb.append('\n');
                                    continue charLoop;
                                case 'f':
                                    sb.append('\f');
                                    continue charLoop;
                                case 'r':
                                    sb.append('\r');
                                    continue charLoop;
                                case 'u':
                                    sb.append((char) Integer.parseInt(this.readChars(4), 16));
                                    continue charLoop;
                                case 'x':
                                    sb.append((char) Integer.parseInt(this.readChars(2), 16));
                                    continue charLoop;
                                // Any other escaped character is kept as is, which covers \", \\,
                                // \/ and \'.
                                default:
                                    sb.append(c);
                                    continue charLoop;
                            }
                        }

                        default: {
                            if (c == quote) {
                                result = sb.toString();
                                break charLoop;
                            } else {
                                sb.append(c);
                                continue charLoop;
                            }
                        }
                    }
                }
                break;
            }

            case '{': {
                // Un-reads the brace so the check below reads it again through nextClean.
                back();
                ObjectKeyHashMap jsonObject = new ObjectKeyHashMap();
                result = jsonObject;
                if (nextClean() != '{') {
                    throw new JsonException(errorMessage("A JSONObject text must begin with '{'"));
                }
                pairLoop:
                while (true) {
                    switch (nextClean()) {
                        case 0:
                            throw new JsonException(errorMessage("A JSONObject text must end with '}'"));
                        case '}':
                            break pairLoop;
                        default:
                            back();
                            // Keys are parsed as full values, quoted or not, and turned into
                            // strings with Platform.stringOf.
                            String key = Platform.stringOf(nextValue());
                            c = nextClean();
                            // A '>' after '=' is consumed, so both '=' and '=>' stand in for ':'.
                            if (c == '=') {
                                if (next() != '>') {
                                    back();
                                }
                            } else if (c != ':') {
                                throw new JsonException(errorMessage("Expected a ':' after a key"));
                            }
                            jsonObject.put(key, nextValue());

                            switch (nextClean()) {
                                case ';':
                                case ',':
                                    // A separator just before '}' is allowed, so {"a":1,} parses
                                    // as one pair.
                                    if (nextClean() == '}') {
                                        break pairLoop;
                                    } else {
                                        back();
                                        break;
                                    }
                                case '}':
                                    break pairLoop;
                                default:
                                    throw new JsonException(errorMessage("Expected a ',' or '}'"));
                            }
                    }
                }
                break;
            }

            case '[': {
                back();
                ObjectArrayList jsonArray = new ObjectArrayList();
                result = jsonArray;
                if (nextClean() != '[') {
                    throw new JsonException(errorMessage("A JSONArray text must start with '['"));
                }
                // An immediately closing bracket returns the shared empty list instead of the new
                // one.
                if (nextClean() == ']') {
                    result = EMPTY_ARRAY;
                    break;
                }
                back();
                valueLoop:
                while (true) {
                    // A separator with no value before it stores null. For "[,1]" the ',' is
                    // un-read, null is added, and the ',' is then consumed as the separator before
                    // 1 is read.
                    if (nextClean() == ',') {
                        back();
                        jsonArray.add(null);
                    } else {
                        back();
                        jsonArray.add(nextValue());
                    }
                    switch (nextClean()) {
                        case ']':
                            break valueLoop;
                        case ';':
                        case ',':
                            // A trailing separator is allowed, so "[1,]" gives a one-element list.
                            if (nextClean() == ']') {
                                break valueLoop;
                            } else {
                                back();
                                continue valueLoop;
                            }
                        default:
                            throw new JsonException(errorMessage("Expected a ',' or ']'"));
                    }
                }
                break;
            }

            default: {
                char first = c;
                StrBuilder sb = new StrBuilder();
                // Collects characters until a control character or one of the listed delimiters,
                // and the delimiter is then un-read for the caller. Spaces are kept, so "hello
                // world" reads as one token; trim removes spaces only at the ends.
                while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
                    sb.append(c);
                    c = next();
                }
                back();
                String s = sb.toString().trim();
                result = s;
                // An empty token is an error, as when a delimiter or the end of input comes where
                // a value is expected.
                if (s.equals("")) {
                    throw new JsonException(errorMessage("Missing value."));
                }
                // The keywords match in any case, and an unquoted word that is neither a keyword
                // nor a number stays a String.
                if (s.equalsIgnoreCase("true")) {
                    result = Boolean.TRUE;
                } else if (s.equalsIgnoreCase("false")) {
                    result = Boolean.FALSE;
                } else if (s.equalsIgnoreCase("null")) {
                    result = null;
                } else if ((first >= '0' && first <= '9') || first == '.' || first == '-' || first == '+') {
                    // Without '.', 'e' or 'E', the value is a whole number: Integer when it fits in
                    // 32 bits, otherwise Long. For example, 3000000000 becomes a Long.
                    if (s.indexOf('.') == -1 && s.indexOf('e') == -1 && s.indexOf('E') == -1) {
                        long n = NumberUtils.parseLong(s);
                        // Both bounds are inclusive, so -2147483648 stays an Integer.
                        boolean isInt = n <= Integer.MAX_VALUE && n >= Integer.MIN_VALUE;
                        result = isInt ? (Object) new Integer((int) n) : new Long(n);
                    } else {
                        // Decimals and exponent forms become Float, so precision is
                        // limited to a float.
                        float f = Float.parseFloat(s);
                        result = new Float(f);
                    }
                }
            }
        }
        return result;
    }

    private String errorMessage(String message) {
        // pos counts the characters already consumed, and the message ends with the whole source
        // text, so it grows with the input.
        StrBuilder sb = new StrBuilder(message);
        sb.appendObject(" at character ");
        NumberUtils.appendInt(sb, pos);
        sb.appendObject(" of ");
        sb.appendObject(text);
        return sb.toString();
    }

}
