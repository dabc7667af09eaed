package network;

/**
 * One reply of the ad server, {"code","message","data"}; data is a JSONObject or a JSONArray.
 */
public final class AdApiResponse {
    public final int httpStatus;
    public final int code;
    public final String message;
    public final Object data;

    public AdApiResponse(int httpStatus, int code, String message, Object data) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        // Local failures use -1 for both, so they never count as success.
        return httpStatus == 200 && code == 0;
    }

    @Override
    public String toString() {
        // data is left out, so logged failures stay short.
        return "AdApiResponse{httpStatus=" + httpStatus + ", code=" + code + ", message=" + message + "}";
    }
}
