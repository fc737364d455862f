// Stand-in for the LINE SDK's LineApiResponse: a response code and, on success, its data.
package com.linecorp.linesdk;

import java.util.NoSuchElementException;

public final class LineApiResponse<R> {

    private final LineApiResponseCode responseCode;
    private final R responseData;

    private LineApiResponse(LineApiResponseCode responseCode, R responseData) {
        this.responseCode = responseCode;
        this.responseData = responseData;
    }

    public static <T> LineApiResponse<T> createAsSuccess(T responseData) {
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, responseData);
    }

    public static <T> LineApiResponse<T> createAsError(LineApiResponseCode responseCode) {
        return new LineApiResponse<>(responseCode, null);
    }

    public boolean isSuccess() {
        return responseCode == LineApiResponseCode.SUCCESS;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** Returns the data; throws NoSuchElementException when the response is not a success. */
    public R getResponseData() {
        if (!isSuccess()) {
            throw new NoSuchElementException("response is not a success: " + responseCode);
        }
        return responseData;
    }
}
