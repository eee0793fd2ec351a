package net.mivorio.dev710560.app826776;

/** Stand-in for the ad service's configuration: the placements the screens ask for. */
public final class AdConfig
{
	private AdConfig()
	{
	}

	public enum AdPlacement
	{
		CONTENT
	}
}
