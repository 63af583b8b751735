package com.melvarex.fcad;

import java.util.Date;

/**
 * Told when an interstitial campaign delivers content during its activation period.
 */
public interface FCDeliverContentListener {
    void onFCADisDeliveringContentOnPeriod(Date startDate, Date endDate);
}
