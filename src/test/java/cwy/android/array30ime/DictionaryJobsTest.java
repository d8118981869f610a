/*
 * Tests the dictionary import jobs end to end. Each test writes a source file where the menu's
 * dialog points, presses OK through runImport, and waits for the status text. It then opens the
 * .dbf lookup files through FileDB and checks the words, roots, phrases or conversions they
 * return. A word-order import run first supplies the ranks that the array and phonetic imports
 * store. Tests lower Array30IME.mMaxCandidate to check the cap, and the base class resets it after
 * each test.
 */
package cwy.android.array30ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DictionaryJobsTest extends AppTestBase
{
	/**
	 * The blank line, the '#' line and the line 'x' without a word are skipped, leaving 7 ranked
	 * words; 夫 is commented out, so it gets no rank.
	 */
	static final String WORD_ORDER="1 天\n2 大\n\n3 中\n# 4 夫\n4 一\n5 人\nx\n6 你\n7 我\n";

	@Test
	public void arrayMenuImportsRanksAndAnswersLookups() throws Exception
	{
		Array30Setting a=startApp();
		runImport(a,"更新字詞排列順序",WORD_ORDER,"字詞排列順序讀取完畢 , 總計 7 筆");
		// The '#' line, the five-key root, the two-character word and the line with no word are
		// dropped, leaving 6 rows.
		String path=runImport(a,"更新行列輸入法","%gen_inp\n1 ab 夫\n2 a 大\n3 ab 天\n4 ac 太\n# 5 a 犬\n"
				+"6 abcde 犬\n7 abc xy\n8 b 中\n9 w 我\n10 ad\n","寫入反查行列字根完畢 , 總計 6 筆");
		assertEquals(DIR+"array30.cin",path);

		Array30Db db=new Array30Db(a,"array30.db").open();
		Cursor c=db.query(null,null,"word_root asc,used_rate asc");
		StringBuilder rows=new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getString(1)).append(c.getString(2)).append(c.getInt(3)).append(' ');
		c.close();
		db.close();
		// Rows sort by root and then by rank: 天 and 大 take their ranks 1 and 2 from the order
		// file, while the unranked 夫 and 太 get 20000 and 20001 in input order.
		assertEquals("大a2 天ab1 夫ab20000 太ac20001 中b3 我w7 ",rows.toString());

		FileDB dbf=openDbf(a,"array30.dbf",7,5,FileDB.ARRAY30_ROOT);
		// Six records of the 7-byte record size passed to openDbf.
		assertEquals(6*7,new File(a.getFilesDir(),"array30.dbf").length());
		// 'a' matches by prefix, covering roots a, ab and ac in stored order, while 'ab' narrows
		// to its two words.
		assertEquals("大天夫太",dbf.GetWordByRoot("a",50));
		assertEquals("天夫",dbf.GetWordByRoot("ab",1));
		assertEquals("",dbf.GetWordByRoot("x",50));
		Array30IME.mMaxCandidate=3;
		// The static limit cuts the result: with 3, the fourth word 太 is dropped.
		assertEquals("大天夫",dbf.GetWordByRoot("a",50));

		Wildcard wc=new Wildcard();
		wc.Parse("a*");
		assertEquals("大天夫太",dbf.GetWordByWildcard("a*",50,wc));
		wc.Parse("*b");
		// '*b' matches the roots ab, ab and b; 'a?' matches exactly one key after a; a pattern of
		// only stars, and 'a*b*c', return nothing.
		assertEquals("天夫中",dbf.GetWordByWildcard("*b",2,wc));
		wc.Parse("a?");
		assertEquals("天夫太",dbf.GetWordByWildcard("a?",50,wc));
		wc.Parse("**");
		assertEquals("",dbf.GetWordByWildcard("**",50,wc));
		wc.Parse("a*b*c");
		assertEquals("",dbf.GetWordByWildcard("a*b*c",50,wc));

		FileDB rev=openDbf(a,"array30_r.dbf",7,5,FileDB.ARRAY30_ROOT);
		// Each key maps to its column and row: a is the 11th key, so 1 and home row '-'; b is the
		// 25th, so 5 and bottom row 'v'; w gives 2^; 犬 was never imported, so its root is empty.
		assertEquals("天 = 1-5v",rev.GetRootByWord("天"));
		assertEquals("我 = 2^",rev.GetRootByWord("我"));
		assertEquals("犬 = ",rev.GetRootByWord("犬"));

		// a file that cannot be read leaves the lookup files as they were
		File out=new File(a.getFilesDir(),"array30.dbf");
		// The stamp is set to 0, a missing file is chosen, and then another import runs to
		// completion; waiting on that import's text also waits out the failed job, and the
		// unchanged 0 shows array30.dbf was not rewritten.
		out.setLastModified(0);
		menu(a,"更新行列輸入法");
		Dialog d=ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_id)).setText(DIR+"missing.cin");
		d.findViewById(R.id.ok).performClick();
		runImport(a,"更新繁轉簡","%tctosc\n這这\n","繁轉簡寫入完畢");
		assertEquals(0,out.lastModified());
	}

	@Test
	public void jobStartedDuringAnotherWaitsForItWithItsOwnFile() throws Exception
	{
		Array30Setting a=startApp();
		StringBuilder order=new StringBuilder();
		// 3000 ranks keep the order import busy while the array import starts, and the array
		// import still waits for it and reads its own file.
		for (int i=1;i<=3000;i++)
			order.append(i).append(' ').append((char) (0x4e00+i)).append('\n');
		menu(a,"更新字詞排列順序");
		Dialog d=ShadowDialog.getLatestDialog();
		write(((EditText) d.findViewById(R.id.edit_id)).getText().toString(),order.toString());
		d.findViewById(R.id.ok).performClick();
		runImport(a,"更新行列輸入法","%gen_inp\n1 a 我\n2 a \u59b7\n3 a 丁\n","寫入反查行列字根完畢 , 總計 3 筆");
		// Order follows rank: 丁 is 0x4e01, rank 1; 0x59b7 is rank 2999; 我 lies beyond the 3000
		// written, so it is unranked and comes last.
		assertEquals("丁\u59b7我",openDbf(a,"array30.dbf",7,5,0).GetWordByRoot("a",50));
	}

	@Test
	public void phoneticMenuImportsAndShowsZhuyinRoots() throws Exception
	{
		Array30Setting a=startApp();
		runImport(a,"更新字詞排列順序",WORD_ORDER,"讀取完畢");
		// The '#' line, the five-key root and the two-character word are dropped, leaving 4
		// records.
		runImport(a,"更新注音輸入法","%gen_inp\nwu0 天\n284 大\nsu3 你\n# 1 犬\nabcde 犬\nji xy\nsu3 擬\n",
				"寫入反查注音符號完畢 , 總計 4 筆");
		FileDB dbf=openDbf(a,"phonetic.dbf",7,5,FileDB.PHONETIC_ROOT);
		assertEquals("你擬",dbf.GetWordByRoot("su3",50));
		assertEquals("大",dbf.GetWordByRoot("2",50));
		FileDB rev=openDbf(a,"phonetic_r.dbf",7,5,FileDB.PHONETIC_ROOT);
		// Keys map to Zhuyin symbols: w, u and 0 give ㄊㄧㄢ, and s, u and 3 give ㄋㄧˇ.
		assertEquals("天 = ㄊㄧㄢ",rev.GetRootByWord("天"));
		assertEquals("你 = ㄋㄧˇ",rev.GetRootByWord("你"));
	}

	@Test
	public void assocMenuImportsPhrasesUpToTheCandidateLimit() throws Exception
	{
		Array30Setting a=startApp();
		// The '#' line, the line without a tab and the two-character key are dropped, leaving the
		// three pairs for 中 and 天.
		runImport(a,"更新關連詞","中\t國\n中\t國人\n# x\n天下\n中文\t字\n天\t下\n","關連詞寫入完畢 , 總計 3 筆");
		FileDB dbf=openDbf(a,"assoc.dbf",7,3,0);
		assertEquals(Arrays.asList("國","國人"),dbf.GetAssocWord("中"));
		assertEquals(Arrays.asList("下"),dbf.GetAssocWord("天"));
		assertNull(dbf.GetAssocWord("文"));
		Array30IME.mMaxCandidate=1;
		// The static limit also caps associated phrases: with 1, only the first of 中's two is
		// returned.
		assertEquals(Arrays.asList("國"),dbf.GetAssocWord("中"));
	}

	@Test
	public void tcToScMenuConvertsAndSmallerImportsLeaveOnlyTheirOwnPairs() throws Exception
	{
		Array30Setting a=startApp();
		// The '#' line and the lines of other shapes are dropped, leaving 3 pairs; 了 has no pair,
		// so it passes through unchanged.
		runImport(a,"更新繁轉簡","%tctosc\n這这\n個个\n來来\n#x\n這這这\nA这\n","繁轉簡寫入完畢 , 總計 3 筆");
		FileDB dbf=openDbf(a,"tctosc.dbf",6,2,0);
		assertEquals("这个来了",dbf.GetWordsByWords("這個來了"));
		dbf.Close();

		runImport(a,"更新繁轉簡","%tctosc\n這这\n","繁轉簡寫入完畢 , 總計 1 筆");
		dbf=openDbf(a,"tctosc.dbf",6,2,0);
		// A smaller import shrinks the file to one 6-byte record, so 個 and 來 are no longer
		// converted.
		assertEquals(6,new File(a.getFilesDir(),"tctosc.dbf").length());
		assertEquals("这個來了",dbf.GetWordsByWords("這個來了"));

		runImport(a,"更新關連詞","中\t國人\n天\t下\n","關連詞寫入完畢 , 總計 2 筆");
		runImport(a,"更新關連詞","天\t下\n","關連詞寫入完畢 , 總計 1 筆");
		// The associated-phrase file likewise holds only the latest import's one 7-byte record, so
		// 中 finds nothing.
		assertEquals(7,new File(a.getFilesDir(),"assoc.dbf").length());
		assertNull(openDbf(a,"assoc.dbf",7,3,0).GetAssocWord("中"));
	}

	@Test
	public void phoneMemoryDatabaseStoresThroughItsHelper()
	{
		Context ctx=RuntimeEnvironment.getApplication();
		Array30Db db=new Array30Db(ctx,"array30mem.db",1).open();
		db.insert_tctosc("這","这");
		Cursor c=db.query_tctosc(null,null,null);
		c.moveToFirst();
		assertEquals("这",c.getString(2));
		c.close();
		db.close();
		// This constructor keeps the database as a file in the app's database directory; column 2
		// of a stored pair holds the simplified form.
		assertTrue(ctx.getDatabasePath("array30mem.db").isFile());
	}
}
