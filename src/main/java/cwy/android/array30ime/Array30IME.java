/*
 * The input-method service. It holds what FileDB reads while it looks words up: the candidate
 * limit, loaded from the settings screen's preferences and reloaded on each change broadcast, and
 * the maps that turn a root's keys into the labels shown on the keys.
 */
package cwy.android.array30ime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;

import java.util.HashMap;

public class Array30IME extends InputMethodService
{
	static int mMaxCandidate=20;
	static HashMap<String,String> mArrayRootMap=new HashMap<String,String>();
	static HashMap<String,String> mPhoneticRootMap=new HashMap<String,String>();

	static
	{
		// Array30 keys are named by column 1..0 and row: ^ top, - home, v bottom.
		String keys="qwertyuiopasdfghjkl;zxcvbnm,./";
		for (int i=0;i<keys.length();i++)
			mArrayRootMap.put(""+keys.charAt(i),((i+1)%10)+(i<10 ? "^" : (i<20 ? "-" : "v")));
		// Standard Zhuyin keys, each key followed by its symbol; tones last.
		String phonetic="1ㄅqㄆaㄇzㄈ2ㄉwㄊsㄋxㄌeㄍdㄎcㄏrㄐfㄑvㄒ5ㄓtㄔgㄕbㄖyㄗhㄘnㄙ"
				+"uㄧjㄨmㄩ8ㄚiㄛkㄜ,ㄝ9ㄞoㄟlㄠ.ㄡ0ㄢpㄣ;ㄤ/ㄥ-ㄦ6ˊ3ˇ4ˋ7˙";
		for (int i=0;i<phonetic.length();i+=2)
			mPhoneticRootMap.put(""+phonetic.charAt(i),""+phonetic.charAt(i+1));
	}

	private BroadcastReceiver mConfigReceiver=new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			LoadConfig();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		LoadConfig();
		registerReceiver(mConfigReceiver,new IntentFilter(Array30Setting.ConfigChange));
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(mConfigReceiver);
		super.onDestroy();
	}

	void LoadConfig()
	{
		mMaxCandidate=getSharedPreferences(Array30Setting.PrefName,MODE_PRIVATE).getInt("MaxCandidate",20);
	}
}
