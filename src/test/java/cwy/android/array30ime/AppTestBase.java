package cwy.android.array30ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a user would and drives its screens; shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final String DIR="/sdcard/array30/";

	@Before
	public void useSdcard()
	{
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
	}

	@After
	public void resetLimit()
	{
		Array30IME.mMaxCandidate=20;
	}

	/** Opens the launcher activity named by the manifest and waits for a first-run unpack. */
	static Array30Setting startApp()
	{
		Intent launch=RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cwy.android.array30ime");
		Array30Setting a=Robolectric.buildActivity(Array30Setting.class,launch).setup().get();
		waitFor(() -> a.mDialog==null || !a.mDialog.isShowing());
		return a;
	}

	/** Runs the main looper until cond holds and no Array30Thread is left running. */
	static void waitFor(BooleanSupplier cond)
	{
		for (int i=0;i<600;i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy=false;
			for (StackTraceElement[] st : Thread.getAllStackTraces().values())
				for (StackTraceElement e : st)
					busy|=e.getClassName().endsWith("Array30Thread");
			if (!busy && cond.getAsBoolean())
				return;
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		}
		throw new AssertionError("job did not finish");
	}

	/** Picks a menu entry by its title, as from the options menu. */
	static void menu(Array30Setting a, String title)
	{
		RoboMenu m=new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findMenuItem(title));
	}

	/** Writes text to the path the file dialog offers, presses OK, and waits for tv1 to show done. */
	static String runImport(Array30Setting a, String title, String text, String done) throws Exception
	{
		menu(a,title);
		Dialog d=ShadowDialog.getLatestDialog();
		String path=((EditText) d.findViewById(R.id.edit_id)).getText().toString();
		write(path,text);
		d.findViewById(R.id.ok).performClick();
		waitFor(() -> a.tv.getText().toString().contains(done));
		return path;
	}

	static void write(String path, String text) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		Files.write(Paths.get(path),text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(path)),StandardCharsets.UTF_8);
	}

	static FileDB openDbf(Array30Setting a, String name, int rec_size, int char_size, int root_map)
	{
		FileDB db=new FileDB(a,name,rec_size,char_size,root_map,0,true);
		db.Open("r");
		return db;
	}
}
