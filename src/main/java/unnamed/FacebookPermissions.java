/*
 * Three permission sets that getPermissionLevel tests in turn; a session must hold every entry of
 * a list to reach that level. The lists are public, modifiable ArrayLists, so changing one changes
 * the level checks.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookPermissions {

	public static final List<String> BASIC_PERMISSIONS = new ArrayList<String>(
			Arrays.asList("email", "user_location"));
	public static final List<String> READ_PERMISSIONS = new ArrayList<String>(
			Arrays.asList("read_insights", "read_stream", "user_about_me",
					"user_likes", "user_videos", "friends_about_me",
					"friends_likes", "friends_status", "friends_videos",
					"read_friendlists"));
	public static final List<String> PUBLISH_PERMISSIONS = new ArrayList<String>(
			Arrays.asList("publish_actions", "status_update",
					"publish_stream", "video_upload"));
}
