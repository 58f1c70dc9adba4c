// Stand-in for IronSourceError (com.ironsource.mediationsdk.logger, named b.c.c.d.b_2 by the
// callers): the callers only pass it on, so it carries nothing.
package b.c.c.d;

public class b_2 {
}
