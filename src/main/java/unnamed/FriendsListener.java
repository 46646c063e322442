package unnamed;

import java.util.List;

/**
 * Callers here pass either a list with a null exception or a null list with an exception.
 */
public interface FriendsListener {
	public void onFriendsResult(List<AccountInfo> list, Exception exception);
}
