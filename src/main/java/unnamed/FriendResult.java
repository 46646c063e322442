/*
 * Holds one friend lookup outcome: a name, the matching account, an integer code and an error.
 * Each is set once by the constructor and only read afterwards.
 */
package unnamed;

public class FriendResult {
	private String name;
	private AccountInfo friend;
	private int code;
	private Exception error;

	public FriendResult(String name, AccountInfo accountinfo, int code, Exception error) {
		this.name = name;
		friend = accountinfo;
		this.code = code;
		this.error = error;
	}

	public String getName() {
		return name;
	}

	public AccountInfo getFriend() {
		return friend;
	}

	public int getCode() {
		return code;
	}

	public Exception getError() {
		return error;
	}
}
