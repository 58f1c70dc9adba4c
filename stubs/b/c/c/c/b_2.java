// Stand-in for IronSource's IntegrationHelper (com.ironsource.mediationsdk.integration, named
// b.c.c.c.b_2 by the callers): no ad network adapter is bundled, so there is nothing to check.
package b.c.c.c;

import android.app.Activity;

public final class b_2 {
    /**
     * validateIntegration.
     */
    public static void a(Activity activity) {
    }
}
