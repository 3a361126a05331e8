/*
 * Callback that receives one Flare object per call.
 */
package iridium.flares.two;

public interface SecondaryCallback {
	public void processFlare(Flare flare);
}
