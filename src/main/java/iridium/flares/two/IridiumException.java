/*
 * A checked exception carrying a message and an optional cause, plus a silent flag. The flag
 * starts false and can only be changed after construction through setSilent.
 */
package iridium.flares.two;

public class IridiumException extends Exception {
		    /**
	 * Auto-generated serial version.
	 */
	private static final long serialVersionUID = -6261133855587580168L;
	private boolean silent = false;
		    
	public IridiumException(String message) {
		super(message);
		}
	
	public IridiumException(String message, Throwable cause) {
	    super(message, cause);
	    }
	
	public boolean isSilent() {
		return silent;
		}
	public void setSilent(boolean silent) {
		this.silent = silent;
		}
	}
