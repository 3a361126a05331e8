package iridium.flares.two;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

class ErrorHandler implements Runnable {
	
	private Activity activity;
	private Handler handler;
	private Throwable e;
	
	public ErrorHandler(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	public void processError(Throwable e) {
		setError(e);
		run();
	}
	
	public void setError(Throwable e) {
		this.e = e;
	}
	
	@Override
	public void run() {
		// The work is posted to the handler, so the Toast and the progress indicator are touched
		// on the handler's thread, not the caller's. Each runnable keeps the error set before it
		// was posted.
		final Throwable error = e;
		handler.post(new Runnable() {
			public void run() {
				Throwable e = error;
				e.printStackTrace(System.err);
				// A silent IridiumException is only printed. The progress indicator is cleared in
				// every case.
				if (!(e instanceof IridiumException) || !((IridiumException)e).isSilent()) {
					StringBuilder builder = new StringBuilder();
					// Joins the message of every throwable in the cause chain, each followed by a
					// space.
					do {
						builder.append(e.getMessage() + " ");
						e = e.getCause();
					} while (e != null);
					String s = builder.toString();
					Global.log("ERROR: " + s);
					Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_LONG).show();
				}
				
				activity.setProgressBarIndeterminateVisibility(false);
			}
		});
	}

}
