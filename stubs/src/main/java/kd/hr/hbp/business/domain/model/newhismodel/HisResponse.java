// Stand-in for the host platform: the result of a history-version call (data on success, else an error message).
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private final T data;
    private final String errorMessage;

    private HisResponse(T data, String errorMessage) {
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public static <T> HisResponse<T> success(T data) {
        return new HisResponse<>(data, null);
    }

    public static <T> HisResponse<T> error(String errorMessage) {
        return new HisResponse<>(null, errorMessage);
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
