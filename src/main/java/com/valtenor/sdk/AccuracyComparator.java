/*
 * Orders beacons by accuracy, treating a negative accuracy as unknown. Unknown beacons go to the
 * end of an ascending sort and to the start of a descending one.
 */
package com.valtenor.sdk;

import java.util.Comparator;

final class AccuracyComparator implements Comparator
{
    private final boolean ascending;

    AccuracyComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    @Override
    public final int compare(Object obj1, Object obj2)
    {
        BCBeacon beaconFirst = (BCBeacon) obj1;
        BCBeacon beaconSecond = (BCBeacon) obj2;
        // Two unknown values compare equal. E.g. ascending, -1.0 against 2.5 gives 1, so the
        // unknown beacon sorts after the known one.
        if (beaconFirst.getAccuracy() < 0.0 || beaconSecond.getAccuracy() < 0.0)
        {
            if (beaconFirst.getAccuracy() < 0.0 && beaconSecond.getAccuracy() < 0.0)
                return 0;
            if (beaconFirst.getAccuracy() < 0.0)
                return (ascending) ? 1 : -1;
            if (beaconSecond.getAccuracy() < 0.0)
                return (ascending) ? -1 : 1;
        }
        return (ascending) ? beaconFirst.getAccuracy().compareTo(beaconSecond.getAccuracy())
                : beaconSecond.getAccuracy().compareTo(beaconFirst.getAccuracy());
    }
}
