/*
 * Checks that MatchedTextView.setText(text, query) colours the first case-insensitive match of the
 * query with the matched_text_color resource. It also checks that span offsets stay in the
 * original string when lowercasing changes its length, and that plain text is left when nothing
 * matches.
 */
package com.sec.android.mmapp;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.sec.android.mmapp.widget.MatchedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MatchedTextViewTest {
    @Test
    public void highlightsTheFirstMatchOfTheQuery() {
        MatchedTextView view = new MatchedTextView(RuntimeEnvironment.getApplication());
        // The query's leading spaces are ignored and case does not matter, so only "Blue" at 0..4
        // is spanned; the later "blue" at 10..14 gets no span.
        view.setText("Blue Bird blue", "  BLUE");
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(4, text.getSpanEnd(spans[0]));
        assertEquals(view.getResources().getColor(R.color.matched_text_color), spans[0].getForegroundColor());

        // the dotted capital I lowercases to two chars; the highlight still covers "stan"
        view.setText("\u0130stanbul", "STAN");
        text = (Spanned) view.getText();
        spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // "stan" starts at index 1 of the original string and ends at 5, even though the
        // lowercased form is one char longer.
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));

        view.setText("Blue Bird", "green");
        assertEquals("Blue Bird", view.getText().toString());
        // With no match the view holds an unspanned CharSequence rather than a Spanned.
        assertFalse(view.getText() instanceof Spanned);
    }
}
