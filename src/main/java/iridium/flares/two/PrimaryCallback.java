/*
 * Callback that receives a whole Vector of Flare objects in one call.
 */
package iridium.flares.two;

import java.util.Vector;

public interface PrimaryCallback {
	public void processFlares(Vector<Flare> flares);
}
