// Stand-in for the Amazon IAP SDK's purchase response.
package X;

public class b_2 {
    /**
     * Lacks the SDK's INVALID_SKU and NOT_SUPPORTED statuses.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED, ALREADY_PURCHASED }

    private final d_2 requestId;
    private final RequestStatus requestStatus;

    public b_2(d_2 requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public d_2 getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
