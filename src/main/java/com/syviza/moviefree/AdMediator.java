package com.syviza.moviefree;

import java.util.Arrays;
import java.util.List;

//AdMediator.java holds the ad settings and the word censoring

    public class AdMediator {

    public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    public final static int INTERVAL = 1800;

    public static List<String> censoredWords = Arrays.asList("fuck", "shit", "ass", "sex", "xxx", "porn", "anal", "erotic",
            "dick", "cock", "penis", "lust", "playboy", "penthouse");
    public final static String REPLACEMENT = "*";

    /**
     * Masks each listed word in strText with one REPLACEMENT per letter. For example, "sexy"
     * becomes "***y".
     */
    public static String doCensor(String strText) {

        //censor certain words
        for(String curWord : censoredWords)
        {
            // Matching is case-sensitive and also hits inside longer words, so "class" becomes
            // "cl***".
            if(strText.contains(curWord)) {
                int intChars = curWord.length();
                String strAsterix = "";
                for(int i = 0; i < intChars; i++)
                {
                    strAsterix = REPLACEMENT + strAsterix;
                }
                strText = strText.replaceAll(curWord, strAsterix);
            }
        }

        return strText;
    }
}
