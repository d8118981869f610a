/*
 * Provides the settings screen for the input method and the tools that rebuild its dictionaries.
 * RestoreConfig loads stored preferences into the check boxes and radio groups. Any later toggle
 * makes HandleConfigChange save every control and broadcast a change intent. On first run or after
 * an upgrade, a worker thread copies the bundled raw resources to external storage and the private
 * files directory. Each menu import asks for a path through GetFileName; the OK button then starts
 * an Array30Thread. That thread reloads a table through Array30Db and may then regenerate a .dbf
 * file. Workers report progress only through UpdateProgressHandler, using the shared fields
 * mTvText and mFileName.
 */
package cwy.android.array30ime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is also the listener for both radio groups, so a change in either group goes
 * through the same save-and-broadcast path as the check boxes.
 */
public class Array30Setting extends Activity implements RadioGroup.OnCheckedChangeListener
{
	//--------------------------------------------------------------------------------------
	//   Array 30 preference keys
	//--------------------------------------------------------------------------------------
	static final String PrefName = "Array30Prefs";
	/**
	 * SendConfigChange uses this as the action of the intent it broadcasts after every save.
	 */
	static final String ConfigChange = "Array30 Config Change";
	/**
	 * These values are stored under the "KeyboardColor" preference. RestoreConfig checks exactly
	 * one matching radio button, so any other stored number leaves all four unchecked.
	 */
	public static final int KEYBOARD_COLOR_BLACK=0;
    public static final int KEYBOARD_COLOR_GREEN=1;    
    public static final int KEYBOARD_COLOR_BLUE=2;    
    public static final int KEYBOARD_COLOR_PURPLE=3;
    /**
     * The 7-byte boundary that UpdateAssocDbf pads each assoc.dbf row to.
     */
    static final int assoc_rec_size=7;
    //--------------------------------------------------------------------------------------
    //    Debug parameters
    //--------------------------------------------------------------------------------------
    final boolean DEBUG=false;    
    /**
     * These are the message codes UpdateProgressHandler switches on. They only need to differ from
     * each other.
     */
    final int SHOW_TV=7788;
	final int ENABLE_DOWN=5566;
    final int SHOW_PROGRESS=123;
    final int HIDE_PROGRESS=456;
       
    //--------------------------------------------------------------------------------------
    //    Global variables
    //-------------------------------------------------------------------------------------- 
    String Tag="array30 setting";
	/**
	 * The database name given to the Array30Db opened in onCreate.
	 */
	String mWordsDBF="array30.db";
	TextView tv;
    int mVersionCode;
    /**
     * Worker threads write the status text here and then send SHOW_TV. The handler reads the field
     * when the message is processed, so it must be set before the message is sent.
     */
    String mTvText="";
    /**
     * Set by GetFileName to the job number of the chosen menu entry. mOkListener reads it to
     * choose which Array30Thread job to start.
     */
    int mThreadId;
    /**
     * Holds the trimmed path from the file dialog, captured when OK is pressed. Every Update*DB
     * import opens this file.
     */
    String mFileName;
    int HiRange=0;
    int map_count=0;
    int mSearchStart=-1;
    int mSearchEnd=-1;
    HashMap<String,WordIndex> mWordMap=new HashMap<String,WordIndex>();
    
    //--------------------------------------------------------------------------------------
    //    UI controls
    //-------------------------------------------------------------------------------------- 
    CheckBox CbShowRevRoot,CbShowArray,CbShowPhonetic,CbShowAssoc,CbQwery,CbDefaultArray30LKb,CbTcToSc,CbNoCoexistCandidate;
    CheckBox CbSound, CbVibrate;
    CheckBox ChkArrayIme, ChkAssocIme, ChkPhoneticIme;
    RadioGroup mRgCandidate, mRgKeyboardColor;
    RadioButton RbCand20, RbCand50, RbCand100, RbCand300;
    RadioButton RbKeyboardBlack, RbKeyboardGreen, RbKeyboardBlue, RbKeyboardPurple;
    Button  mBtnDownLoad;

    ProgressDialog mDialog;
    /**
     * Set by CopyRawFile when a copy fails, so job 4 knows whether the unpack is complete.
     */
    boolean mCopyFailed;
	/**
	 * A reader field shared by the import methods; each import replaces it with its own source
	 * file.
	 */
	BufferedReader file;
	Dialog mDialogGetFile;
	EditText mEditFileName;
	Cursor mC;
	/**
	 * mWordsDb is the one database helper used by all import, export and dump jobs. Each job opens
	 * it and closes it again.
	 */
	Array30Db mWordsDb,mWordsDbInMemory;

	/**
	 * One listener serves all ten check boxes. Toggling any one of them re-saves every setting,
	 * not only the box that changed.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChanged=new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			HandleConfigChange();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView. The title-bar
		// spinner toggled by SHOW_PROGRESS and HIDE_PROGRESS depends on this call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.setting);
		tv=(TextView) findViewById(R.id.tv1);
		mRgCandidate=(RadioGroup) findViewById(R.id.rg_candidate);
		mRgKeyboardColor=(RadioGroup) findViewById(R.id.rg_keyboard_color);
		CbShowRevRoot=(CheckBox) findViewById(R.id.cb_show_rev_root);
		CbShowArray=(CheckBox) findViewById(R.id.cb_show_array_root);
		CbShowPhonetic=(CheckBox) findViewById(R.id.cb_show_phonetic_root);	
		CbShowAssoc=(CheckBox) findViewById(R.id.cb_show_assoc);
		CbQwery=(CheckBox) findViewById(R.id.cb_qwery);	
		CbDefaultArray30LKb=(CheckBox) findViewById(R.id.cb_default_array30_l);
		CbSound=(CheckBox) findViewById(R.id.cb_sound);
		CbVibrate=(CheckBox) findViewById(R.id.cb_vibrate);
		CbTcToSc=(CheckBox) findViewById(R.id.cb_tctosc);
		CbNoCoexistCandidate=(CheckBox) findViewById(R.id.cb_no_coexist_candidate);
		RbCand20=(RadioButton) findViewById(R.id.max_cand_20);
		RbCand50=(RadioButton) findViewById(R.id.max_cand_50);
		RbCand100=(RadioButton) findViewById(R.id.max_cand_100);
		RbCand300=(RadioButton) findViewById(R.id.max_cand_300);
		RbKeyboardBlack=(RadioButton) findViewById(R.id.keyboard_color_black);
		RbKeyboardGreen=(RadioButton) findViewById(R.id.keyboard_color_green);
		RbKeyboardBlue=(RadioButton) findViewById(R.id.keyboard_color_blue);
		RbKeyboardPurple=(RadioButton) findViewById(R.id.keyboard_color_purple);
		mWordsDb=new Array30Db(this,mWordsDBF);
		// Listeners are attached only after the saved state is restored. Otherwise each setChecked
		// call below would fire HandleConfigChange and rewrite and broadcast the preferences while
		// they are still being loaded.
		RestoreConfig();
		
		CbShowRevRoot.setOnCheckedChangeListener(mOnCheckedChanged);
		CbShowArray.setOnCheckedChangeListener(mOnCheckedChanged);
		CbShowPhonetic.setOnCheckedChangeListener(mOnCheckedChanged);
		CbShowAssoc.setOnCheckedChangeListener(mOnCheckedChanged);
		CbQwery.setOnCheckedChangeListener(mOnCheckedChanged);
		CbDefaultArray30LKb.setOnCheckedChangeListener(mOnCheckedChanged);
		CbSound.setOnCheckedChangeListener(mOnCheckedChanged);
		CbVibrate.setOnCheckedChangeListener(mOnCheckedChanged);
		CbTcToSc.setOnCheckedChangeListener(mOnCheckedChanged);
		CbNoCoexistCandidate.setOnCheckedChangeListener(mOnCheckedChanged);
		mRgCandidate.setOnCheckedChangeListener(this);
		mRgKeyboardColor.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		HandleConfigChange();		
	}
	
	/**
	 * Copies stored preferences into the controls, using the defaults given in each get call when
	 * a key is missing. It then decides whether the bundled files must be unpacked again.
	 */
	public void RestoreConfig()
	{
		SharedPreferences prefs=getSharedPreferences(PrefName,MODE_PRIVATE);
		// Stored version defaults to 1. It is compared below with the installed package's
		// versionCode.
		mVersionCode=prefs.getInt("VersionCode",1);
		// ---- candidate option group ----
		int mMaxCandidate=prefs.getInt("MaxCandidate",20);
		// Any stored value other than 100, 300 or 50 falls through to the 20-candidate button. For
		// example, a stored 200 shows as 20, and the next save writes 20.
		if (mMaxCandidate==100)
			RbCand100.setChecked(true);
		else if (mMaxCandidate==300)
			RbCand300.setChecked(true);
		else if (mMaxCandidate==50)
		    RbCand50.setChecked(true);
		else 
		    RbCand20.setChecked(true);
		// ---- keyboard color option group ----
		int mKeyboardColor=prefs.getInt("KeyboardColor",KEYBOARD_COLOR_GREEN);
		if (mKeyboardColor==KEYBOARD_COLOR_BLACK)
			RbKeyboardBlack.setChecked(true);
		if (mKeyboardColor==KEYBOARD_COLOR_GREEN)
			RbKeyboardGreen.setChecked(true);
		if (mKeyboardColor==KEYBOARD_COLOR_BLUE)
			RbKeyboardBlue.setChecked(true);
		if (mKeyboardColor==KEYBOARD_COLOR_PURPLE)
			RbKeyboardPurple.setChecked(true);
		// ---- check box ----
    	CbShowRevRoot.setChecked(prefs.getBoolean("ShowRevRoot", true));
    	CbShowArray.setChecked(prefs.getBoolean("ShowArrayRoot", false));
    	CbShowPhonetic.setChecked(prefs.getBoolean("ShowPhoneticRoot", false));
    	CbShowAssoc.setChecked(prefs.getBoolean("ShowAssoc", true));
    	CbQwery.setChecked(prefs.getBoolean("UseQwery", true));
    	CbDefaultArray30LKb.setChecked(prefs.getBoolean("DefaultArray30LKb", true));
    	CbSound.setChecked(prefs.getBoolean("Sound", false));
    	CbVibrate.setChecked(prefs.getBoolean("Vibrate", false));
    	CbTcToSc.setChecked(prefs.getBoolean("TCTOSC", false)); 
    	CbNoCoexistCandidate.setChecked(prefs.getBoolean("NoCoexistCandidate", false));
    	// --- version updating ----
    	boolean mFirstRun;     	
		// If the package lookup throws, NewVersionCode stays 1, so only the FirstRun flag can
		// trigger unpacking.
		int NewVersionCode=1;
        try 
		{
        	PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            NewVersionCode = pinfo.versionCode;
		} 
		catch (Exception e) { }
		mFirstRun=prefs.getBoolean("FirstRun", true);
		// For example, stored VersionCode 3 with installed versionCode 4 unpacks again. Equal
		// codes with FirstRun false skip it.
		if (mFirstRun || NewVersionCode>mVersionCode)
		{
			// showDialog(1) makes the progress dialog through onCreateDialog. Job 4 dismisses it
			// with ENABLE_DOWN once every resource has been copied, and commits both flags.
			showDialog(1);
		    mVersionCode=NewVersionCode;
		    JobQueue.execute(new Array30Thread(4));
		}
	}
    
	/**
	 * Writes the state of every control in one editor and commits it before broadcasting, so the
	 * intent is sent only after the new values are stored.
	 */
	public void HandleConfigChange() 
	{
		SharedPreferences my_prefs=getSharedPreferences(PrefName,MODE_PRIVATE);
		SharedPreferences.Editor editor = my_prefs.edit();
		// VersionCode is written again with each save so the upgrade check keeps its value.
		editor.putInt("VersionCode",mVersionCode);
		// If no color button is checked, which can happen after RestoreConfig meets an unknown
		// value, no KeyboardColor is written and the stored value is kept.
		if (RbKeyboardBlack.isChecked())
			editor.putInt("KeyboardColor",KEYBOARD_COLOR_BLACK);
		else if (RbKeyboardGreen.isChecked())
			editor.putInt("KeyboardColor",KEYBOARD_COLOR_GREEN);
		else if (RbKeyboardBlue.isChecked())
			editor.putInt("KeyboardColor",KEYBOARD_COLOR_BLUE);
		else if (RbKeyboardPurple.isChecked())
			editor.putInt("KeyboardColor",KEYBOARD_COLOR_PURPLE);
		
		// Unlike the color group, this chain always writes a value: 20 is the fallback when none
		// of the 100, 300 or 50 buttons is checked.
		if (RbCand100.isChecked())
			editor.putInt("MaxCandidate",100);
		else if (RbCand300.isChecked())
			editor.putInt("MaxCandidate",300);
		else if (RbCand50.isChecked())
			editor.putInt("MaxCandidate",50);
		else
			editor.putInt("MaxCandidate",20);
		
		// Each check box maps to one boolean key, under the same key names RestoreConfig reads.
		if (CbShowRevRoot.isChecked())
			editor.putBoolean("ShowRevRoot", true);
		else
			editor.putBoolean("ShowRevRoot", false);
		if (CbShowArray.isChecked())
			editor.putBoolean("ShowArrayRoot", true);
		else
			editor.putBoolean("ShowArrayRoot", false);
		if (CbShowPhonetic.isChecked())
			editor.putBoolean("ShowPhoneticRoot", true);
		else
			editor.putBoolean("ShowPhoneticRoot", false);
		if (CbShowAssoc.isChecked())
			editor.putBoolean("ShowAssoc", true);
		else
			editor.putBoolean("ShowAssoc", false);
		if (CbQwery.isChecked())
			editor.putBoolean("UseQwery", true);
		else
			editor.putBoolean("UseQwery", false); 
		if (CbDefaultArray30LKb.isChecked())
			editor.putBoolean("DefaultArray30LKb", true);
		else
			editor.putBoolean("DefaultArray30LKb", false);
		if (CbSound.isChecked())
			editor.putBoolean("Sound", true);
		else
			editor.putBoolean("Sound", false); 
		if (CbVibrate.isChecked())
			editor.putBoolean("Vibrate", true);
		else
			editor.putBoolean("Vibrate", false);
		if (CbTcToSc.isChecked())
			editor.putBoolean("TCTOSC", true);
		else
			editor.putBoolean("TCTOSC", false); 	
		if (CbNoCoexistCandidate.isChecked())
			editor.putBoolean("NoCoexistCandidate", true);
		else
			editor.putBoolean("NoCoexistCandidate", false); 	
			
		editor.commit();
		SendConfigChange();
	}

	public void SendConfigChange()
	{
    	// The intent carries only the action and no extras.
    	Intent configChange=new Intent(ConfigChange);
    	sendBroadcast(configChange);	
	}
	
	
	/**
	 * Worker threads cannot touch views, so they post HIDE_PROGRESS and SHOW_PROGRESS to the
	 * handler instead of changing the spinner directly.
	 */
	public void HideProgress() 
	{
		Message m=new Message();
		m.what=HIDE_PROGRESS;
        UpdateProgressHandler.sendMessage(m);
	}	
	
	public void ShowProgress()
	{
		Message m=new Message();
		m.what=SHOW_PROGRESS;
        UpdateProgressHandler.sendMessage(m);
	}
	
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity, the main thread. All its cases therefore run on the UI thread.
	 */
	Handler UpdateProgressHandler=new Handler()
	{
		public void handleMessage(Message m)
		{
			switch(m.what)
			{		
				case SHOW_PROGRESS:
					setProgressBarIndeterminateVisibility(true);
					break;
				case HIDE_PROGRESS:			
					setProgressBarIndeterminateVisibility(false);
					break;
				case SHOW_TV:
					tv.setText(mTvText);
					tv.invalidate();
					break;
				// mDialog exists only after showDialog has run. Only job 4 sends this message,
				// right after showDialog(1) started it.
				case ENABLE_DOWN:
				    mDialog.dismiss();
				    break;
				default:
					break;
			}
		    super.handleMessage(m);
		}
	};
	
	/**
	 * Jobs share the reader field, mFileName and mWordsDb, so they run one at a time on this
	 * thread, in the order they were started.
	 */
	static final ExecutorService JobQueue=Executors.newSingleThreadExecutor();

	/**
	 * Runs one numbered job on JobQueue. Imports run the table rebuild first and the .dbf export
	 * second, because each export reads the table that was just rebuilt; a failed rebuild skips
	 * the export.
	 */
	class Array30Thread implements Runnable
	{
		int mFuncId;
		/**
		 * Taken when the job is queued, since a later OK changes mFileName while this job may
		 * still wait for the one before it.
		 */
		String mJobFileName=mFileName;
	
		public Array30Thread(int id)
		{
			mFuncId=id;
		}
		public void run()
		{
			Message m;
			mFileName=mJobFileName;
			// The spinner is shown before and hidden after every job, including ids with no
			// matching case, which do nothing else.
			ShowProgress();
			switch(mFuncId)
			{
				case 0:
					UpdateWordRateDB();
					break;
				case 1:
					if (UpdateArrayDB())
						UpdateArray30Dbf();
					break;
				case 2:
					if (UpdatePhoneticDB())
						UpdatePhoneticDbf();
					break;
				case 3:
					if (UpdateAssocDB())
						UpdateAssocDbf();
					break;
				// Job 4 also sends ENABLE_DOWN after copying, to dismiss the progress dialog
				// started in RestoreConfig. The flags are committed only when every file was
				// copied, so a failed or broken-off unpack runs again at the next start.
				case 4:
					mCopyFailed=false;
					UnpackRawFile();
					if (mCopyFailed==false)
					{
						SharedPreferences prefs=getSharedPreferences(PrefName,MODE_PRIVATE);
						prefs.edit().putBoolean("FirstRun", false).commit();
						prefs.edit().putInt("VersionCode",mVersionCode).commit();
					}
					m=new Message();
					m.what=ENABLE_DOWN;
			        UpdateProgressHandler.sendMessage(m);							
					break;
				case 5:
					if (UpdateTcToScDB())
						UpdateTcToScDbf();
					break;
				case 7:
					SelectTcToSc();
					break;
				case 8:
					SelectArray30Word();
					break;
				case 9:
					CreateArray30Cin();
					break;
			}
			HideProgress();		
		}
	}
	
	/**
	 * Adds six items, all in group Menu.FIRST, with ids from Menu.FIRST to Menu.FIRST+5. The same
	 * numbers are used as their order.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(Menu.FIRST, Menu.FIRST,
				 Menu.FIRST, "更新字詞排列順序");
		menu.add(Menu.FIRST, Menu.FIRST+1,
				 Menu.FIRST+1, "更新行列輸入法");
		menu.add(Menu.FIRST, Menu.FIRST+2,
				 Menu.FIRST+2, "更新注音輸入法");
		menu.add(Menu.FIRST, Menu.FIRST+3,
				 Menu.FIRST+3, "更新關連詞");
		menu.add(Menu.FIRST, Menu.FIRST+4,
				 Menu.FIRST+4, "更新繁轉簡");
		menu.add(Menu.FIRST, Menu.FIRST+5,
				 Menu.FIRST+5, "使用方法");
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent new_intent;
		// Item ids map to job numbers: the word-order import is 0, the array table is 1, phonetic
		// is 2, the association list is 3 and the conversion table is 5. Each one first shows the
		// file dialog with a default path.
		if (item.getGroupId()==Menu.FIRST)
		{
			switch (item.getItemId())
			{
				case Menu.FIRST:
					GetFileName("字詞排列順序檔名:","/sdcard/array30/word_order.txt",0);
					break;
				case Menu.FIRST+1:
					GetFileName("行列輸入法檔名:","/sdcard/array30/array30.cin",1);
					break;
				case Menu.FIRST+2:
					GetFileName("注音輸入法檔名:","/sdcard/array30/phonetic.cin",2);
					break;
				case Menu.FIRST+3:
					GetFileName("關連詞檔名:","/sdcard/array30/assoc.txt",3);
					break;
				case Menu.FIRST+4:
					GetFileName("繁轉簡檔名:","/sdcard/array30/tctosc.txt",5);
					break;
				case Menu.FIRST+5:
					new_intent = new Intent();
					new_intent.setClass(this, Readme.class);
					startActivity(new_intent);
					break;
				case Menu.FIRST+6:
					JobQueue.execute(new Array30Thread(7));
					break;
				case Menu.FIRST+7:
					JobQueue.execute(new Array30Thread(8));
					break;
				case Menu.FIRST+8:
					JobQueue.execute(new Array30Thread(9));
					break;
				case Menu.FIRST+9:
				    TestTcToSc();
				    break;	
				case Menu.FIRST+10:
				    WildcardTest();
				    break;	
			}
		}
		return super.onOptionsItemSelected(item);		
	}

	/**
	 * Request code used by mPickListener when it starts SelectFile; onActivityResult checks for
	 * it.
	 */
	private static final int PICK_REQUEST_CODE = 1;   

    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
  		// Only a non-blank "SelectFile" extra replaces the text in the file-name box. The dialog
  		// stays open, so the user still confirms with OK.
  		if (resultCode == Activity.RESULT_OK && requestCode == PICK_REQUEST_CODE)
  		{
  			String file = data.getStringExtra("SelectFile");
  			if(file != null && file.trim().length()>0)
  				mEditFileName.setText(file);  			
  		}
  		super.onActivityResult(requestCode, resultCode, data);
    }

    View.OnClickListener mOkListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The path is read when OK is pressed, not when the dialog opens, so edits and picker
			// results are included.
			mFileName=mEditFileName.getText().toString().trim();
			mDialogGetFile.dismiss();
			JobQueue.execute(new Array30Thread(mThreadId));
		}
	};
	
	View.OnClickListener mCancelListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mDialogGetFile.dismiss();
		}
	};
	
	View.OnClickListener mPickListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent new_intent = new Intent();
			new_intent.setClass(Array30Setting.this, SelectFile.class);
			startActivityForResult(new_intent, PICK_REQUEST_CODE);

		}
	};
		
	/**
	 * Builds a fresh dialog on each call and records the job id for mOkListener. mEditFileName is
	 * replaced each time, so onActivityResult always fills the most recent dialog.
	 */
	public void GetFileName(String label, String file, int id)
	{
	    mThreadId=id;	
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.input_text, null);
        TextView tvLabel = (TextView) textEntryView.findViewById(R.id.text_id);
        Button btnPick = (Button) textEntryView.findViewById(R.id.pick);
        btnPick.setOnClickListener(mPickListener);
        Button btnOk = (Button) textEntryView.findViewById(R.id.ok);
        btnOk.setOnClickListener(mOkListener);
        Button btnCancel = (Button) textEntryView.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(mCancelListener);
        mEditFileName=(EditText) textEntryView.findViewById(R.id.edit_id);
        tvLabel.setText(label);
        mEditFileName.setText(file);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		mDialogGetFile=builder.create();
		mDialogGetFile.show();
	}
	
	/**
	 * Parses one wildcard pattern, matches four sample strings against it, and logs only the time
	 * taken.
	 */
	public void WildcardTest()
	{
		Wildcard wc=new Wildcard();
		long t1=System.currentTimeMillis();
		wc.Parse("v**a");
		wc.Match("vab");
		wc.Match("vaaa");
		wc.Match("vaa");
		wc.Match("va");
		long t2=System.currentTimeMillis();
		Log.v(Tag,"check match spent "+(t2-t1)+" ms");
	    	
	}
	
	/**
	 * Turns a wildcard query into a run pattern: one "0" for each run of literal or '?'
	 * characters, and one "1" for each run of '*'. Each literal run goes into the next Root slot.
	 * For example, "a*b" gives pattern "010", with Root[0]="a" and Root[1]="b". Known patterns are
	 * expanded into ';'-separated forms that replace each '*' with zero to three '?'. The results
	 * are only logged.
	 */
	public void HandleWildCard(String data)
	{
		boolean hasRoot=false;
		int LastType=0;		
		String Pattern="";
		String Root[]=new String[2];
		String WildPattern[]=new String[4];
		String Result,tmp;		
		int RootIndex=0;
		Root[0]="";
		Root[1]="";
		WildPattern[0]="";
		// WildPattern[i] holds exactly i question marks, so each '*' can stand for zero to three
		// positions.
		WildPattern[1]="?";
		WildPattern[2]="??";
		WildPattern[3]="???";
		for (int i=0;i<data.length();i++)
		{
			char c=data.charAt(i);
			switch (c)
			{
				// Consecutive stars collapse into one "1". The root index moves on only when a
				// star follows a literal run, so a leading '*' keeps Root[0] for the first
				// literal.
				case '*':
					if (LastType!=2)
					{
						Pattern=Pattern+"1";
						if (LastType==1)
							RootIndex++;
						LastType=2;
					}
					break;
				// A '?' is part of a literal run and is copied into the root, so "a?*" has the
				// pattern "01" and the root "a?".
				case '?':
					if (LastType!=1)
						Pattern=Pattern+"0";
					LastType=1;
					Root[RootIndex]=Root[RootIndex]+c;
					break;
				default:
					hasRoot=true;
					if (LastType!=1)
						Pattern=Pattern+"0";
					LastType=1;
					Root[RootIndex]=Root[RootIndex]+c;
					break;
			}		
		}
		// A query made only of '*' sets hasRoot to false and nothing is logged.
		if (hasRoot)
		{
			if (Pattern.compareTo("0")==0)
				Log.v(Tag,"final pattern="+Pattern);
			else if (Pattern.compareTo("10")==0)
			{
				Result="";
				for(int i=0;i<4;i++)
				{
					tmp=WildPattern[i]+Root[0];
					// Only expansions shorter than 5 characters are kept. The ';' check skips
					// forms already in Result. For example, "*ab" gives "ab;?ab;??ab;", and
					// "???ab" is dropped because it has length 5.
					if (tmp.length()<5)
						if (!Result.contains(tmp+";"))
							Result=Result+tmp+";";
				}
				Log.v(Tag,"final pattern="+Result);				
			}
			else if (Pattern.compareTo("01")==0)
			{
				Result="";
				for(int i=0;i<4;i++)
				{
					tmp=Root[0]+WildPattern[i];
					if (tmp.length()<5)
						if (!Result.contains(tmp+";"))
							Result=Result+tmp+";";
				}
				Log.v(Tag,"final pattern="+Result);				
			}
			else if (Pattern.compareTo("010")==0)
			{
				Result="";
				for(int i=0;i<4;i++)
				{
					// For "010" with roots "a" and "b", this yields "ab;a?b;a??b;"; "a???b" has 5
					// characters and is excluded.
					tmp=Root[0]+WildPattern[i]+Root[1];
					if (tmp.length()<5)
						if (!Result.contains(tmp+";"))
							Result=Result+tmp+";";
				}
				Log.v(Tag,"final pattern="+Result);				
			}
			else if (Pattern.compareTo("101")==0)
			{
				Result="";
				for(int i=0;i<4;i++)
					for(int j=0;j<4;j++)
					{
						tmp=WildPattern[i]+Root[0]+WildPattern[j];
						if (tmp.length()<5)
							if (!Result.contains(tmp+";"))
								Result=Result+tmp+";";
					}
				Log.v(Tag,"final pattern="+Result);				
			}
			else if (Pattern.compareTo("0101")==0)
			{
				Result="";
				for(int i=0;i<4;i++)
					for(int j=0;j<4;j++)
					{
						tmp=Root[0]+WildPattern[i]+Root[1]+WildPattern[j];
						if (tmp.length()<5)
							if (!Result.contains(tmp+";"))
								Result=Result+tmp+";";
					}
				Log.v(Tag,"final pattern="+Result);				
			}
			else if (Pattern.compareTo("1010")==0)
			{
				Result="";
				for(int i=0;i<4;i++)
					for(int j=0;j<4;j++)
					{
						tmp=WildPattern[i]+Root[0]+WildPattern[j]+Root[1];
						if (tmp.length()<5)
							if (!Result.contains(tmp+";"))
								Result=Result+tmp+";";	
					}
				Log.v(Tag,"final pattern="+Result);				
			}
			else
				Log.e(Tag,"pattern="+Pattern+" do not handle this pattern");	
		}
	}
	
	/**
	 * Opens tctosc.dbf for reading, converts a fixed sample sentence through GetWordsByWords and
	 * shows the input and output on the text view.
	 */
	public void TestTcToSc()
	{
	    FileDB tctosc=new FileDB(this,"tctosc.dbf",6,2,0,0,0,0,true);
	    tctosc.Open("r");	
	    String w1,w2;
	    w1="板橋地院昨天傳喚王小明";
	    w2=tctosc.GetWordsByWords(w1);
	    tv.setText(w1+"=>"+w2);	    	
	}
	
	/**
	 * Copies to the output file each source line whose first two characters differ, ending each
	 * line with CRLF. The first line of the source is read and discarded before the loop.
	 */
	public void SelectTcToSc()
	{
		File rf,wf;
		rf=new File("/sdcard/array30/array30_tc_sc.txt");
		wf=new File("/sdcard/array30/tctosc.txt");
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(wf));
			BufferedReader br = new BufferedReader(new FileReader(rf));
		    String line;
		    int i=0;
		    char c1,c2;
		    line=br.readLine();
		    while (true)
		    {
		    	line=br.readLine();
		    	if (line==null)
		    		break;
		    	// The length check is made on the trimmed line, while the characters are taken
		    	// from the untrimmed one. Lines shorter than 2 are logged and skipped.
		    	if (line.trim().length()<2)
		    	{
		    		Log.e(Tag,"tc to sc convert, length<2 :"+line);
		    		continue;
		    	}
			    c1=line.charAt(0);
			    c2=line.charAt(1);
			    if (c1!=c2)
			    {
			    	bw.write(line);
			    	bw.write(13);bw.write(10);
			    	i++;
						// Progress is counted only over kept lines, so the text view updates after
						// every 100 lines written.
						if (i%100==0)
						{
							mTvText="tc to sc : i="+i+" char 1="+c1+" char2="+c2;
					    	Log.v(Tag,mTvText);
				            Message m=new Message();
					        m.what=SHOW_TV;
				            UpdateProgressHandler.sendMessage(m);								
						}
			    }
		    }
		    mTvText=" select tc to sc  , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			br.close();
			bw.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
		}
	}
	
	/**
	 * Writes each distinct value of column 1 once, one per line. Sorting by word makes duplicates
	 * adjacent, so comparing with the last written value is enough. For example, a, a, b writes a
	 * and b. On an empty table, getString after moveToFirst throws, and the catch only logs it.
	 */
	public void SelectArray30Word()
	{
		File f;
		Cursor c;
		String lw="";
		int i;
		
		f=new File("/sdcard/array30/array30word.txt");
		try
		{
			BufferedWriter file = new BufferedWriter(new FileWriter(f));
			i=0;
			mWordsDb.open();
			c=mWordsDb.query(null, null, "word asc");
			Log.v(Tag," query word , record no="+c.getCount());
			c.moveToFirst();
			do
			{
				if (lw.compareTo(c.getString(1))!=0)
				{
					lw=c.getString(1);
					file.write(c.getString(1)+"\n");
					i++;
					if (i%100==0)
					{
						mTvText=" select array word "+i+" 筆";
						Log.v(Tag,mTvText);
						Message m=new Message();
						m.what=SHOW_TV;
						UpdateProgressHandler.sendMessage(m);							
					}
				}
			}
			while (c.moveToNext());
			mTvText=" select array word  , 總計 "+i+" 筆";
			Log.v(Tag,mTvText);
			Message m=new Message();
			m.what=SHOW_TV;
			UpdateProgressHandler.sendMessage(m);								
			c.close();
			file.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
		}
		
	}
	
	/**
	 * Reads the raw list, skipping its first line and any line that starts with '#' or contains
	 * '@'. It writes CRLF rows of "number TAB lowercased root TAB word". Numbering starts at 1, so
	 * after n rows i is n+1, and that value goes into the final message.
	 */
	public void CreateArray30Cin()
	{
		File f;
		String line;
		int i;
		
		f=new File("/sdcard/array30/array30raw.txt");
		try
		{
			file = new BufferedReader(new FileReader(f));
			String s2[];
			i=1;
			File wf = new File("/sdcard/array30/array30u.txt");
			// The old output is deleted first because RandomAccessFile in "rw" mode writes from
			// the start of an existing file and does not shorten it.
			if (wf.exists())
				wf.delete();
			RandomAccessFile rf = new RandomAccessFile("/sdcard/array30/array30u.txt","rw");
			line=file.readLine();
			while (true)
			{
				line=file.readLine();
				if (line==null)
					break;
				line=line.trim();
				    if ((line.startsWith("#")==false) &&
				        (line.contains("@")==false) )					    
				   {
					    s2=line.split("[ \t]+");
					    // One CJK character takes 3 bytes in the UTF-8 default charset. Other
					    // lengths are only logged; the row is still written.
					    if (s2[1].getBytes().length!=3)
					    	Log.e(Tag," array  word="+s2[1]+" root="+s2[0]+", word length !=3");
					    rf.write((i+"\t"+s2[0].trim().toLowerCase()+"\t"+s2[1].trim()).getBytes());
					    rf.writeByte(13);
					    rf.writeByte(10);
					    i++;
					    if (i%100==0)
					    {
					    	mTvText=" 讀入關連詞 "+i+" 筆";
					    	Log.v(Tag,mTvText);
				            Message m=new Message();
					        m.what=SHOW_TV;
				            UpdateProgressHandler.sendMessage(m);								
					    }
				    }            
			}
			mTvText=" create array32 cin  總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			file.close();
			rf.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
		}
	}
	
	/**
	 * Pads the number with trailing spaces and cuts it to 5 characters: 42 becomes "42   ", and
	 * 123456 becomes "12345".
	 */
	public String GetLineNo(int i)
	{
		String s="     ";
		s=(i+s);
		s=s.substring(0,5);
		return s;
	}
	
	/**
	 * Pads or cuts a root to exactly 4 characters: "ab" becomes "ab  ", and "abcdef" becomes
	 * "abcd".
	 */
	public String GetRoot(String r)
	{
		String s="      ";
		s=(r+s);
		s=s.substring(0,4);
		return s;
	}
	
	/**
	 * Writes each conversion pair as the raw bytes of column 1 followed by column 2, in word
	 * order. Two 3-byte characters fill exactly 6 bytes. A pair that leaves the file pointer off a
	 * multiple of 6, such as 3+2 bytes, is logged and padded with spaces so the next record starts
	 * on a 6-byte boundary.
	 */
	public void UpdateTcToScDbf()
	{
	    String r1,r2;
	    int i=0;	    
	    byte[] OneByte={' '};
	    Cursor c;
	    mWordsDb.open();
	    // The query and moveToFirst run before the try, so their failures are not caught here.
	    c=mWordsDb.query_tctosc(null, null, "word asc");
	    c.moveToFirst();
	    try
	    {
           // "rw" does not shorten an existing file, so the old one is removed first.
           new File(getFilesDir()+"/tctosc.dbf").delete();
           RandomAccessFile rf = new RandomAccessFile(getFilesDir()+"/tctosc.dbf","rw");
	    	do
	    	{
	    		r1=c.getString(1);
	    		r2=c.getString(2);
	    		i++;
	    		if (i%100==0)
	    		{
			    	mTvText=" 寫入繁轉簡 "+i+" 筆";
			    	Log.v(Tag,mTvText);
		            Message m=new Message();
			        m.what=SHOW_TV;
		            UpdateProgressHandler.sendMessage(m);								
	    		}
		        rf.write((r1+r2).getBytes());
		        // pad each record to a multiple of 6 bytes
		        if ((rf.getFilePointer()%6)!=0)
	 	    	{
	 	    		Log.e(Tag,"<<  word length error  >> record no="+i+" r1="+r1+" r2="+r2+"  file length="+rf.getFilePointer());
		        	while ((rf.getFilePointer()%6)!=0)
		        		rf.write(OneByte);
		        }
	    	}
	        while (c.moveToNext());    	    	
		    mTvText=" 繁轉簡寫入完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
	    	rf.close();
	    	c.close();
	    	mWordsDb.close();
	     }
	     catch (Exception e)
	     {
	    	 Log.v(Tag,e.getMessage());
	     }

	}
	
	/**
	 * Replaces the conversion table with the source file's pairs inside one transaction, skipping
	 * the first line. A line is used only when it is exactly two characters and both characters
	 * encode to 3 UTF-8 bytes; other two-character lines are logged.
	 */
	public boolean UpdateTcToScDB()
	{
		File f;
		String line;
		int i;
		
		f=new File(mFileName);
		try
		{
			file = new BufferedReader(new FileReader(f));
			String w1,w2;
			mWordsDb.open();	
			mWordsDb.dropTcToScTable();
			i=0;
			mWordsDb.beginTransaction();	
			line=file.readLine();
			while (true)
			{
				line=file.readLine();
				if (line==null)
					break;
				line=line.trim();
				if ((line.startsWith("#")==false) &&
					(line.contains("@")==false) &&
					(line.length()==2) ) 
				{
					w1=line.charAt(0)+"";
					w2=line.charAt(1)+"";
					if ((w1.getBytes().length==3) && (w2.getBytes().length==3) )
					{
						mWordsDb.insert_tctosc(w1,w2);					
						i++;
						if (i%100==0)
						{
							mTvText=" 讀入繁轉簡 "+i+" 筆";
					    	Log.v(Tag,mTvText);
				            Message m=new Message();
					        m.what=SHOW_TV;
				            UpdateProgressHandler.sendMessage(m);								
						}
					}
					else
						Log.e(Tag," tctosc word length !=3  word1="+w1+" word2="+w2);
				}				
			}
			mTvText=" 繁轉簡讀取完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			file.close();
			// The transaction is marked successful only if the whole file was read without an
			// exception.
			mWordsDb.setTransactionSuccessful();
			mWordsDb.endTransaction();
			mWordsDb.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
			// A failed import rolls back its rows and frees the database for the next job.
			mWordsDb.rollbackAndClose();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes each association row as fixed 7-byte pieces. The first piece is the key, '=' and the
	 * first character of column 2; each later piece is the key, ':' and the next character. With a
	 * 3-byte key and two 3-byte characters, this gives 3+1+3 = 7 bytes per piece, 14 bytes in all.
	 */
	public void UpdateAssocDbf()
	{
	    String r1,r2;
	    int i=0;	    
	    int len;
	    byte[] OneByte={' '};
	    Cursor c;
	    mWordsDb.open();
	    c=mWordsDb.query_assoc(null, null, "word asc");
	    c.moveToFirst();
	    try
	    {
           // "rw" does not shorten an existing file, so the old one is removed first.
           new File(getFilesDir()+"/assoc.dbf").delete();
           RandomAccessFile rf = new RandomAccessFile(getFilesDir()+"/assoc.dbf","rw");
	    	do
	    	{
	    		r1=c.getString(1);
	    		r2=c.getString(2);
	    		len=r2.length();
	    		r2.charAt(0);
	    		i++;
	    		if (i%100==0)
	    		{
			    	mTvText=" 寫入關連詞 "+i+" 筆";
			    	Log.v(Tag,mTvText);
		            Message m=new Message();
			        m.what=SHOW_TV;
		            UpdateProgressHandler.sendMessage(m);								
	    		}
	    		String r;
	    		for (int j=0;j<len;j++)
	    		{
		    		if (j==0)
		    		{
		    			r=(r1+"="+r2.charAt(j));
				        rf.write(r.getBytes());
		    		}
		    		else
		    		{
		    			r=(r1+":"+r2.charAt(j));
				        rf.write(r.getBytes());
		    		}		    		
	    		}
	 	    	// Padding is checked once for each row, after all its pieces. A row whose pieces
	 	    	// are not all 7 bytes is logged and filled with spaces up to the next multiple of
	 	    	// 7.
	 	    	if ((rf.getFilePointer()%assoc_rec_size)!=0)
		    	{
		    		Log.e(Tag,"<< two-byte utf-8 ? >> line no="+i+" r1="+r1+" r2="+r2+"  file length="+rf.getFilePointer());
		        	while ((rf.getFilePointer()%assoc_rec_size)!=0)
		        		rf.write(OneByte);
		        }
	    	}
	        while (c.moveToNext());    	    	
		    mTvText=" 關連詞寫入完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
	    	rf.close();
	    	c.close();
	    	mWordsDb.close();
	     }
	     catch (Exception e)
	     {
	    	 Log.v(Tag,e.getMessage());
	     }

	}
	
	/**
	 * Replaces the association table with the tab-separated file. Unlike the other imports, it
	 * does not skip the first line, and skips lines without a tab. The first field must be exactly
	 * 3 bytes; otherwise the line is logged and not inserted.
	 */
	public boolean UpdateAssocDB()
	{
		File f;
		String line;
		int i,w3,w4;
		
		f=new File(mFileName);
		try
		{
			file = new BufferedReader(new FileReader(f));
			String s1[];
			mWordsDb.open();	
			mWordsDb.dropAssocTable();
			i=0;w3=0;w4=0;
			mWordsDb.beginTransaction();	
			while (true)
			{
				line=file.readLine();
				if (line==null)
					break;
				line=line.trim();
				if ((line.startsWith("#")==false) &&
					(line.contains("@")==false) ) 
				{
					s1=line.split("\t");
					if (s1.length<2) continue;
					if (s1[0].getBytes().length!=3)
						Log.e(Tag," assoc first word="+s1[0]+" other words="+s1[1]+", first word length !=3");
					else
					{
						// w3 counts rows whose two fields together are 3 characters, for example
						// one key plus two characters. w4 counts longer rows. Totals of 2 or fewer
						// add to neither.
						int w_len=(s1[0]+s1[1]).length();
						if (w_len>2)
						{
							if (w_len==3)
								w3++;
							else
							    w4++;
						}
						mWordsDb.insert_assoc(s1[0],s1[1]);					
						i++;
						if (i%100==0)
						{
							mTvText=" 讀入關連詞 "+i+" 筆";
					    	Log.v(Tag,mTvText);
				            Message m=new Message();
					        m.what=SHOW_TV;
				            UpdateProgressHandler.sendMessage(m);								
						}
					}
				}				
			}
			mTvText=" 關連詞讀取完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			file.close();	
			mWordsDb.setTransactionSuccessful();
			mWordsDb.endTransaction();
			mWordsDb.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
			// A failed import rolls back its rows and frees the database for the next job.
			mWordsDb.rollbackAndClose();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds two lookup files from the phonetic table. The forward file is keyed on column 2 and
	 * written in root, then rate order. The reverse file is keyed on column 1 and written in word,
	 * then root order. Each pass writes one record per row in its query's order.
	 */
	public void UpdatePhoneticDbf()
	{
		Cursor c;
		int i;
		Message m;
		// ---- 建立正向查詢 phonetic.dbf ----
		FileDB PhoneticDb=new FileDB(this,"phonetic.dbf",7,5,0,0,true);
		PhoneticDb.Open("rw");
		try
		{	 
			mWordsDb.open();	
		    i=0;
			c=mWordsDb.query_phonetic(null, null, "word_root asc,used_rate asc");
			Log.v(Tag," query phonetic , record no="+c.getCount());
		    c.moveToFirst();
		    do
		    {
		    	PhoneticDb.WriteKeyRecord(c.getString(2),4,c.getString(1));
				i++;
				if (i%100==0)
				{
					mTvText=" 寫入注音輸入法  "+i+" 筆";
					Log.v(Tag,mTvText);
					 m=new Message();
			         m.what=SHOW_TV;
		             UpdateProgressHandler.sendMessage(m);								
				}
			}
		    while (c.moveToNext());
		    mTvText=" 寫入注音輸入法 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			c.close();
			PhoneticDb.Close();
			// ---- 建立反向查詢 phonetic_r.dbf ----
			FileDB PhoneticDb1=new FileDB(this,"phonetic_r.dbf",7,5,0,0,true);
			PhoneticDb1.Open("rw");
			i=0;
			c=mWordsDb.query_phonetic(null, null, "word asc,word_root asc");
			Log.v(Tag," query phonetic , record no="+c.getCount());
			c.moveToFirst();
			do
		    {
				PhoneticDb1.WriteKeyRecord(c.getString(1),3,c.getString(2));
				i++;
				if (i%100==0)
				{
					mTvText=" 寫入反查注音符號  "+i+" 筆";
					Log.v(Tag,mTvText);
					 m=new Message();
			         m.what=SHOW_TV;
		             UpdateProgressHandler.sendMessage(m);								
				}		    	
		    }
		    while (c.moveToNext());
		    mTvText=" 寫入反查注音符號完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
            mWordsDb.close();
            c.close();
            PhoneticDb1.Close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
		}
	}
	
	/**
	 * Rebuilds the phonetic table from a space-separated file: root first, then word. It skips the
	 * first line, lines starting with '#' or '%', and lines with fewer than two fields. Roots
	 * longer than 4 bytes are rejected. Each row gets its rank from the rate table when the word
	 * is found there.
	 */
	public boolean UpdatePhoneticDB()
	{
		File f;
		String line;
		int i,used_rate;
		
		f=new File(mFileName);
		try
		{
			file = new BufferedReader(new FileReader(f));
			String s2[];
			mWordsDb.open();	
			mWordsDb.dropPhoneticTable();
			Log.v(Tag," drop phonetic table completed");
			i=0;
			used_rate=20000;
			Cursor c;
			// Opened once before the loop and searched with Seek for every line. Seek needs it to
			// stay sorted by column 1.
			c=mWordsDb.query_rate(null, null, "word asc");
			mWordsDb.beginTransaction();	
			line=file.readLine();
			while (true)
			{
				line=file.readLine();
				if (line==null)
					break;
				line=line.trim();
				s2=line.split("[ ]+");
				if ((line.startsWith("#")==false) &&
					(line.startsWith("%")==false))
				{
					if (s2.length<2) continue;
					if (s2[0].getBytes().length>4)
					{
						Log.e(Tag," phonetic root="+s2[0]+" word="+s2[1]+" root length > 4");
						continue;
					}
					if (s2[1].getBytes().length!=3) 
					{
					    // words that are not 3 bytes are only accepted when the root lies in "3".."7"
					    if ((s2[0].compareTo("3")<0)||
					    	(s2[0].compareTo("7")>0))
					    {
					    	Log.e(Tag," phonetic word="+s2[1]+" root="+s2[0]+" length = "+s2[1].length());
					    	continue;
					    }
					    else	
					    	Log.v(Tag," phonetic word="+s2[1]+" root="+s2[0]+" length = "+s2[1].length());
					}
					i++;
			        // A successful Seek leaves the cursor on the matching row, so column 0 is read
			        // from that row.
			        if (Seek(c,s2[1],1))
			        {
			        	mWordsDb.insert_phonetic(s2[1],s2[0],c.getInt(0));				    
			        }
			        else
					{
						// Words missing from the rate table get 20000, 20001 and so on in file
						// order, so they keep their file order among themselves.
						mWordsDb.insert_phonetic(s2[1],s2[0],used_rate);		    
						used_rate++;
					}
					if (i%100==0)
					{
						mTvText=" 讀入注音輸入法 "+i+" 筆";
						Log.v(Tag,mTvText);
						Message m=new Message();
				        m.what=SHOW_TV;
			            UpdateProgressHandler.sendMessage(m);								
					}
				}
			}
			mTvText=" 注音輸入法讀取完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
            if (c!=null)
                c.close();
			file.close();
			mWordsDb.setTransactionSuccessful();
			mWordsDb.endTransaction();
			mWordsDb.close();	
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
			// A failed import rolls back its rows and frees the database for the next job.
			mWordsDb.rollbackAndClose();
			return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds array30.dbf and array30_r.dbf from the array table in the same two-pass way as
	 * UpdatePhoneticDbf. The forward pass is keyed on column 2 in root, then rate order; the
	 * reverse pass is keyed on column 1 in word, then root order.
	 */
	public void UpdateArray30Dbf()
	{
		Cursor c;
		int i;
		Message m;
		// ---- 建立正向查詢 array30.dbf ---- 
		FileDB array30Db=new FileDB(this,"array30.dbf",7,5,0,0,true);
		array30Db.Open("rw");
		try
		{	 
			mWordsDb.open();	
		    i=0;
			c=mWordsDb.query(null, null, "word_root asc,used_rate asc");
			Log.v(Tag," query word , record no="+c.getCount());
		    c.moveToFirst();
		    do
		    {
		    	array30Db.WriteKeyRecord(c.getString(2),4,c.getString(1));
				i++;
				if (i%100==0)
				{
					mTvText=" 寫入行列輸入法 "+i+" 筆";
					Log.v(Tag,mTvText);
					m=new Message();
			        m.what=SHOW_TV;
		            UpdateProgressHandler.sendMessage(m);								
				}
			}
		    while (c.moveToNext());
		    mTvText=" 寫入行列輸入法完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			c.close();
			array30Db.Close();
			// ---- 建立反向查詢 array30_r.dbf ----
			FileDB array30Db1=new FileDB(this,"array30_r.dbf",7,5,0,0,true);
			array30Db1.Open("rw");
			i=0;
			c=mWordsDb.query(null, null, "word asc,word_root asc");
			Log.v(Tag," query word  , record no="+c.getCount());
			c.moveToFirst();
			do
		    {
				array30Db1.WriteKeyRecord(c.getString(1),3,c.getString(2));
				i++;
				if (i%100==0)
				{
					mTvText=" 寫入反查行列字根 , "+i+" 筆";
					Log.v(Tag,mTvText);
					 m=new Message();
			         m.what=SHOW_TV;
		             UpdateProgressHandler.sendMessage(m);								
				}		    	
		    }
		    while (c.moveToNext());
		    mTvText=" 寫入反查行列字根完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
            mWordsDb.close();
            c.close();
            array30Db1.Close();
            
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
		}
		
	}

	/**
	 * Rebuilds the array table from a whitespace-separated file whose fields are number, root and
	 * word. It skips the first line, '#' or '%' lines and lines with fewer than three fields.
	 * Roots longer than 4 bytes are rejected.
	 * The word's rank comes from the rate table, as in UpdatePhoneticDB.
	 */
	public boolean UpdateArrayDB()
	{
		File f;
		String line;
		int i,used_rate;
		
		f=new File(mFileName);
		try
		{
			file = new BufferedReader(new FileReader(f));
			String s2[];
			mWordsDb.open();
			mWordsDb.dropTable();
			i=0;
			used_rate=20000;
			Cursor c;
			c=mWordsDb.query_rate(null, null, "word asc");
			mWordsDb.beginTransaction();	
			line=file.readLine();
			while (true)
			{
				line=file.readLine();
				if (line==null)
					break;
				line=line.trim();
				s2=line.split("[ \t]+");
				    if ((line.startsWith("#")==false) &&
				        (line.startsWith("%")==false))
				   {
					    if (s2.length<3) continue;
					    if (s2[1].getBytes().length>4)
					    {
						    Log.e(Tag," array 30 root="+s2[1]+" word="+s2[2]+" root length > 4, no="+s2[0]);
						    continue;
					    }
					    if (s2[2].getBytes().length!=3)
					    {
					    	// A word that is not 3 bytes is kept only when its root is exactly 2
					    	// characters or starts with "w". For example, root "ab" is kept, root
					    	// "abc" is rejected, and root "w1" is kept.
					    	if ((s2[1].length()!=2)&&(s2[1].startsWith("w")==false))
					    	{
					    		Log.e(Tag," array 30 root="+s2[1]+" word="+s2[2]+" length = "+s2[1].length()+" no="+s2[0]);
					    		continue;
					    	}
					    	else	
					    	   Log.v(Tag," array 30 word="+s2[2]+" root="+s2[1]+" length = "+s2[2].length()+" no="+s2[0]);					    		
						}
					    i++;
					    if (Seek(c,s2[2],1))
						{
					    	mWordsDb.insert(s2[2],s2[1],c.getInt(0));					    		
						}
						else
						{
							mWordsDb.insert(s2[2],s2[1],used_rate);		    
							used_rate++;
						}
						if (i%100==0)
						{
							mTvText=" 讀入行列輸入法 "+i+" 筆";
					    	Log.v(Tag,mTvText);
				            Message m=new Message();
					        m.what=SHOW_TV;
				            UpdateProgressHandler.sendMessage(m);								
						}
				    }            
			}
			mTvText=" 行列輸入法讀取完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
            if (c!=null)
                c.close();
			file.close();
			mWordsDb.setTransactionSuccessful();
			mWordsDb.endTransaction();
			mWordsDb.close();	
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
			// A failed import rolls back its rows and frees the database for the next job.
			mWordsDb.rollbackAndClose();
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the rate table. For each line that does not start with '#' and has no '@', only the
	 * second space-separated field is stored; a line without one is skipped. Insertion order is
	 * the only ordering this method passes to insert_rate.
	 */
	public void UpdateWordRateDB()
	{
		File f;
		String line;
		int i;
		
		f=new File(mFileName);
		try
		{
			file = new BufferedReader(new FileReader(f));
			String s1[];
			mWordsDb.open();	
			mWordsDb.dropRateTable();
			i=0;
			mWordsDb.beginTransaction();	
			while (true)
			{
				line=file.readLine();
				if (line==null)
					break;
				line=line.trim();
				s1=line.split("[ ]+");
				if ((line.startsWith("#")==false) &&
					(line.contains("@")==false))
				{
					if (s1.length<2) continue;
					mWordsDb.insert_rate(s1[1]);		    
					i++;
					if (i%100==0)
					{
						mTvText=" 讀入字詞排列順序 "+i+" 筆";
				    	Log.v(Tag,mTvText);
			            Message m=new Message();
				        m.what=SHOW_TV;
			            UpdateProgressHandler.sendMessage(m);								
					}
				}				
			}
			mTvText=" 字詞排列順序讀取完畢 , 總計 "+i+" 筆";
	    	Log.v(Tag,mTvText);
            Message m=new Message();
	        m.what=SHOW_TV;
            UpdateProgressHandler.sendMessage(m);								
			file.close();	
			mWordsDb.setTransactionSuccessful();
			mWordsDb.endTransaction();
			mWordsDb.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
			// A failed import rolls back its rows and frees the database for the next job.
			mWordsDb.rollbackAndClose();
		}
	}
	
	/**
	 * Writes a text dump of the array table in root, then rate order. Each line holds a counter
	 * starting at 0, then columns 1, 2, 3 and 0. Progress is shown for rows 0, 100, 200 and so on,
	 * because the check comes before the increment.
	 */
	public void CreateSortedWordsDB()
	{
		File f;
		int i;
		BufferedWriter file;
		
		f=new File("/sdcard/array30/array30_sorted.txt");
		try
		{
			file = new BufferedWriter(new FileWriter(f));
			mWordsDb.open();	
			Cursor c;
			i=0;
			c=mWordsDb.query(null, null, "word_root asc,used_rate asc");
			mWordsDb.beginTransaction();	
			c.moveToFirst();
			do
			{
				file.write(i+" , "+c.getString(1)+" , "+c.getString(2)+" , "+
						   ""+c.getInt(3)+" , "+c.getInt(0));
				file.newLine();
				if (i%100==0)
				{
					mTvText=" no="+i+" , "+c.getString(1)+" , "+c.getString(2)+" , "+
							   ""+c.getInt(3)+" , "+c.getInt(0);
					Log.v(Tag,mTvText);
		    	    Message m=new Message();
			        m.what=SHOW_TV;
			        UpdateProgressHandler.sendMessage(m);								
				}
				i++;
			}
			while (c.moveToNext());

			file.close();	
			mWordsDb.setTransactionSuccessful();
			mWordsDb.endTransaction();
			mWordsDb.close();
			c.close();
		}
		catch (Exception e)
		{
			Log.v(Tag,"msg:"+e.getMessage());
		}
	}

	/**
	 * Returns false for a null or empty cursor; otherwise it searches all rows. A true result
	 * leaves the cursor on the match. After false, the position is whatever the search last
	 * visited.
	 */
	public boolean Seek(Cursor c,String data,int index)
    {
		if ((c==null) || (c.getCount()<1))
			return false;
		return Seek(c,data,index,0,c.getCount()-1);
    }
	
	/**
	 * Binary search over rows s to e. It requires the cursor to be sorted ascending on the chosen
	 * column in the order String.compareTo uses. Ranges with e-s under 4 are scanned directly.
	 * Larger ranges keep the midpoint in both halves, which still shrinks them. For example, with
	 * s=0 and e=9 the midpoint is 4, and a larger value there scans 0 to 4 directly.
	 */
	public boolean Seek(Cursor c,String data,int index,int s,int e)
	{
	    String d;
	    int m;
	    if ((e-s)<4)
	    {
	    	for(int i=s;i<=e;i++)	
	    	{
	    		c.moveToPosition(i);
				if (c.getString(index).compareTo(data)==0)
				{
					return true;
				}
	    	}   	
	        return false;
	    }
	    else
	    {
	    	m=(s+e)/2;
	        c.moveToPosition(m);
	        d=c.getString(index);
			if (d.compareTo(data)==0)
		    {		    			    
		    	return true;
		    }
			if (d.compareTo(data)>0)
			{
				return Seek(c,data,index,s,m);
			}
			else
				return Seek(c,data,index,m,e);
		}
	}
	
    /**
     * Ignores the id and always builds the progress dialog, storing it in mDialog so ENABLE_DOWN
     * can dismiss it. Activity calls this the first time a given id is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
	{
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("資料複製中，請稍待 ...");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);
        Log.v(Tag,"dialoge is created");
        return mDialog;
    }
		
	/**
	 * Makes the array30 and readme directories on external storage if needed, then copies each
	 * bundled resource. Source texts, the database and the help pages go to external storage. The
	 * .dbf files go to the private files directory, the same place the Update*Dbf methods write
	 * them.
	 */
	public void UnpackRawFile()
	{
  		Resources res = getResources();
  		// The application context returns the same files directory as the activity; it is used
  		// only for the .dbf targets.
  		Context ctx=getApplicationContext(); // 抓取 private data 路徑
 		String Array30Dir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/array30";
 		String ReadmeDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/array30/readme";
		File Array30=new File(Array30Dir);
 		if (Array30.exists()==false)
 			Array30.mkdirs();
		File Readme=new File(ReadmeDir);
 		if (Readme.exists()==false)
 			Readme.mkdirs();
		CopyRawFile(res.openRawResource(R.raw.array30_cin), Array30Dir+"/array30.cin");
		CopyRawFile(res.openRawResource(R.raw.phonetic_cin), Array30Dir+"/phonetic.cin");
		CopyRawFile(res.openRawResource(R.raw.assoc), Array30Dir+"/assoc.txt");
		CopyRawFile(res.openRawResource(R.raw.word_order), Array30Dir+"/word_order.txt");
		CopyRawFile(res.openRawResource(R.raw.tctosc), Array30Dir+"/tctosc.txt");
		CopyRawFile(res.openRawResource(R.raw.ext_array30_cin), Array30Dir+"/ext_array30.cin");
		CopyRawFile(res.openRawResource(R.raw.array30_db), Array30Dir+"/array30.db");
		CopyRawFile(res.openRawResource(R.raw.arraywifi_class), Array30Dir+"/ArrayWifi.class");
		CopyRawFile(res.openRawResource(R.raw.arraywifi_1_class), Array30Dir+"/ArrayWifi$1.class");
		CopyRawFile(res.openRawResource(R.raw.array30_dbf), ctx.getFilesDir()+"/array30.dbf");
		CopyRawFile(res.openRawResource(R.raw.array30_r_dbf), ctx.getFilesDir()+"/array30_r.dbf");
		CopyRawFile(res.openRawResource(R.raw.phonetic_dbf), ctx.getFilesDir()+"/phonetic.dbf");
		CopyRawFile(res.openRawResource(R.raw.phonetic_r_dbf), ctx.getFilesDir()+"/phonetic_r.dbf");		
		CopyRawFile(res.openRawResource(R.raw.assoc_dbf), ctx.getFilesDir()+"/assoc.dbf");
		CopyRawFile(res.openRawResource(R.raw.tctosc_dbf), ctx.getFilesDir()+"/tctosc.dbf");
		CopyRawFile(res.openRawResource(R.raw.readme), ReadmeDir+"/readme.html");
		CopyRawFile(res.openRawResource(R.raw.styles), ReadmeDir+"/styles.css");
		CopyRawFile(res.openRawResource(R.raw.activate_0), ReadmeDir+"/activate_0.png");
		CopyRawFile(res.openRawResource(R.raw.activate_1), ReadmeDir+"/activate_1.png");
		CopyRawFile(res.openRawResource(R.raw.activate_2), ReadmeDir+"/activate_2.png");
		CopyRawFile(res.openRawResource(R.raw.activate_3), ReadmeDir+"/activate_3.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_0a), ReadmeDir+"/keyboard_0a.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_1), ReadmeDir+"/keyboard_1.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_2), ReadmeDir+"/keyboard_2.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_4), ReadmeDir+"/keyboard_4.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_5), ReadmeDir+"/keyboard_5.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_6), ReadmeDir+"/keyboard_6.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_7), ReadmeDir+"/keyboard_7.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_8), ReadmeDir+"/keyboard_8.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_9), ReadmeDir+"/keyboard_9.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_10), ReadmeDir+"/keyboard_10.png");
		CopyRawFile(res.openRawResource(R.raw.keyboard_11), ReadmeDir+"/keyboard_11.png");
		CopyRawFile(res.openRawResource(R.raw.move_kb1), ReadmeDir+"/move_kb1.png");
		CopyRawFile(res.openRawResource(R.raw.setting_1), ReadmeDir+"/setting_1.png");
		CopyRawFile(res.openRawResource(R.raw.setting_2), ReadmeDir+"/setting_2.png");
		CopyRawFile(res.openRawResource(R.raw.setting_3), ReadmeDir+"/setting_3.png");
		CopyRawFile(res.openRawResource(R.raw.setting_4), ReadmeDir+"/setting_4.png");
		CopyRawFile(res.openRawResource(R.raw.update_1), ReadmeDir+"/update_1.png");
		CopyRawFile(res.openRawResource(R.raw.update_2), ReadmeDir+"/update_2.png");
		CopyRawFile(res.openRawResource(R.raw.update_3), ReadmeDir+"/update_3.png");
		CopyRawFile(res.openRawResource(R.raw.update_4), ReadmeDir+"/update_4.png");
		CopyRawFile(res.openRawResource(R.raw.update_5), ReadmeDir+"/update_5.png");
		CopyRawFile(res.openRawResource(R.raw.update_6), ReadmeDir+"/update_6.png");
		CopyRawFile(res.openRawResource(R.raw.wordroot_1), ReadmeDir+"/wordroot_1.png");
		CopyRawFile(res.openRawResource(R.raw.wildcard_0), ReadmeDir+"/wildcard_0.png");
		CopyRawFile(res.openRawResource(R.raw.wildcard_1), ReadmeDir+"/wildcard_1.png");
		CopyRawFile(res.openRawResource(R.raw.wildcard_2), ReadmeDir+"/wildcard_2.png");
		CopyRawFile(res.openRawResource(R.raw.wifi), ReadmeDir+"/wifi.jpg");
		CopyRawFile(res.openRawResource(R.raw.wifi_0), ReadmeDir+"/wifi_0.png");
		CopyRawFile(res.openRawResource(R.raw.hard_keyboard_1), ReadmeDir+"/hard_keyboard_1.png");
		CopyRawFile(res.openRawResource(R.raw.voiceime_1), ReadmeDir+"/voiceime_1.png");
		CopyRawFile(res.openRawResource(R.raw.voiceime_2), ReadmeDir+"/voiceime_2.png");
	}
	
	/**
	 * Streams the resource into the target file through a 100 KB buffer, writing only the bytes
	 * read each time, and overwrites any existing file. A failure logs the stack trace, closes
	 * both streams and sets mCopyFailed; UnpackRawFile goes on with the next file.
	 */
	public void CopyRawFile(InputStream is, String filepath)
	{
   		FileOutputStream fs = null;
   		try 
		{
   			int bytesum = 0; 
   		    int byteread = 0; 
   		    File newfile=new File(filepath);
   		    fs = new FileOutputStream(newfile); 
   		    byte[] buffer = new byte[1024*100];
   		    while ( (byteread = is.read(buffer)) != -1) 
   		    { 
   		    	bytesum += byteread; // 字節數 文件大小 
   		        fs.write(buffer, 0, byteread); 
   		    } 
   		    is.close();
   		    fs.close();
		}
		catch (Exception e)
		{
			for (int i=0;i<e.getStackTrace().length;i++)
				Log.e(Tag,e.getStackTrace()[i].toString());
			mCopyFailed=true;
			try { is.close(); if (fs!=null) fs.close(); } catch (Exception e2) { }
		}
	}	

	/**
	 * A plain pair of start and end positions.
	 */
	class SearchInfo
	{
		int start;
		int end;
		public SearchInfo(int s,int e)
		{
			start=s;
			end=e;
		}
	}

	/**
	 * A start and end pair, used as the value type of mWordMap.
	 */
	class WordIndex
	{
		int start;
		int end;
		public WordIndex(int s,int e)
		{
			start=s;
			end=e;
		}
	}
}
