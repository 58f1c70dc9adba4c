// Stand-in for IronSource's IntegrationHelper (com.ironsource.mediationsdk.integration): no ad
// network adapter is bundled, so there is nothing to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public final class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
