/*
 * Turns a typed query of roots mixed with '?' and '*' into a list of patterns, then tests record
 * keys against them, where '?' stands for one root and '*' for zero to three. Parse must run
 * first. It stores the query in mData, sets mHasOneRoot through CheckOneRoot and fills mPattern,
 * which Match and GetHeadingRoot then read. Expanded patterns longer than four chars are dropped,
 * and only a fixed set of query shapes is expanded.
 */
package cwy.android.array30ime;

import android.util.Log;

import java.util.ArrayList;

public class Wildcard
{
    final String Tag = "wildcard";
    final boolean DEBUG = false;
    final int UNKNOWN=0;
    final int ROOT=1;
    final int WILDCARD=2;
    final int TYPE_NORMAL=0;
    final int TYPE_MATCH_FIRST=1;
    final int TYPE_MATCH_LAST=2;
    final int TYPE_CONTAIN=3;
    /**
     * Set by CheckOneRoot; Match returns false while it is false, including before any Parse.
     */
    boolean mHasOneRoot;
    boolean mPureFirstRoot;
    ArrayList<CharSequence> mPattern;
    int mType;
    String mData;

    public Wildcard()
    {
        mPattern = new ArrayList<CharSequence>();
    }
    /**
     * True when data has the length of some pattern and equals it at each position where the
     * pattern is not '?'; e.g. "a?c" matches "abc" but not "ab" or "abcd".
     */
    public boolean Match(String data)
    {
        if(mHasOneRoot == false)
        {
            Log.e(Tag, "wildcard match error, no root");
            return false;
        }
        int data_len = data.length();
        for(int i=0; i<mPattern.size(); i++)
        {
            CharSequence pattern = mPattern.get(i);
            if(pattern.length() == data_len)
            {
                int j;
                for(j=0; j<data_len; j++)
                {
                    if(pattern.charAt(j) == '?')
                        continue;
                    if(pattern.charAt(j) != data.charAt(j))
                        break;
                }
                if(j >= data_len)
                    return true;
            }
        }
        return false;
    }
    /**
     * Returns the literal chars before the first '?' or '*'; e.g. "ab?c" gives "ab" and "*ab"
     * gives "". FileDB uses it to narrow its scan to records with that prefix.
     */
    public String GetHeadingRoot()
    {
        String r = "";
        for(int i=0; i<mData.length(); i++)
        {
            if(mData.charAt(i) != '?' && mData.charAt(i) != '*')
                r += mData.charAt(i);
            else
                break;
        }
        return r;
    }
    /**
     * Resets the flag on every call, so a new query never keeps the previous result. It is true
     * when mData has at least one char other than '?' and '*'.
     */
    public boolean CheckOneRoot()
    {
        mHasOneRoot = false;
        for(int i=0; i<mData.length(); i++)
        {
            if(mData.charAt(i) != '?' && mData.charAt(i) != '*')
            {
                mHasOneRoot = true;
                break;
            }
        }
        return mHasOneRoot;
    }
    /**
     * Builds a shape string and root groups from the query; e.g. "a*b" gives Pattern "010" with
     * Root "a" and "b". A '?' joins the current root group, so "a?*" gives "01" with Root[0] "a?".
     */
    public void Parse(String data)
    {
        int LastType;
        String Pattern;
        Pattern="";
        boolean hasRoot=false;
        int RootIndex;
        String []Root = new String[2];
        // Expansions tried for each '*': zero to three '?', each standing for one root.
        String [] WildPattern = new String[4];

        mPureFirstRoot = false;
        LastType=UNKNOWN;
        RootIndex = 0;
        mData = data;
        mPattern.clear();
        Root[0] = "";
        Root[1] = "";
        WildPattern[0] = "";
        WildPattern[1] = "?";
        WildPattern[2] = "??";
        WildPattern[3] = "???";
        if(CheckOneRoot() == true)
        {
            // Pattern describes the input shape: "0" for a run of roots/'?', "1" for a run of '*'
            for(int i=0; i<data.length(); i++)
            {
                char c = data.charAt(i);
                if(c != '*')
                {
                    if(c != '?')
                        hasRoot = true;
                    if(LastType != ROOT)
                        Pattern += "0";
                    LastType=ROOT;
                    // Root holds only two groups, as do the shapes supported below. A third group
                    // is not kept, and its shape leaves mPattern empty.
                    if(RootIndex < 2)
                        Root[RootIndex] += c;
                }
                else
                {
                    if(LastType != WILDCARD)
                    {
                        // A '*' after a run of roots closes that group, so later literals go into
                        // the next group.
                        if(LastType == ROOT)
                            RootIndex++;
                        Pattern += "1";
                        LastType = WILDCARD;
                    }
                }
            }
            if(hasRoot == false)
                return;
            // A query with no '*' becomes one pattern exactly as typed, whatever its length.
            if(Pattern.compareTo("0") == 0)
            {
                mPattern.add(Root[0]);
                return;
            }
            String Result;
            String tmp;
            Result = "";
            if(Pattern.compareTo("10") == 0)
            {
                // Example: "*ab" gives "ab", "?ab" and "??ab"; "???ab" has five chars and is
                // dropped.
                for(int i=0; i<4; i++)
                {
                    tmp = WildPattern[i]+Root[0];
                    if(tmp.length() < 5)
                    {
                        // Result holds every added pattern followed by ';', so each pattern is
                        // added only once.
                        if(Result.contains(tmp+";") == false)
                        {
                            mPattern.add(tmp);
                            Result += tmp+";";
                        }
                    }
                }
                return;
            }
            if(Pattern.compareTo("01") == 0)
            {
                for(int i=0; i<4; i++)
                {
                    tmp = Root[0]+WildPattern[i];
                    if(tmp.length() < 5)
                    {
                        if(Result.contains(tmp+";") == false)
                        {
                            mPattern.add(tmp);
                            Result += tmp+";";
                        }
                    }
                }
                return;
            }
            if(Pattern.compareTo("010") == 0)
            {
                for(int i=0; i<4; i++)
                {
                    tmp = Root[0]+WildPattern[i]+Root[1];
                    if(tmp.length() < 5)
                    {
                        if(Result.contains(tmp+";") == false)
                        {
                            mPattern.add(tmp);
                            Result += tmp+";";
                        }
                    }
                }
                return;
            }
            // The two expansions must total at most three '?' for a one-char root; e.g. "*a*"
            // gives ten patterns, including "a", "?a?" and "???a".
            if(Pattern.compareTo("101") == 0)
            {
                for(int i=0; i<4; i++)
                {
                    for(int j=0; j<4; j++)
                    {
                        tmp = WildPattern[i]+Root[0]+WildPattern[j];
                        if(tmp.length() < 5)
                        {
                            if(Result.contains(tmp+";") == false)
                            {
                                mPattern.add(tmp);
                                Result += tmp+";";
                            }
                        }
                    }
                }
                return;
            }
            // Example: "a*b*" gives "ab", "ab?", "ab??", "a?b", "a?b?" and "a??b", all within four
            // chars.
            if(Pattern.compareTo("0101") == 0)
            {
                for(int i=0; i<4; i++)
                {
                    for(int j=0; j<4; j++)
                    {
                        tmp = Root[0]+WildPattern[i]+Root[1]+WildPattern[j];
                        if(tmp.length() < 5)
                        {
                            if(Result.contains(tmp+";") == false)
                            {
                                mPattern.add(tmp);
                                Result += tmp+";";
                            }
                        }
                    }
                }
                return;
            }
            if(Pattern.compareTo("1010") == 0)
            {
                for(int i=0; i<4; i++)
                {
                    for(int j=0; j<4; j++)
                    {
                        tmp = WildPattern[i]+Root[0]+WildPattern[j]+Root[1];
                        if(tmp.length() < 5)
                        {
                            if(Result.contains(tmp+";") == false)
                            {
                                mPattern.add(tmp);
                                Result += tmp+";";
                            }
                        }
                    }
                }
                return;
            }
            // Reached for any other shape, such as "01010" from "a*b*c". mPattern stays empty, so
            // Match then returns false for every key.
            Log.e(Tag, "pattern="+Pattern+" do not handle this pattern");
        }
        else
            Log.e(Tag, "wildcard parse error, no root");
    }
}
