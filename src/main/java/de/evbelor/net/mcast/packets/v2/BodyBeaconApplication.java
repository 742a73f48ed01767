package de.evbelor.net.mcast.packets.v2;

/**
 * Beacon body of this program: no fields are filled, so the header is followed by zeros up to
 * 192 bytes, which parse back as a BodyBeaconEP.
 */
public class BodyBeaconApplication extends EpDatagramBody {

	public static BodyBeaconApplication getInstance() {
		return new BodyBeaconApplication();
	}

	@Override
	public String getDescription() {
		return "application";
	}

	@Override
	public byte[] getBytes() {
		return new byte[ 0 ];
	}

	@Override
	public int getLength() {
		return 192;
	}
}
