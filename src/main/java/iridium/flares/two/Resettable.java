/*
 * Declares two argument-free hooks: reInitialize and cleanUp, with no shown behavior.
 */
package iridium.flares.two;

public interface Resettable {
	public void reInitialize();
	public void cleanUp();
}
