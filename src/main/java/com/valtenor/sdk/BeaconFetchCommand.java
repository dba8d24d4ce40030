/*
 * A command that, when preparing for connection, marks itself as preparing and asks its beacon for
 * its latest data.
 */
package com.valtenor.sdk;

final class BeaconFetchCommand extends BCBeaconCommand
{
	protected BeaconFetchCommand()
	{
		super(null, null);
	}

	@Override
	public final void prepareForConnection()
	{
		state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
		beacon.getLatestBeacon(null);
	}
}
