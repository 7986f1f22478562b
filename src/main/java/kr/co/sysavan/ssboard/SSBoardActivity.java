/*
 * Shows the board screen: it parses the JSON text in the launching intent's "config" extra into an
 * SSBoardRequestConfig and passes it to the layout's SSBoardWebView. A listener handles commands
 * from the web view, and a close command ends this activity.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {
	SSBoardWebView boardWebView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ssboard_dlg);
		
		Intent intent = getIntent();
		SSBoardRequestConfig boardConfig = new SSBoardRequestConfig();
		
		try {
			// A failure here is only logged, so the web view below is still initialized with the
			// config as it stands.
			boardConfig.put(new JSONObject(intent.getStringExtra("config")));
		} catch (Exception e) {
			Log.e("ssboard", "", e);
		}
		
		boardWebView = findViewById(R.id.board_webview);
		boardWebView.initializeWebView(boardConfig, new SSBoardWebView.OnSystemCommandListener() {
			@Override
			public void onCommandEnableBackButton(boolean enableBackButton) {
				
			}
			
			@Override
			public void onCommandClose() {
				// Ending the activity is how the board screen is dismissed from inside the web
				// content.
				finish();
			}
		});
	}
	
	
}
