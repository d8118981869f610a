/*
 * Lists the files in the array30 folder on external storage. A tap returns its full path in the
 * "SelectFile" extra, which Array30Setting.onActivityResult puts into the file-name box.
 */
package cwy.android.array30ime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class SelectFile extends Activity
{
	File[] mFiles;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mFiles=new File(Environment.getExternalStorageDirectory(),"array30").listFiles();
		if (mFiles==null)
			mFiles=new File[0];
		Arrays.sort(mFiles);
		String names[]=new String[mFiles.length];
		for (int i=0;i<mFiles.length;i++)
			names[i]=mFiles[i].getName();
		ListView lv=new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent result=new Intent();
				result.putExtra("SelectFile",mFiles[position].getAbsolutePath());
				setResult(RESULT_OK,result);
				finish();
			}
		});
		setContentView(lv);
	}
}
