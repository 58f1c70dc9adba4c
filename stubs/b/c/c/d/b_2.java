// Stand-in for IronSourceError (com.ironsource.mediationsdk.logger, named b.c.c.d.b_2 by the
// callers): an error code and message.
package b.c.c.d;

public class b_2 {
    private final int errorCode;
    private final String errorMessage;

    public b_2(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
