/*
 * Shows a static about page in a WebView, and its options menu closes the activity. Links tapped
 * in the page go through a custom WebViewClient. The main-site link is rewritten to carry the
 * stored user position and the device time zone. Two links defined in resources are handed to
 * whatever app handles ACTION_VIEW, and any other link stays in the WebView. onCreate hands all
 * setup to init, which must run after super.onCreate because it sets the content view.
 */
package iridium.flares.two;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.TimeZone;

public class AboutActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Global.log( " -> " + Global.getCurrentMethod());
        super.onCreate(savedInstanceState);

        // Initialize data
        init();
        Global.log( "<-  " + Global.getCurrentMethod());
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Global.log( " -> " + Global.getCurrentMethod());
		
		menu.add(0, Global.MENU_BACK, 0, R.string.menu_back);
		
		Global.log( "<-  " + Global.getCurrentMethod());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Global.log( " -> " + Global.getCurrentMethod());
		
		boolean result;
		
	    switch (item.getItemId()) {
	    // Back closes this activity and returns to whatever started it; unknown items fall through
	    // to the framework default handling.
	    case Global.MENU_BACK:
	    	finish();
	    	result = true;
	    	break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    	break;
	    }
	    
	    Global.log( "<-  " + Global.getCurrentMethod());
	    return result;
	}
	
    public void init() {
    	Global.log( " -> " + Global.getCurrentMethod());
    	
    	setContentView(R.layout.about);
    	
    	WebView htmlView = (WebView)findViewById(R.id.aboutHtml);
    	htmlView.loadUrl(Global.ABOUT_TEXT);
    	htmlView.requestFocus();

    	// The client is attached after loadUrl, so it governs navigation from links the user taps
    	// in the loaded page.
    	htmlView.setWebViewClient(new WebViewClient() {
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			boolean result;
    			
    			// Only an exact string match is rewritten, so a main-site link with any extra path
    			// or query falls to the last branch and loads inside the WebView.
    			if (Global.MAIN_URL.equals(url)) {
    				IridiumFlaresApp app = (IridiumFlaresApp)getApplication();
    				Position location = app.getMyPosition();
    				if (location != null) {
    					double latitude = location.getLatitude();
    					double longitude = location.getLongitude();
    					double altitude = location.getAltitude();
    					// This is the short, non-daylight display name of the device zone. It is
    					// percent-encoded below because a name such as GMT+01:00 contains + and :,
    					// which would otherwise be misread in a query string.
    					String timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    					
    					url = "http://www.heavens-above.com/?lat=" + latitude + "&lng=" + longitude + "&loc=Unnamed+Location&alt=" + altitude + "&tz=" + Uri.encode(timeZone);
    					
    					Intent intent = new Intent();
    					intent.setAction(Intent.ACTION_VIEW);
    					intent.setData(Uri.parse(url));
    					startActivity(intent);
    					result = true;
    				} else {
    					// With no stored position the link is not rewritten and loads inside the
    					// WebView, because the default client does not override it.
    					result = super.shouldOverrideUrlLoading(view, url);
    				}
    			} else if (getResources().getString(R.string.uri_other_apps).equals(url)) {
    				Intent intent = new Intent();
    				intent.setAction(Intent.ACTION_VIEW);
    				intent.setData(Uri.parse(getResources().getString(R.string.uri_other_apps)));
    				startActivity(intent);
    				result = true;
    			} else if (getResources().getString(R.string.uri_pro).equals(url)) {
    				Intent intent = new Intent();
    				intent.setAction(Intent.ACTION_VIEW);
    				intent.setData(Uri.parse(getResources().getString(R.string.uri_pro)));
    				startActivity(intent);
    				result = true;
    			} else {
    				result = super.shouldOverrideUrlLoading(view, url);
    			}
    			
    			return result;
    		}
    	});
    	
    	Global.log( "<-  " + Global.getCurrentMethod());
    }

}
