package unnamed;

/**
 * The outcome of a step that can succeed with data or fail.
 */
public final class Result<T> {
    private final boolean success;
    private final T data;

    private Result(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T> Result<T> success(T data) {
        return new Result<T>(true, data);
    }

    public static <T> Result<T> failure() {
        return new Result<T>(false, null);
    }

    public boolean success() {
        return success;
    }

    public T data() {
        return data;
    }
}
