package com.garmedor.ui;

import com.garmedor.license.v3.V3OfferActions;
import com.garmedor.license.v3.V3Strip;

import java.util.Arrays;

/**
 * v3 gate strip, rendered as a dashboard alert banner. Both actions open the
 * offer; closing the banner notifies the given callback.
 */
public final class V3StripAlert extends Alert
{
   public static final String ALERT_KEY = "v3.gate.strip";

   private final Runnable closed;

   public V3StripAlert(V3Strip strip, Runnable closed)
   {
      // Passes the strip message as the alert text; V3StripService compares this text to decide
      // whether to rebuild the banner.
      super(ALERT_KEY, strip.message, 2, 64);
      this.closed = closed;
      setActions(Arrays.asList(
         AlertAction.primary(UIMsg.V3Gate_seeOffer, V3OfferActions::openOffer),
         AlertAction.secondary(UIMsg.V3Gate_claim, V3OfferActions::openOffer)));
   }

   @Override
   public void onClose()
   {
      // The callback runs before the base close, so the dismissal is recorded before the alert
      // goes away.
      closed.run();
      super.onClose();
   }
}
