package com.torlano.funny.tools;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/**
 * Reshapes Arabic text into its contextual presentation forms (initial, medial, final, isolated,
 * lam-alef ligatures) for fonts that do not shape it. Other text comes back unchanged.
 */
public class ArabicUtilities {

    /**
     * LENGTH_GROW_SHRINK lets the result differ in length from the input: a lam and alef pair
     * becomes one ligature character.
     */
    private static final ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE
            | ArabicShaping.TEXT_DIRECTION_LOGICAL | ArabicShaping.LENGTH_GROW_SHRINK);

    public static String reshapeSentence(String sentence) {
        if (sentence == null)
            return null;
        try {
            return shaping.shape(sentence);
        } catch (ArabicShapingException e) {
            // On a shaping error the input comes back as is.
            return sentence;
        }
    }
}
