/*
 * Tests for the settings activity, mostly started through startApp as a launcher would start it.
 * They check that its controls show stored preferences or defaults, and that a click saves every
 * control and sends a broadcast that a running Array30IME reloads its limit from. They also check
 * that a first run or an older stored version unpacks the raw resources, and that the readme and
 * file-picker flows reach their screens. Preferences are seeded and checked through prefs(), which
 * opens the same file the settings screen and LoadConfig use.
 */
package cwy.android.array30ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class Array30SettingTest extends AppTestBase
{
	/**
	 * Opens the preferences file by Array30Setting.PrefName, so tests can seed values before a
	 * start or check what a click saved.
	 */
	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences(Array30Setting.PrefName,Context.MODE_PRIVATE);
	}

	@Test
	public void opensWithDefaultsThenWithStoredValues()
	{
		Array30Setting a=startApp();
		// With an empty store, the 20-candidate and green-keyboard buttons are chosen, four boxes
		// start checked and six start unchecked.
		assertTrue(a.RbCand20.isChecked());
		assertTrue(a.RbKeyboardGreen.isChecked());
		assertTrue(a.CbShowRevRoot.isChecked() && a.CbShowAssoc.isChecked() && a.CbQwery.isChecked() && a.CbDefaultArray30LKb.isChecked());
		assertFalse(a.CbShowArray.isChecked() || a.CbShowPhonetic.isChecked() || a.CbSound.isChecked()
				|| a.CbVibrate.isChecked() || a.CbTcToSc.isChecked() || a.CbNoCoexistCandidate.isChecked());

		// commit writes synchronously, so the next startApp reads 300, purple, sound on and
		// reverse roots off.
		prefs().edit().putInt("MaxCandidate",300).putInt("KeyboardColor",Array30Setting.KEYBOARD_COLOR_PURPLE)
				.putBoolean("Sound",true).putBoolean("ShowRevRoot",false).commit();
		a=startApp();
		assertTrue(a.RbCand300.isChecked() && a.RbKeyboardPurple.isChecked() && a.CbSound.isChecked());
		assertFalse(a.CbShowRevRoot.isChecked());
		// an unknown count shows as 20
		prefs().edit().putInt("MaxCandidate",200).commit();
		// A new activity is started so the value is read again rather than kept from the earlier
		// instance.
		assertTrue(startApp().RbCand20.isChecked());
	}

	@Test
	public void toggleSavesEveryControlAndRunningImeReloadsMaxCandidate()
	{
		// Checks that the manifest declares Array30IME as the input-method service, then creates
		// it so its receiver is registered before any setting changes.
		List<ResolveInfo> ime=RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent("android.view.InputMethod"),0);
		assertEquals(Array30IME.class.getName(),ime.get(0).serviceInfo.name);
		ServiceController<Array30IME> service=Robolectric.buildService(Array30IME.class).create();
		Array30Setting a=startApp();

		a.RbCand100.performClick();
		// Idling the main looper delivers the change broadcast; the service's receiver calls
		// LoadConfig, so the static limit becomes 100.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100,Array30IME.mMaxCandidate);
		// One click stores every key, not only the one for the clicked control, and the colour
		// keeps its default green.
		for (String key : new String[] {"VersionCode","KeyboardColor","MaxCandidate","ShowRevRoot","ShowArrayRoot",
				"ShowPhoneticRoot","ShowAssoc","UseQwery","DefaultArray30LKb","Sound","Vibrate","TCTOSC","NoCoexistCandidate"})
			assertTrue(key,prefs().contains(key));
		assertEquals(Array30Setting.KEYBOARD_COLOR_GREEN,prefs().getInt("KeyboardColor",-1));

		a.CbVibrate.performClick();
		assertTrue(prefs().getBoolean("Vibrate",false));
		// Clicking an unrelated box rewrites MaxCandidate with the still-selected 100.
		assertEquals(100,prefs().getInt("MaxCandidate",0));

		// Destroying the service unregisters its receiver, so the saved 50 no longer reaches the
		// static field, which keeps 100.
		service.destroy();
		a.RbCand50.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50,prefs().getInt("MaxCandidate",0));
		assertEquals(100,Array30IME.mMaxCandidate);
	}

	@Test
	public void firstRunUnpacksEveryRawFileAndClosesTheDialog() throws Exception
	{
		// a copy that fails keeps the first-run flag, so the next start unpacks again
		deleteTree(new File(DIR));
		// The tree is wiped so no earlier files remain, then a directory is put at assoc.txt's
		// path so writing that file fails.
		new File(DIR+"assoc.txt").mkdirs();
		// Built with create() rather than startApp, so the unpack dialog can be watched while the
		// job runs.
		Array30Setting failed=Robolectric.buildActivity(Array30Setting.class).create().get();
		waitFor(() -> !failed.mDialog.isShowing());
		assertTrue(prefs().getBoolean("FirstRun",true));
		// Removing the blocking directory lets the second start copy every file.
		new File(DIR+"assoc.txt").delete();

		Array30Setting a=Robolectric.buildActivity(Array30Setting.class).create().get();
		assertTrue(a.mDialog.isShowing());
		waitFor(() -> !a.mDialog.isShowing());

		Resources res=a.getResources();
		// Each raw resource is read and its bytes summed; the copies in array30, array30/readme
		// and the app's files directory must match both the count of 52 and the total size, so
		// none is dropped or cut short.
		long rawBytes=0;
		Field[] raw=R.raw.class.getFields();
		for (Field f : raw)
			try (InputStream is=res.openRawResource(f.getInt(null))) { rawBytes+=is.readAllBytes().length; }
		long files=0, bytes=0;
		for (File dir : new File[] {new File(DIR), new File(DIR+"readme"), a.getFilesDir()})
			for (File f : dir.listFiles())
				if (f.isFile()) { files++; bytes+=f.length(); }
		assertEquals(52,raw.length);
		assertEquals(52,files);
		assertEquals(rawBytes,bytes);
		// After a successful unpack the first-run flag is cleared and version code 2 is stored.
		assertFalse(prefs().getBoolean("FirstRun",true));
		assertEquals(2,prefs().getInt("VersionCode",0));

		// same version: no unpack; an older stored version: unpack again
		assertNull(startApp().mDialog);
		prefs().edit().putInt("VersionCode",1).commit();
		// Unlike the null dialog seen at the same version, a stored 1 brings the dialog back and
		// unpacks again.
		Array30Setting upgraded=Robolectric.buildActivity(Array30Setting.class).create().get();
		assertTrue(upgraded.mDialog.isShowing());
		waitFor(() -> !upgraded.mDialog.isShowing());
	}

	@Test
	public void readmeMenuShowsTheUnpackedPage()
	{
		Array30Setting a=startApp();
		// The entry is found by its title; the started intent names Readme, which is then built
		// from it.
		menu(a,"使用方法");
		Intent next=shadowOf(a).getNextStartedActivity();
		assertEquals(Readme.class.getName(),next.getComponent().getClassName());
		Readme r=Robolectric.buildActivity(Readme.class,next).setup().get();
		WebView wv=(WebView) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
		String url=shadowOf(wv).getLastLoadedUrl();
		// The page path follows the /sdcard external storage set by the base class, and the file
		// exists because startApp's first run unpacked it.
		assertEquals("file:///sdcard/array30/readme/readme.html",url);
		assertTrue(new File("/sdcard/array30/readme/readme.html").isFile());
	}

	@Test
	public void pickFillsThePathBoxAndCancelCloses()
	{
		Array30Setting a=startApp();
		menu(a,"更新注音輸入法");
		Dialog d=ShadowDialog.getLatestDialog();
		EditText edit=(EditText) d.findViewById(R.id.edit_id);
		// The phonetic import dialog starts with phonetic.cin in the array30 folder.
		assertEquals("/sdcard/array30/phonetic.cin",edit.getText().toString());

		d.findViewById(R.id.pick).performClick();
		// Pick starts SelectFile for a result; the test hands its result code and intent back to
		// the settings activity with receiveResult, and that is what fills the open dialog's box.
		ShadowActivity.IntentForResult pick=shadowOf(a).getNextStartedActivityForResult();
		SelectFile sf=Robolectric.buildActivity(SelectFile.class,pick.intent).setup().get();
		ListView lv=(ListView) ((ViewGroup) sf.findViewById(android.R.id.content)).getChildAt(0);
		// assoc.txt is listed because the first-run unpack copied it into the array30 folder.
		shadowOf(lv).clickFirstItemContainingText("assoc.txt");
		assertTrue(sf.isFinishing());
		shadowOf(a).receiveResult(pick.intent,shadowOf(sf).getResultCode(),shadowOf(sf).getResultIntent());
		assertEquals(Activity.RESULT_OK,shadowOf(sf).getResultCode());
		assertEquals("/sdcard/array30/assoc.txt",edit.getText().toString());
		assertTrue(d.isShowing());

		// Cancel only closes the dialog, with no job started.
		d.findViewById(R.id.cancel).performClick();
		assertFalse(d.isShowing());
	}

	/**
	 * Deletes depth first, since File.delete removes a directory only when it is empty; listFiles
	 * returns null for a plain or missing file, which ends the recursion.
	 */
	static void deleteTree(File f)
	{
		File[] sub=f.listFiles();
		if (sub!=null)
			for (File s : sub)
				deleteTree(s);
		f.delete();
	}
}
