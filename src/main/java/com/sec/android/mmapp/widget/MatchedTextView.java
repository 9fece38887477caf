/*
 * Shows a line of text with the first case-insensitive occurrence of a search query highlighted.
 * The query is normalized first: runs of the characters in the bracket class collapse to one
 * space, and one leading space is dropped. The match is then colored and styled through spans. The
 * style is bold, or normal when ProductFeature.SUPPORT_LATEST_PHONE_UI is set. When there is no
 * query or no match, the plain text is set.
 */
package com.sec.android.mmapp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sec.android.mmapp.ProductFeature;
import com.sec.android.mmapp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchedTextView extends TextView {

    public MatchedTextView(Context context) {
        super(context);
    }

    public MatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(CharSequence text, String queryText) {
        // Null text becomes empty, so the matcher always has input.
        if (text == null) {
            text = "";
        }

        if (queryText != null) {
            Pattern p = Pattern.compile("[  ]+");
            Matcher m = p.matcher(queryText);
            // Example: the query "  rock  star" becomes " rock star", and the next step turns it
            // into "rock star". Trailing spaces are kept.
            String s = m.replaceAll(" ");
            if (s.startsWith(" ")) {
                s = s.substring(1);
            }
            // Pattern.quote makes regex metacharacters in the query match literally.
            Matcher match = Pattern.compile(Pattern.quote(s), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            int start = match.find() ? match.start() : -1;
            if (start != -1) {
                int query_text_color = getResources().getColor(R.color.matched_text_color);
                SpannableString span = new SpannableString(text);
                // With the text "Best Rock Star hits" and the query "rock star", start is 5 and
                // the span covers 5 to 14; only the first match is highlighted.
                span.setSpan(new ForegroundColorSpan(query_text_color), start, start + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(ProductFeature.SUPPORT_LATEST_PHONE_UI ? Typeface.NORMAL : Typeface.BOLD), start, start + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                super.setText(span);

                return;
            }
        }

        super.setText(text);
    }
}
