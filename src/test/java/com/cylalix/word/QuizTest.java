/*
 * Drives the Test quiz screen opened from grid cell 2. An answer is given by checking a radio
 * button and pressing next. The right meaning is looked up in the word table for the word on
 * screen, so the tests work whichever word the quiz picks. After a wrong answer exactly one option
 * is expected to turn red, and it must carry the right meaning. A right answer shows one toast and
 * clears both the check and the red mark.
 */
package com.cylalix.word;

import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylalix.word.kaoyan.R;

import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class QuizTest extends AppTestBase {
    /**
     * Radio button ids in display order; option(i) indexes this array, so i runs from 0 to 3.
     */
    private static final int[] OPTIONS = {R.id.radioa, R.id.radiob, R.id.radioc, R.id.radiod};

    private Test quiz;

    private RadioButton option(int i) {
        return (RadioButton) quiz.findViewById(OPTIONS[i]);
    }

    private String rightMeaning() {
        String word = ((TextView) quiz.findViewById(R.id.word)).getText().toString();
        // Takes the first row, so it assumes the word appears once in the table.
        return query("select meaning from word where word = ?", word).get(0);
    }

    /** An option that is not the right meaning. */
    private int wrongOption() {
        // Returns the first option whose text differs from the right meaning; the loop has no
        // upper bound, so callers use it only where such an option exists.
        for (int i = 0; ; i++) {
            if (!option(i).getText().toString().equals(rightMeaning())) {
                return i;
            }
        }
    }

    private int redOption() {
        int red = -1;
        for (int i = 0; i < 4; i++) {
            if (option(i).getCurrentTextColor() == Color.RED) {
                // A second red option fails this assert. A return of -1 therefore means no option
                // is red, and any other value is the only red one.
                assertEquals(-1, red);
                red = i;
            }
        }
        return red;
    }

    private void answer(int i) {
        option(i).setChecked(true);
        // Checking a button on its own answers nothing; pressing next submits the checked option.
        quiz.findViewById(R.id.next).performClick();
    }

    @org.junit.Test
    public void rightAnswerMovesOnAndAWrongOneShowsTheRightOptionFirst() {
        startMain();
        clickCell(2);
        quiz = openStarted(main, Test.class);
        RadioGroup group = (RadioGroup) quiz.findViewById(R.id.radioGroup1);

        String meaning = rightMeaning();
        answer(wrongOption());
        int right = redOption();
        assertEquals(meaning, option(right).getText().toString());
        // The check survives a wrong answer, which shows the quiz stayed on the same question.
        assertNotEquals(-1, group.getCheckedRadioButtonId());

        int toasts = ShadowToast.shownToastCount();
        answer(right);
        // Exactly one toast is expected for the right answer.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(-1, group.getCheckedRadioButtonId());
        assertEquals(-1, redOption());

        // the next question starts fresh: a wrong answer shows the right option again
        answer(wrongOption());
        assertEquals(rightMeaning(), option(redOption()).getText().toString());
        answer(wrongOption());
        assertEquals(-1, group.getCheckedRadioButtonId());
        assertEquals(-1, redOption());
    }

    @org.junit.Test
    public void aOneWordTableStillAsksAndMovesOn() {
        startMain();
        // Leaves only 'bias', so all four options are filled with its meaning.
        execSQL("delete from word where word != 'bias'");
        clickCell(2);
        quiz = openStarted(main, Test.class);
        assertEquals("bias", ((TextView) quiz.findViewById(R.id.word)).getText().toString());
        for (int i = 0; i < 4; i++) {
            assertEquals("n. 偏见；偏向", option(i).getText().toString());
        }
        answer(0);
        // Options with the same text cannot be told apart, so option 0 may have been taken as
        // wrong; in that case the red option is the right one and is answered next.
        if (redOption() != -1) { // option 0 was a wrong one with the same text
            answer(redOption());
        }
        assertEquals(-1, ((RadioGroup) quiz.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
    }
}
