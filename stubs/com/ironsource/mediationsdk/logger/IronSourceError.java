// Stand-in for IronSourceError (com.ironsource.mediationsdk.logger): the callers only pass it on,
// so it carries nothing.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
