package unnamed;

/**
 * <p>
 * Parses headers with name-value pairs. HeaderParser correctly handles quoted values and separates values
 * with the configured delimiter.
 * </p>
 * <p>
 * Example:
 * </p>
 * <pre>
 *   Filename="urlVideoQualty480.wmv";Size=461933203
 * </pre>
 */
public final class HeaderParser {
	//
	// The input being parsed.
	//
	private final String input;
	//
	// The current scan position.
	//
	private int position = 0;
	//
	// The delimiter between tokens.
	//
	private final char delimiter;
	//
	// The name of the current parameter being parsed.
	//
	private String name = null;
	//
	// The value of the current parameter being parsed.
	//
	private String value = null;

	//
	// Constructor
	//
	/**
	 * Main constructor.
	 * @param input The header string.
	 * @param delimiter Token delimiter.
	 */
	public HeaderParser(String input, char delimiter) {
		// Null input is treated as empty, so parseNext returns false at once.
		if (input == null) {
			input = "";
		}

		this.input = input;
		this.delimiter = delimiter;
	}

	//
	// Private Methods
	//

	/**
	 * Advances the current read position past the next sequence of whitespace and control characters.
	 */
	private void skipWhitespace() {
		//
		// Make local references.
		//
		final String str = input;
		int len = str.length();
		int pos = this.position;

		//
		// Scan past whitespace.
		//
		while ((pos < len) && str.charAt(pos) <= ' ') {
			++pos;
		}

		//
		// Save position.
		//
		this.position = pos;
	}

	/**
	 * Advances the current position past the next parameter value.
	 * @return Next value, if any; null otherwise 
	 */
	private String readValue() {

		String value=null;

		// On entry position is on the '=', and this steps past it.
		position++;

		skipWhitespace();

		if (position == input.length()) {
			return value;
		}

		char ch = input.charAt(position);

		// In "a=;b=1", "a" gets a null value and the delimiter is consumed.
		if (ch == delimiter) {
			//
			// skip empty tokens
			//
			++position;
		} else if (ch != '"') {
			// An unquoted value runs to the next delimiter and is trimmed. Quotes inside it are
			// kept as is.
			int valueEnd = input.indexOf(delimiter, position);

			if (valueEnd < 0) {
				value = input.substring(position);
				position = input.length();
			} else {
				value = input.substring(position, valueEnd);
				position = valueEnd + 1;
			}

			value = value.trim();
		} else {
			String nameValue = null;
			++position;

			// firstQuote holds the first backslash. The escaping loop runs only if a backslash
			// comes before the closing quote, or there is no closing quote.
			int firstQuote = input.indexOf('\\', position);
			int secondQuote = input.indexOf('"', position);

			if (firstQuote >= 0 && (secondQuote < 0 || secondQuote >= firstQuote)) {
				//
				// In order to deal with escaped characters, we scan character by character.
				//
				StringBuffer sb = new StringBuffer();
				sb.append(input.substring(position, firstQuote));
				position = firstQuote;

				while (position < input.length()) {
					char c = input.charAt(position++);

					if (c == '"') {
						//
						// This is a bare quote and signals the end of the value.
						//
						break;
					}

					if (c == '\\') {
						if (position == input.length()) {
							break; // this is bad value like (" " "\") and we need to protect us
						}
						// A backslash makes the next char literal, so \" yields a quote. A
						// trailing backslash is dropped.
						c = input.charAt(position++);
					}

					sb.append(c);
				}

				nameValue = sb.toString();
			} else {

				// With no backslash, the value runs up to the closing quote. A missing closing
				// quote takes the rest of the input.
				if (secondQuote >= 0) {
					nameValue = input.substring(position, secondQuote);
					position = secondQuote + 1;
				} else {
					nameValue = input.substring(position);
					position = input.length();
				}
			}

			value = nameValue;
		}

		return value;
	}

	//
	// Public Methods
	//

	public String readToken() {
		//
		// Find end of the token.
		//
		int end = input.indexOf(delimiter, position);

		//
		// Get the token and advance.
		//
		String token;

		// Raw text up to the next delimiter, with no quote handling, trimmed. At the end of input
		// it returns "".
		if (end < 0) {
			token = input.substring(position);
			end = input.length();
		} else {
			token = input.substring(position, end);
			end += 1;
		}

		position = end;

		return token.trim();
	}

	/**
	 * Checks whether the current parameter has a value and the given name.
	 *
	 * @param name Name.
	 * @return True if the current parameter has a value and its name matches the given name and false otherwise.
	 */
	public boolean isName(String name) {
		// Names are lower-cased by parseNext, so compare against a lower-case name. A parameter
		// without a value never matches.
		return ((value != null) && name.equals(this.name));
	}

	/**
	 * Parses the next name/value pair in the header.
	 *
	 * @return True if a name/value pair was parsed, false if the header has been exhausted.
	 */
	public boolean parseNext() {
		//
		// Make local references.
		//
		final String str = input;

		//
		// Skip leading whitespace and delimiters.
		//
		while (true) {
			// Skips empty tokens such as ";;".
			skipWhitespace();

			if (position == str.length()) {
				return false;
			}

			char c = str.charAt(position);

			if (c == delimiter) {
				++position;
			} else {
				break;
			}
		}

		//
		// Name.
		//
		int nameEnd = str.indexOf('=', position);
		int tokenEnd = str.indexOf(delimiter, position);
		if (tokenEnd < 0) {
			tokenEnd = str.length();
		}

		boolean isVale = true;

		// An '=' counts only if it comes before the next delimiter. In "flag;a=1", "flag" is a
		// name with a null value.
		if (!(nameEnd >= 0 && nameEnd < tokenEnd)) {
			isVale = false;
		}

		if (!isVale) {
			nameEnd = tokenEnd;
		}
		name = input.substring(position, nameEnd).trim().toLowerCase(java.util.Locale.ROOT);

		position = nameEnd;

		//
		// Value.
		//
		if (isVale) {
			value = readValue();
		} else {
			value = null;
		}

		// name is always non-null here, so any token found returns true.
		return (name != null);
	}

	/**
	 * Gets parsed value. If the current name/value pair was not followed by a value, the value is null.
	 *
	 * @return Value of the current parameter. If there is no current parameter, null is returned
	 */
	public String getValue() {
		return value;
	}
}
