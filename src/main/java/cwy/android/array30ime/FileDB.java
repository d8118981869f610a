/*
 * Stores and looks up fixed-size records in a file opened through RandomAccessFile. Each record is
 * written as text padded with zero bytes to mRecordSize, so record n starts at byte n*mRecordSize.
 * Lookups assume the records are sorted and binary-search on one of two things. RootSearch matches
 * a prefix of the whole record and serves key-to-word lists, while WordSearch matches the slice
 * between mWordStart and mWordEnd and serves word lookups. Both fill a SearchInfo with the first
 * and last matching record numbers, or -1 when nothing matches. Open must run before any read or
 * write and Close after. The file handle, the mRecord buffer and the word index are shared by
 * every call, and IO errors are logged and turned into empty or null results rather than thrown.
 */
package cwy.android.array30ime;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FileDB
{
	/**
	 * Block read by ReadRecordS: next is the number of the first record after the block, and
	 * Records is the raw decoded text of the block.
	 */
	class RecordsInfo
	{
		public RecordsInfo(int n, String rec)
		{
			next = n;
			Records = rec;
		}
		int next;
		String Records;
	}

	/**
	 * Inclusive range of matching record numbers; -1 in either field means no match.
	 */
	class SearchInfo
	{
		public SearchInfo(int s, int e)
		{
			start = s;
			end = e;
		}
		int start;
		int end;
	}

	final String Tag = "FileDB";
	final boolean DEBUG = false;
	static final int ARRAY30_ROOT=0;
	static final int PHONETIC_ROOT=1;
	Context mContext;
	String mFileName;
    /**
     * Single reused buffer for ReadRecord, sized to one record by the constructor.
     */
    byte [] mRecord;
    int mRecordSize;
    /**
     * Char stride between records inside a block string from ReadRecordS; GetWordByRoot and
     * GetWordByWildcard index with it, so it must equal the char count one mRecordSize-byte record
     * decodes to.
     */
    int mRecordCharSize=5;
    RandomAccessFile mFileHandle;
    /**
     * Inclusive char offsets of the slice ReadWord returns; every WordSearch call overwrites them.
     */
    int mWordStart;
    int mWordEnd;
    /**
     * When true, the file name is resolved inside the app's private files directory.
     */
    boolean mInternal;
    /**
     * Chooses which Array30IME map GetRootByWord uses to turn key chars into display roots:
     * ARRAY30_ROOT or PHONETIC_ROOT.
     */
    int mRootMap;
    int mRootLen;

	/**
	 * rec_size is in bytes and fixes the read buffer; the word index stays 0..0 until SetWordIndex
	 * is called.
	 */
	public FileDB(Context context, String name, int rec_size, int char_size, int root_map, int root_len, boolean internal)
	{
		mContext = context;
		mFileName = name;
		mRecordSize = rec_size;
		mRecordCharSize = char_size;
		mInternal = internal;
		mRecord = new byte[rec_size];
		mRootMap = root_map;
		mRootLen = root_len;
	}
	public FileDB(Context context, String name, int rec_size, int char_size, int word_start, int word_end, int root_map, int root_len, boolean internal)
	{
		this(context, name,rec_size, char_size, root_map, root_len, internal);
		SetWordIndex(word_start, word_end);
	}
	public void SetWordIndex(int word_start, int word_end)
	{
		mWordStart = word_start;
		mWordEnd = word_end;
	}
	/**
	 * Any mode other than "r" deletes an existing file first, so opening for writing always starts
	 * an empty table. On an IOException the error is only logged and mFileHandle keeps its
	 * previous value.
	 */
	public void Open(String mode)
	{
		String fs;
		try
		{
			if(mInternal == true)
				fs = mContext.getFilesDir()+"/"+mFileName;
			else
				fs = mFileName;
			if(mode.compareToIgnoreCase("r") != 0)
			{
				File f = new File(fs);
				if(f.exists() == true)
					f.delete();
			}
			mFileHandle = new RandomAccessFile(fs, mode);
		}
		catch (IOException e)
		{
			Log.v("FileDB", e.getMessage());
		}
	}
	
	public void Close()
	{
        try
		{
			mFileHandle.close();
		}
		catch (IOException e)
		{
			Log.v("FileDB", e.getMessage());
		}
	}
	
	/**
	 * Pads the key with spaces until its encoded byte length reaches key_len, then appends the
	 * word; e.g. key "ab" with key_len 4 becomes "ab  " and then "ab  " plus the word. Lengths
	 * count bytes in the platform default charset, and an oversized result is logged and still
	 * written.
	 */
	public void WriteKeyRecord(String key, int key_len, String word)
	{
		while(key.getBytes().length < key_len)
		{
			key += " ";
		}
		key += word;
		if(key.getBytes().length > mRecordSize)
		{
			Log.e("FileDB", "< record size mismatch > record data="+key+" size="+key.getBytes().length+" in file="+mFileName);
		}
		WriteRecord(key);
	}
	
	public void WriteRecord(String rec)
	{
		byte [] OneByte = {0};

    	try
		{
    		mFileHandle.write(rec.getBytes());
			// Zero bytes are added until the file pointer reaches a multiple of mRecordSize, so
			// the next write starts on a record boundary; e.g. with mRecordSize 8, writing 5 bytes
			// at offset 0 adds 3 zeros.
			if(mFileHandle.getFilePointer()%mRecordSize != 0)
			{
				while(mFileHandle.getFilePointer()%mRecordSize != 0)
					mFileHandle.write(OneByte);
			}
		}
		catch (IOException e)
		{
			Log.e("FileDB", e.getMessage());
		}
	}

	/**
	 * Returns chars mWordStart through mWordEnd of the decoded record; e.g. a word index of 1..1
	 * returns the second char.
	 */
	public String ReadWord(int rec_no)
	{
		String rec;
		rec = ReadRecord(rec_no);
		return rec.substring(mWordStart,mWordEnd+1);
	}

	/**
	 * Returns null for a record number at or past the record count, or on an IO error. The string
	 * decodes the whole buffer, trailing zero padding included.
	 */
	public String ReadRecord(int rec_no)
	{
		String rec=null;
        try
		{
			// The record count is file length divided by mRecordSize, so a trailing partial record
			// is not counted.
			if(rec_no >= mFileHandle.length()/mRecordSize)
			{
				Log.e("FileDB", "record no is invalid in file :"+mFileName);	
			}
			else
			{
				mFileHandle.seek(mRecordSize*rec_no);
				mFileHandle.read(mRecord);
				rec = new String(mRecord);
			}
		}
		catch (IOException e)
		{
			Log.v("FileDB", e.getMessage());
		}
		return rec;
	}
	/**
	 * Reads records start..end as one block of at most max_record records into ri; callers
	 * continue by setting start to ri.next. It returns false when max_record - 1 is outside
	 * 0..100, when end is negative or past the last record, or when start > end.
	 */
	public boolean ReadRecordS(RecordsInfo ri, int start, int end, int max_record)
	{
		byte [] records;
		boolean ret=false;
		if(max_record-1 < 0 || max_record-1 > 100)
			Log.e("FileDB", "read records : max record error, max_record="+(max_record-1));
        else
        {
        	try
        	{
        		if(end >= mFileHandle.length()/mRecordSize || end < 0)
        		{
        			Log.e("FileDB", "end record no="+end+" is invalid in file :"+mFileName);
        			return ret;
        		}
        		
        		if(start > end)
        			return ret;
        		
        		// Example: start 10, end 50 and max_record 20 give end 29, so 20 records are read
        		// and ri.next becomes 30.
        		if(end-start > max_record-1)
        			end = start+max_record-1;
        		int records_size = (end-start+1)*mRecordSize;
        		records = new byte[records_size];
        		mFileHandle.seek(mRecordSize*start);
        		int size = mFileHandle.read(records);
        		if(size != records_size)
        			Log.e("FileDB", "read records size error ; buffer size="+records_size+" read size="+size);
        		ri.Records = new String(records);
				ri.next = end+1;
        	}
        	catch (IOException e)
        	{
        		Log.v("FileDB", e.getMessage());
        	}
        	ret = true;
        }
		return ret;
	}
	/**
	 * The wildcard must already have been parsed, because GetHeadingRoot reads its stored query.
	 * The first four chars of each record are trimmed and tested with Match, and the char at
	 * offset 4 of each match is collected until 999 chars are gathered. Literal roots leading the
	 * query narrow the scan through RootSearch; otherwise every record is scanned.
	 */
	public String GetWordByWildcard(String data, int max_record, Wildcard wildcard)
	{
		String words = "";
		String root;

		if(wildcard.mHasOneRoot == false)
        {
			return words;
        }
        RecordsInfo ri = new RecordsInfo(0,"");
        String heading_root;
        SearchInfo si;

        heading_root = wildcard.GetHeadingRoot();
        if(heading_root.length() > 0)
        	si = RootSearch(heading_root);
        else
        {
        	// no leading root: scan the whole file
        	int rec_no=0;

        	try
        	{
				rec_no = (int)mFileHandle.length()/mRecordSize;
			}
			catch (IOException e)
			{
				Log.v("FileDB", e.getMessage());
			}
        	si = new SearchInfo(-1, -1);

        	if(rec_no > 0)
        	{
        		rec_no -= 1;
        		si.start = 0;
        		si.end = rec_no;
        	}
        }
        if(si == null || si.start == -1 || si.end == -1)
        {
            return words;
        }
        while(si.start <= si.end && ReadRecordS(ri, si.start, si.end, max_record) == true)
        {
            // ri.next minus si.start is the number of records in the block just read; e.g. 20 for
            // start 10 and next 30.
            int rec_size = ri.next-si.start;
            for(int i=0; i<rec_size && words.length()<999; i++)
            {
            	// Record i of the block begins at char i*mRecordCharSize, with the key in its
            	// first four chars and the word at offset 4.
            	int rec_loc = i*mRecordCharSize;
                root = ri.Records.substring(rec_loc,rec_loc+4);
                if(wildcard.Match(root.trim()))
                {
                    words += ri.Records.charAt(rec_loc+4);
                }
            }
            if(words.length() >= 999)
                break;
            si.start = ri.next;
        }
		return words;
	}
	/**
	 * Collects the char at offset 4 of every record whose text starts with data, in file order. It
	 * reads max_record records per block and stops at Array30IME.mMaxCandidate chars, returning ""
	 * when nothing matches.
	 */
	public String GetWordByRoot(String data, int max_record)
	{
		String words = "";
	
		RecordsInfo ri = new RecordsInfo(0,"");
		SearchInfo si = RootSearch(data);
		if(si == null || si.start == -1 || si.end == -1)
        {
            return words;
        }
		while(si.start <= si.end && ReadRecordS(ri, si.start, si.end, max_record) == true)
        {
            int rec_size = ri.next-si.start;
            for(int i=0; i<rec_size && words.length()<Array30IME.mMaxCandidate; i++)
            {
                words += ri.Records.charAt(4+mRecordCharSize*i);
            }
            if(words.length() >= Array30IME.mMaxCandidate)
                break;
            si.start = ri.next;
        }
		return words;
	}
    /**
     * WordSearch with index 0..0 finds the records whose first char equals data. Chars 1 to 4 of
     * each are trimmed into a key, and each key char is mapped through the map chosen by mRootMap,
     * with unmapped chars kept as they are. The keys are joined with " | " and returned as data
     * followed by " = " and the keys.
     */
    public String GetRootByWord(String data)
    {
        String root = "";
        SearchInfo si;

        si = WordSearch(data, 0, 0);
        if(si != null && si.start != -1 && si.end != -1)
        {
            String rec;
            String sr;

            for(int i=si.start; i<=si.end; i++)
            {
                rec = ReadRecord(i).substring(1,5).trim();
                sr = "";
                
                for(int x=0; x<rec.length(); x++)
                {
                	switch(mRootMap)
                	{
                	case ARRAY30_ROOT:
                		String r;
                		r = Array30IME.mArrayRootMap.get(""+rec.charAt(x));
                		if(r != null)
                		{
                			sr += r;
                		}
                		else
                			sr += rec.charAt(x);
                		break;
                	case PHONETIC_ROOT:
                		String pr;
                		pr = Array30IME.mPhoneticRootMap.get(""+rec.charAt(x));
                		if(pr != null)
                		{
                			sr += pr;
                		}
                		else
                			sr += rec.charAt(x);
                		break;
                	}
                }

                if(root.length() > 0)
                    root += " | "+sr;
                else
                    root = sr;

                // The loop breaks after processing start+6, so at most seven records are joined.
                if(i > (si.start+5))
                    break;
            }
            if(si.end-si.start > 4)
                Log.e(Tag, " found roots > 5, size="+(si.end-si.start+1));
        }
        return data+" = "+root;
    }

    /**
     * Replaces each char of data with the char GetWordByWord finds for it. The original char is
     * kept when the lookup returns anything other than exactly one char; e.g. "ab" with only "a"
     * in the table yields the mapped char for "a" followed by "b".
     */
    public String GetWordsByWords(String data)
    {
        String d;
        String r = "";
        String s;

        if(data.length() < 1)
        {
            return "";
        }
        for(int i=0; i<data.length(); i++)
        {
            s = ""+data.charAt(i);
            d = GetWordByWord(s);
            if(d.length() != 1)
            {
                r += s;
            }
            else
            {
                r += d;
            }
        }
        return r;
    }

    /**
     * Matches on the first char only and returns the char at offset 1 of the first matching
     * record, or "" when none matches. Further matches are only logged.
     */
    public String GetWordByWord(String data)
    {
        SearchInfo si;
        String word="";
        String d;

        si = WordSearch(data, 0, 0);
        if(si == null || si.start == -1 || si.end == -1)
        {
            return word;
        }
        else
        {
            if(si.start != si.end)
            {
                Log.e(Tag, "Get WordByWord count > 1: data="+data+" start="+si.start+" end="+si.end);
            }
            d = ReadRecord(si.start);
            word = d.substring(1,2);
        }
        return word;
    }
    /**
     * Reads records whose first char equals data, in order, and appends the char at offset 2 of
     * each to the current phrase. For example, records with "=A", "xB" and "=C" at offsets 1 and 2
     * give the list "AB", "C". It returns null, not an empty list, when data is not found, and the
     * list is capped at Array30IME.mMaxCandidate.
     */
    public ArrayList<CharSequence> GetAssocWord(String data)
    {
        SearchInfo si;
        ArrayList<CharSequence> assoc = new ArrayList<CharSequence>();
        String t = "";
        String rec;

        si = WordSearch(data, 0, 0);
        if(si == null || si.start == -1 || si.end == -1)
        {
            return null;
        }
        else
        {
            for(int i=si.start; i<=si.end; i++)
            {
                rec = ReadRecord(i);
                // '=' marks the first character of a new associated phrase
                if(rec.charAt(1) == '=')
                {
                	if(t.length() > 0)
                	{
                    	assoc.add(t);
                    	if(assoc.size() >= Array30IME.mMaxCandidate)
                    		break;
                	}
                	t = ""+rec.charAt(2);
                }
                else
                {
                	t += rec.charAt(2);
                }
            }
            if(t.length() > 0 && assoc.size() < Array30IME.mMaxCandidate)
        		assoc.add(t);
        }
        return assoc;
    }
    
    /**
     * The word index set here persists for later ReadWord calls. An empty file or an IO error
     * leaves the count at 0 and returns -1, -1.
     */
    public SearchInfo WordSearch(String data, int word_start, int word_end)
    {
        SearchInfo si;
        int rec_no=0;

        SetWordIndex(word_start, word_end);
        try
        {
			rec_no = (int)mFileHandle.length()/mRecordSize;
		}
        catch (IOException e)
		{
			Log.v("FileDB", e.getMessage());
		}
        si = new SearchInfo(-1, -1);

        if(rec_no > 0)
        {
            rec_no -= 1;
            WordSearchRange(si,0,rec_no,data);
        }
        return si;
    }

    /**
     * Assumes word slices are sorted ascending. Ranges of fewer than five records are scanned
     * linearly for the first and last exact match. Otherwise, when the middle record m matches,
     * the first match is sought in start..m and the last in m..end. When it does not match, the
     * search recurses into the half that can hold data, and m stays in both halves.
     */
    public void WordSearchRange(SearchInfo si, int start, int end, String data)
    {
        String rec;
        int c;
        int m;
        boolean found_start=false;

        if(end-start < 4)
        {
            for(int i=start; i<=end; i++)
            {
                rec = ReadWord(i);
                if(rec.compareTo(data) == 0)
                {
                    si.end = i;
                    if(found_start == false)
                    {
                        si.start = i;
                        found_start = true;
                    }
                }
            }
        }
        else
        {
            m = (start+end)/2;
            c = ReadWord(m).compareTo(data);

            if(c == 0)
            {
                WordSearchStart(si,start,m,data);
                WordSearchEnd(si,m,end,data);
            }
            else if(c > 0)
            {
                WordSearchRange(si,start,m,data);
            }
            else
            {
                WordSearchRange(si,m,end,data);
            }
        }
    }

    /**
     * Invariant: record end matches, since callers pass m as end. The range narrows toward the
     * lowest match, and with two records left, start is taken only if it matches; e.g. start 3 and
     * end 4 with record 3 not matching gives si.start 4.
     */
    public void WordSearchStart(SearchInfo si, int start, int end, String data)
    {
    	String rec;
        if(start == end)
        {
            si.start = start;
        }
        else if(end - start == 1)
        {
            rec = ReadWord(start);
            if(rec.compareTo(data) == 0)
                si.start = start;
            else
                si.start = end;
        }
        else
        {
            int m = (start+end)/2;
            rec = ReadWord(m);
            if(rec.compareTo(data) >= 0)
                WordSearchStart(si,start,m,data);
            else
                WordSearchStart(si,m,end,data);
        }
    }
    /**
     * Mirror of WordSearchStart: record start matches, and the range narrows toward the highest
     * match.
     */
    public void WordSearchEnd(SearchInfo si, int start, int end, String data)
    {
        String rec;

        if(start == end)
        {
            si.end = end;
        }
        else if(end - start == 1)
        {
            rec = ReadWord(end);
            if(rec.compareTo(data) == 0)
                si.end = end;
            else
                si.end = start;
        }
        else
        {
            int m = (start+end)/2;
            rec = ReadWord(m);
            if(rec.compareTo(data) <= 0)
                WordSearchEnd(si,m,end,data);
            else
                WordSearchEnd(si,start,m,data);
        }
    }
	/**
	 * A record matches when its whole text starts with data; e.g. "ab" matches records beginning
	 * "ab" and "abc".
	 */
	public SearchInfo RootSearch(String data)
	{
		SearchInfo si;
		int rec_no=0;

		try
		{
			rec_no = (int)mFileHandle.length()/mRecordSize;
		}
		catch (IOException e)
		{
			Log.v("FileDB", e.getMessage());
		}
		si = new SearchInfo(-1, -1);

		if(rec_no > 0)
		{
			rec_no -= 1;
			RootSearchRange(si,0,rec_no,data);
		}
		return si;
	}
	/**
	 * Splits the same way as WordSearchRange, comparing the first data.length() chars of the
	 * middle record with data to pick a half. It therefore needs records sorted by their leading
	 * chars and data no longer than a record.
	 */
	public void RootSearchRange(SearchInfo si, int start, int end, String data)
	{
		String rec;
		int c;
		int m;
		boolean found_start=false;

		if(end-start < 4)
		{
			for(int i=start; i<=end; i++)
			{
				rec = ReadRecord(i);
				if(rec.startsWith(data) == true)
				{
					si.end = i;
					if(found_start == false)
					{
						si.start = i;
						found_start = true;
					}
				}
			}
		}
		else
		{
			m = (start+end)/2;
			rec = ReadRecord(m);
			if(rec.startsWith(data) == true)
			{
				RootSearchStart(si,start,m,data);
				RootSearchEnd(si,m,end,data);
			}
			else
			{
				c = rec.substring(0,data.length()).compareTo(data);
				if(c >= 0)
					RootSearchRange(si,start,m,data);
				else
					RootSearchRange(si,m,end,data);
			}
		}
	}

	/**
	 * Invariant: record end starts with data. Only the first data.length() chars are compared, so
	 * every record sharing that prefix sorts as equal.
	 */
	public void RootSearchStart(SearchInfo si, int start, int end, String data)
	{
		String rec;
		if(start == end)
		{
			si.start = start;
		}
		else if(end - start == 1)
		{
			rec = ReadRecord(start);
			if(rec.startsWith(data) == true)
				si.start = start;
			else
				si.start = end;
		}
		else
		{
			int m = (start+end)/2;
			rec = ReadRecord(m).substring(0,data.length());
			if(rec.compareTo(data) >= 0)
				RootSearchStart(si,start,m,data);
			else
				RootSearchStart(si,m,end,data);
		}
	}
	/**
	 * Mirror of RootSearchStart: record start starts with data, and the search moves toward the
	 * last such record.
	 */
	public void RootSearchEnd(SearchInfo si, int start, int end, String data)
	{
		String rec;

		if(start == end)
		{
			si.end = end;
		}
		else if(end - start == 1)
		{
			rec = ReadRecord(end);
			if(rec.startsWith(data) == true)
				si.end = end;
			else
				si.end = start;
		}
		else
		{
			int m = (start+end)/2;
			rec = ReadRecord(m).substring(0,data.length());
			if(rec.compareTo(data) <= 0)
				RootSearchEnd(si,m,end,data);
			else
				RootSearchEnd(si,start,m,data);
		}
	}
}
