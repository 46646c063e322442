package unnamed;

/**
 * Codes to describe the result of a request
 */
public enum ResultCode
{
    /**
     * Ordinals follow declaration order, so reordering changes any stored ordinal.
     */
    SUCCESS,
    NETWORK_ERROR,
    SERVER_RETURNED_ERROR,
    TOKEN_NOT_FOUND,
    ALREADY_EXPIRED
}
