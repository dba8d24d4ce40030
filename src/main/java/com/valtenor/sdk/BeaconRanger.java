/*
 * Builds, about once a second, a list of the beacons seen at the current site and hands it to the
 * listener after BeaconRangingUtils.sortBeacons. enterSite and exitSite maintain siteStates, which
 * holds one visit per site id, each linked to the site exited before it. The ranging thread reads
 * the same map, and all of them lock on it. After an exit, the first tick with no current site
 * reports once more for the exited site and marks it pending until enterSite clears that. The
 * ranging thread is held in a static field, so every instance shares it.
 */
package com.valtenor.sdk;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class BeaconRanger
{
	BeaconManagerListener listener;
	BCBeaconManager beaconManager;

	private volatile String previousSiteId;
	private volatile String siteId;
	private volatile Boolean ranging;

	/**
	 * Visits keyed by site id; after construction every read or write happens inside synchronized
	 * (siteStates).
	 */
	Map<String, SiteVisit> siteStates;

	private static Thread rangerThread;

	/**
	 * Non-empty once the ranging thread has fallen back to the previous site; while it stays
	 * non-empty and no site is entered, ticks report nothing.
	 */
	private volatile String pendingSiteId;

	String getSiteId()
	{
		synchronized (siteId) {
			return siteId;
		}
	}

	private void setSiteId(String value)
	{
		synchronized (siteId)
		{
			siteId = value;
		}
	}

	String getPreviousSiteId()
	{
		synchronized (previousSiteId) {
			return previousSiteId;
		}
	}

	String getPendingSiteId()
	{
		synchronized (pendingSiteId)
		{
			return pendingSiteId;
		}
	}

	void setPendingSiteId(String value)
	{
		synchronized (pendingSiteId)
		{
			pendingSiteId = value;
		}
	}

	boolean isRanging()
	{
		synchronized (ranging)
		{
			return ranging;
		}
	}

	private void setRanging(boolean value)
	{
		synchronized (ranging)
		{
			ranging = value;
		}
	}

	private Runnable rangingTask = new Runnable()
	{
		public final void run()
		{
			while (isRanging() && !Thread.currentThread().isInterrupted()) {
				long tickStart = new Date().getTime();
				String sid = getSiteId();
				// With no current site and no pending one, the tick reports for the last exited
				// site and marks it pending, so this fallback runs once per exit until enterSite
				// clears it.
				if (BCAccountManagerUtils.isEmpty(sid))
					if (BCAccountManagerUtils.isEmpty(getPendingSiteId()))
						setPendingSiteId(sid = getPreviousSiteId());
				if (!BCAccountManagerUtils.isEmpty(sid))
				{
					List<BCBeacon> rangedBeacons = new ArrayList<BCBeacon>();
					SiteVisit siteVisit;
					synchronized (siteStates)
					{
						siteVisit = siteStates.get(sid);
						if (siteVisit != null)
						{
							Iterator<String> ite = siteVisit.beacons.keySet().iterator();
							while (ite.hasNext())
							{
								String beaconId = ite.next();
								RangedBeacon rangedBeacon = siteVisit.beacons.get(beaconId);
								// Ids the manager cannot find are skipped. For found ones, the
								// first and last ranged times are stamped on the manager's object
								// whether or not the beacon makes this tick's report, while the
								// reading goes on a copy.
								BCBeacon beacon = beaconManager.findBeacon(beaconId);
								if (beacon != null)
								{
									beacon.setLastRangedAt(new Date());
									if (beacon.getFirstRangedAt() == null)
										beacon.setFirstRangedAt(new Date());
									BCBeacon reportedBeacon = beacon.copy();
									// A negative RSSI counts as a live reading: the copy gets that
									// RSSI and an accuracy computed from the BC ad-data power, or
									// from the fallback getter's power when that is null.
									if (rangedBeacon.rssi < 0)
									{
										reportedBeacon.setRSSI(rangedBeacon.rssi);
										Integer power = beacon.getMeasuredPowerAt1MeterFromBCAdData();
										if (power == null)
											power = beacon.getMeasuredPowerAt1MeterFromAppleAdData();
										reportedBeacon.setAccuracy(
												BeaconRangingUtils.calculateAccuracy(reportedBeacon.getRSSI(), power));
										double accuracy = reportedBeacon.getAccuracy();
										// Bands: above 0 and below 0.5 is immediate, 0.5 up to
										// below 3.0 is near, and above 3.0 is far. Anything else,
										// such as -1.0, 0 or exactly 3.0, is unknown. E.g. an
										// accuracy of 1.2 gives near.
										reportedBeacon.setProximity(
											accuracy > 0.0D && accuracy < 0.5D ?
												BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE :
												accuracy >= 0.5D && accuracy < 3.0D ?
													BCBeacon.BCProximity.BC_PROXIMITY_NEAR :
													accuracy > 3.0D ?
														BCBeacon.BCProximity.BC_PROXIMITY_FAR :
														BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
										rangedBeacons.add(reportedBeacon);
									}
									else
									{
										// look back through up to 3 earlier visits
										if (!BCAccountManagerUtils.isEmpty(siteVisit.previousSiteId))
										{
											// Walks back through at most 3 linked earlier visits,
											// stopping before one whose own link is empty. The
											// first visit that lacks this beacon, or has a
											// negative lastRssi for it, makes the beacon reported
											// with RSSI 0, accuracy -1.0 and unknown proximity. If
											// no visit does, the beacon is left out of this tick.
											SiteVisit previousSiteVisit = siteStates.get(siteVisit.previousSiteId);
											int i = 0;
											while (
												previousSiteVisit != null &&
													!BCAccountManagerUtils.isEmpty(previousSiteVisit.previousSiteId) &&
													i < 3)
											{
												RangedBeacon rb = previousSiteVisit.beacons.get(beaconId);
												if (
													rb == null ||
														rb.lastRssi < 0)
												{
													reportedBeacon.setRSSI(0);
													reportedBeacon.setAccuracy(-1.0D);
													reportedBeacon.setProximity(
														BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
													rangedBeacons.add(reportedBeacon);
													break;
												}
												previousSiteVisit = siteStates.get(previousSiteVisit.previousSiteId);
												i++;
											}
										}
									}
								}
							}
						}
					}
					// Called on every tick that has a site id, even when the list is empty.
					listener.onBeaconsRanged(BeaconRangingUtils.sortBeacons(rangedBeacons, true));
				}
				try {
					// Keeps ticks 1000 ms apart: a tick that took 300 ms sleeps 700 ms, and one
					// that took over 1000 ms does not sleep.
					long remaining = 1000L - (new Date().getTime() - tickStart);
					if (remaining > 0L)
						Thread.sleep(remaining);
				}catch (InterruptedException e){
					// Restores the interrupt flag and ends the thread; this is how stopRanging
					// wakes it from the pacing sleep.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	};

	public BeaconRanger(BCBeaconManager manager, BeaconManagerListener listener)
	{
		super();
		this.listener = listener;
		// Every guarded field starts as an empty string or false rather than null, because the
		// accessors synchronize on these values and synchronizing on null throws.
		siteId = "";
		previousSiteId = "";
		pendingSiteId = "";
		ranging = false;
		beaconManager = manager;
		siteStates = new HashMap();
	}

	public final void startRanging()
	{
		// Ranging needs API 18 or later; on older systems this call does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;
		if (isRanging())
			return;
		setRanging(true);
		// A thread is built only when the static field is null; stopRanging nulls it, so a later
		// start creates a fresh one.
		if (rangerThread == null)
		{
			rangerThread = new Thread(rangingTask, "mBeaconRangerThread");
			rangerThread.setPriority(Thread.MIN_PRIORITY);
			rangerThread.start();
		}
	}

	public final void stopRanging()
	{
		if (isRanging()) {
			setRanging(false);
			if (rangerThread != null) {
				// The interrupt cuts short the pacing sleep, and the loop also checks the cleared
				// flag.
				rangerThread.interrupt();
				rangerThread = null;
			}
		}
	}

	public final void enterSite(String id, long time)
	{
		if (BCAccountManagerUtils.isEmpty(id))
			return;
		// Clearing pending re-arms the one-time fallback for the next exit. An id already in the
		// map keeps its visit, timestamp and links unchanged.
		setSiteId(id);
		setPendingSiteId("");
		synchronized (siteStates)
		{
			SiteVisit siteVisit = siteStates.get(id);
			// A new visit links to the last exited site. If that site was left more than 60000 ms
			// before this entry, all history is cleared; otherwise it is merged into the new visit.
			if (siteVisit == null)
			{
				String previousSiteId = getPreviousSiteId();
				siteVisit = new SiteVisit(id, previousSiteId, new Date(time));
				if (!BCAccountManagerUtils.isEmpty(previousSiteId))
				{
					SiteVisit previousVisit = siteStates.get(previousSiteId);
					if (previousVisit != null && previousVisit.timestamp != null)
					{
						// E.g. a previous exit at 100000 ms and an entry at 170000 ms differ by
						// 70000, which exceeds 60000, so the map is cleared; the new visit still
						// records that previous id.
						if (time - previousVisit.timestamp.getTime() > 60000L)
							siteStates.clear();
						else
							siteVisit.merge(previousVisit);
					}
				}
				siteStates.put(id, siteVisit);
			}
		}
	}

	public final void exitSite(String id, long time)
	{
		if (BCAccountManagerUtils.isEmpty(id))
			return;
		synchronized (siteStates)
		{
			SiteVisit siteVisit = siteStates.get(id);
			// The visit's timestamp becomes its exit time, which enterSite later compares against
			// the 60000 ms limit.
			if (siteVisit != null)
				siteVisit.timestamp = new Date(time);
			// Written directly under the lock on its current value, since there is no setter.
			synchronized (previousSiteId)
			{
				previousSiteId = id;
			}
			setSiteId("");
			SiteVisit tmp = siteVisit;
			// While more than 5 visits are stored, prunes at most one per exit. It follows links
			// back from the exited visit to the oldest reachable one, whose link is empty or
			// points to an absent site, and drops it. E.g. with 6 visits chained A to F, exiting F
			// removes A.
			while (tmp != null && siteStates.size() > 5)
			{
				if (BCAccountManagerUtils.isEmpty(tmp.previousSiteId))
				{
					siteStates.remove(tmp.siteId);
					break;
				}
				if (siteStates.get(tmp.previousSiteId) == null)
				{
					siteStates.remove(tmp.siteId);
					break;
				}
				tmp = siteStates.get(tmp.previousSiteId);
			}
		}
	}
}
