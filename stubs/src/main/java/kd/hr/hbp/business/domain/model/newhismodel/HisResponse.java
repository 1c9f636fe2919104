// Stand-in for the host platform: the result of a history-version call.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private final T data;

    private HisResponse(T data) {
        this.data = data;
    }

    public static <T> HisResponse<T> success(T data) {
        return new HisResponse<>(data);
    }

    public T getData() {
        return data;
    }
}
