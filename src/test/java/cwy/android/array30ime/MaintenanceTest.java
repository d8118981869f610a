/*
 * Runs the maintenance jobs that answer only to item ids Menu.FIRST+6 through +9, plus
 * CreateSortedWordsDB called directly. Each test seeds a source file or the word table and then
 * checks the text file the job writes in the array30 folder, or the status text.
 */
package cwy.android.array30ime;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MaintenanceTest extends AppTestBase
{
	/** The handlers have no menu entry; they answer to these item ids alone. */
	static void item(Array30Setting a, int id, String done)
	{
		RoboMenuItem item=new RoboMenuItem(id);
		item.setGroupId(Menu.FIRST);
		a.onOptionsItemSelected(item);
		waitFor(() -> a.tv.getText().toString().contains(done));
	}

	static void fillWordTable(Array30Setting a)
	{
		// Dropping the table first leaves only these three rows, with 天 under two roots.
		Array30Db db=new Array30Db(a,"array30.db").open();
		db.dropTable();
		db.insert("天","ab",1);
		db.insert("大","a",2);
		db.insert("天","wx",3);
		db.close();
	}

	@Test
	public void selectTcToScKeepsOnlyPairsThatDiffer() throws Exception
	{
		Array30Setting a=startApp();
		// The header line, the identical pair 的的 and the line x are dropped; the 2 kept pairs are
		// written with CRLF endings.
		write(DIR+"array30_tc_sc.txt","header\n這这\n的的\nx\n個个\n");
		item(a,Menu.FIRST+6,"總計 2 筆");
		assertEquals("這这\r\n個个\r\n",read(DIR+"tctosc.txt"));
	}

	@Test
	public void selectArray30WordWritesEachWordOnce() throws Exception
	{
		Array30Setting a=startApp();
		fillWordTable(a);
		item(a,Menu.FIRST+7,"select array word  , 總計 2 筆");
		// 天 has two rows but is written once.
		assertEquals("大\n天\n",read(DIR+"array30word.txt"));
	}

	@Test
	public void createArray30CinNumbersKeptLines() throws Exception
	{
		Array30Setting a=startApp();
		write(DIR+"array30u.txt","an older and much longer output file\n");
		// AB is lowercased, the '#' and c@ lines are dropped, and a tab separator is accepted; the
		// longer old output is fully replaced.
		write(DIR+"array30raw.txt","header\nAB 天\n# x\nc@ y\nab\t大\n");
		item(a,Menu.FIRST+8,"create array32 cin  總計 3 筆");
		assertEquals("1\tab\t天\r\n2\tab\t大\r\n",read(DIR+"array30u.txt"));
	}

	@Test
	public void testTcToScShowsTheConvertedSample()
	{
		Array30Setting a=startApp();
		item(a,Menu.FIRST+9,"=>");
		assertEquals("板橋地院昨天傳喚王小明=>板桥地院昨天传唤王小明",a.tv.getText().toString());
	}

	@Test
	public void createSortedWordsDbDumpsRootThenRankOrder() throws Exception
	{
		Array30Setting a=startApp();
		fillWordTable(a);
		a.CreateSortedWordsDB();
		// Rows come out in root order and then rank order, each line led by an index counting from
		// 0.
		assertEquals("0 , 大 , a , 2 , 2\n1 , 天 , ab , 1 , 1\n2 , 天 , wx , 3 , 3\n",read(DIR+"array30_sorted.txt"));
	}
}
