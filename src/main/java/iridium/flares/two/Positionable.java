/*
 * Lets callers get a Position from any object; Position returns itself.
 */
package iridium.flares.two;

public interface Positionable {
	public Position getPosition();
}
