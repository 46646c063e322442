package unnamed;

/**
 *  Enumerates possible ways an operation can complete.
 */
public enum OperationResult
{
	/** indicates successful completion. */
	SUCCEEDED,
	
	/** indicates the operation failed and can be attempted again later. */
	FAILED_RECOVERABLE,
	
	/** indicates the operation failed and should not be attempted again. */
	FAILED_UNRECOVERABLE
}
