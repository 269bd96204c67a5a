package net.braretro.androidvpn.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSUtils
{
    /**
     * Counts non-overlapping matches, so "aa" in "aaaa" gives 2.
     */
    public static int countMatches(String patrn, String text)
    {
        Pattern pattern = Pattern.compile(patrn);
        Matcher matcher = pattern.matcher(text);
        int i = 0;

        while (matcher.find())
        {
            i++;
        }

        return i;
    }

}
