// Stand-in for the Amazon IAP SDK's request id.
package X;

import java.util.UUID;

public class d_2 {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
