package unnamed;

/**
 * The first four match FeedbackDialog rows in order; NONE means no valid row.
 */
public enum FeedbackOption {

	LIKE,
	DO_NOT_LIKE,
	NEED_HELP,
	RATE_US,
	NONE,
}
