/*
 * Maps school grade codes to an ordered enum of grades, each with a short code, a display name and
 * a position index. It also turns a sorted list of grade codes into one readable label. One code
 * gives its display name. A run of consecutive grades gives a range. Two scattered codes are
 * paired, and three or more become a list with a final "and". The label helpers share one rule: a
 * grade's index must equal its position in values(), because the range check looks grades up in
 * that array by index.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Grade Level Class
 **/
public class GradeLevelEnum {

    /**
     * Each constant's index equals its declaration position (PRE_K 0 through OTHER 14), and
     * getLastContinuousSegmentGradeLevelIndex relies on this when it reads values()[index];
     * reordering or renumbering constants would break range detection.
     */
    public enum GradeLevelType {
        PRE_K(0, "Pre-K", "Pre-K"),
        K(1, "K", "Kindergarten"),
        FIRST(2,"1","1st Grade"),
        SECOND(3, "2","2nd Grade"),
        THIRD(4,"3","3rd Grade"),
        FOURTH(5,"4","4th Grade"),
        FIFTH(6,"5", "5th Grade"),
        SIXTH(7,"6", "6th Grade"),
        SEVENTH(8,"7", "7th Grade"),
        EIGHTH(9,"8", "8th Grade"),
        NINTH(10,"9", "9th Grade"),
        TENTH(11,"10", "10th Grade"),
        ELEVENTH(12,"11","11th Grade"),
        TWELFTH(13,"12","12th Grade"),
        OTHER(14,"other","Other");

        private String mCode;
        private String mDisplayName;
        private int mIndex;
        /**
         * Sentinel returned by the range helpers when the first code is unknown or the codes are
         * not consecutive.
         */
        private static final int INDEX_NOT_FOUND = -1;

        GradeLevelType(int idx, String code, String displayName) {
            this.mIndex = idx;
            this.mCode = code;
            this.mDisplayName = displayName;
        }

        public String getCode() {
            return mCode;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getIndex() {
            return mIndex;
        }

        /**
         * Orders by index, so PRE_K is before K and everything is before OTHER; a null argument
         * throws NullPointerException.
         */
        public static boolean isGradeTypeBefore(GradeLevelType grade1, GradeLevelType grade2) {
            return grade1.getIndex() < grade2.getIndex();
        }

        /**
         * Unknown codes come back unchanged, e.g. "K" gives "Kindergarten" but "13" gives "13".
         */
        public static String getSingularGradeString(String code) {
            GradeLevelType gradeType = getGradeLevelTypeForCode(code);
            if (gradeType == null) {
                return code;
            } else {
                return gradeType.getDisplayName();
            }
        }

        /**
         * Linear, case-sensitive scan of all constants; "pre-k" or a null code matches nothing and
         * returns null.
         */
        public static GradeLevelType getGradeLevelTypeForCode(String code) {
            for (GradeLevelType gradeType : GradeLevelType.values()) {
                if (gradeType.getCode().equals(code)) {
                    return gradeType;
                }
            }
            return null;
        }

        /**
         * Reads only the first entry, so the list must be non-empty; the caller only reaches this
         * with two or more codes.
         */
        private static int getFirstContinuousSegmentGradeLevelIndex(List<String> sortedGradeCodes) {

            GradeLevelType firstGradeType = getGradeLevelTypeForCode(sortedGradeCodes.get(0));
            if (firstGradeType == null){
                return INDEX_NOT_FOUND;
            }
            return firstGradeType.getIndex();
        }

        /**
         * Returns last continuous grade or INDEX_NOT_FOUND if there there is none
         */
        private static int getLastContinuousSegmentGradeLevelIndex(List<String> sortedGradeCodes, int firstIndex) {

            if (firstIndex == INDEX_NOT_FOUND) {
                return INDEX_NOT_FOUND;
            }

            int lastGradeLevelIndex = INDEX_NOT_FOUND;
            GradeLevelType[] gradeLevelValues = GradeLevelType.values();
            // Each later code must equal the constant exactly i places after the first, e.g.
            // ["3","4","5"] starts at THIRD (4), expects values()[5] "4" and values()[6] "5", and
            // returns 6.
            for (int i = 1; i < sortedGradeCodes.size(); i++) {
                lastGradeLevelIndex = i + firstIndex;
                GradeLevelType expectedGradeType = gradeLevelValues[lastGradeLevelIndex];
                // Any gap ends the check, e.g. ["3","5"] expects "4" at position 1 and returns
                // INDEX_NOT_FOUND.
                if (!sortedGradeCodes.get(i).equals(expectedGradeType.getCode())) {
                    lastGradeLevelIndex = INDEX_NOT_FOUND;
                    break;
                }
            }
            return lastGradeLevelIndex;
        }

        /**
         * Given a sorted list of grade codes, produces a display string for them.
         */
        public static String getCodesStringForSortedGradeCodes(List<String> sortedGradeCodes, Context context) {
            GradeLevelType[] gradeLevelValues = GradeLevelType.values();
            if (sortedGradeCodes == null || sortedGradeCodes.isEmpty()) {
                return null;
            }
            // A single code uses its full display name rather than the short code.
            if (sortedGradeCodes.size() == 1) {
                return getSingularGradeString(sortedGradeCodes.get(0));
            }

            int firstGradeLevelIndex = getFirstContinuousSegmentGradeLevelIndex(sortedGradeCodes);
            int lastGradeLevelIndex = getLastContinuousSegmentGradeLevelIndex(sortedGradeCodes, firstGradeLevelIndex);
            // Both ends found means every code in the list is consecutive, since the last index is
            // only kept when no gap was hit.
            if (firstGradeLevelIndex != INDEX_NOT_FOUND && lastGradeLevelIndex != INDEX_NOT_FOUND) {
                // then we have a continuous segment!
                String firstCode = gradeLevelValues[firstGradeLevelIndex].getCode();
                String lastCode = gradeLevelValues[lastGradeLevelIndex].getCode();
                // A run ending at OTHER is shown as ending at 12, e.g. ["11","12","other"] yields
                // first "11" and last "12".
                if (lastCode.equals("other")) {
                    lastCode = TWELFTH.getCode();
                }
                return context.getString(R.string.prompt_grade_continuous_codes, firstCode, lastCode);
            } else if (sortedGradeCodes.size() == 2) {
                return context.getString(R.string.prompt_grade_two_codes, sortedGradeCodes.get(0), sortedGradeCodes.get(1));
            } else {
                return get3PlusNonContinuousGradeCodesString(context, sortedGradeCodes);
            }
        }

        /**
         * Writes the prompt_grades prefix and a space, then the first code as is, each middle code
         * through the separator template, and the last code through the "and" template;
         * ["1","3","5"] gives prefix, "1", separator("3"), separator_and("5").
         */
        private static String get3PlusNonContinuousGradeCodesString(Context context, List<String> sortedGradeCodes) {
            Iterator<String> gradeCodeIterator = sortedGradeCodes.iterator();
            StringBuilder gradesString = new StringBuilder();
            gradesString.append(context.getString(R.string.prompt_grades) + " ");
            // Guards the first append, though callers only pass three or more codes here.
            if (gradeCodeIterator.hasNext()) {
                gradesString.append(gradeCodeIterator.next());
            }
            while (gradeCodeIterator.hasNext()) {
                String gradeCode = gradeCodeIterator.next();
                if (gradeCodeIterator.hasNext()) {
                    // add a comma separator
                    gradesString.append(context.getString(R.string.prompt_grade_codes_separator, gradeCode));
                } else {
                    // add the final "and" separator
                    gradesString.append(context.getString(R.string.prompt_grade_codes_separator_and, gradeCode));
                }
            }
            return gradesString.toString();
        }
    }
}
