package net.braretro.androidvpn.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{
    /**
     * Выполняет поиск патерна в тексте
     *
     * @param patrn регулярное выражение
     * @param text  искомый текст
     * @return всего совпадений в тексте
     */
    public static int countMatches(String patrn, String text)
    {
        // The pattern is compiled on every call, and an invalid one throws PatternSyntaxException.
        // Matches are counted without overlap, so "aa" in "aaaa" gives 2.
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
