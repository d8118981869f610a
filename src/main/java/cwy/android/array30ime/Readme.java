/*
 * Shows the usage page that UnpackRawFile copied to external storage, with its images and styles.
 */
package cwy.android.array30ime;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;

public class Readme extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView wv=new WebView(this);
		setContentView(wv);
		wv.loadUrl("file://"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/array30/readme/readme.html");
	}
}
