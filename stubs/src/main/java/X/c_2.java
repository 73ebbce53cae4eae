// Stand-in for the Amazon IAP SDK's purchase updates response.
package X;

import java.util.List;

public class c_2 {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    /**
     * requestId is ignored here; the SDK's response keeps it.
     */
    public c_2(d_2 requestId, RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
