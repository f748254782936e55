/*
 * An edit text whose single input filter rejects any typed or pasted text that contains emoji-like
 * characters.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class NoEmojiEditText extends AppCompatEditText {

    public NoEmojiEditText(Context context) {
        super(context);
        init();
    }

    public NoEmojiEditText(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public NoEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // setFilters replaces the view's filter array with this single filter.
        setFilters(new InputFilter[]{new EmojiExcludeFilter()});
    }

    /**
     * Scans the inserted range from start to end. If any char is a UTF-16 surrogate, as every
     * character beyond the Basic Multilingual Plane uses, or falls in the Unicode Other Symbol
     * category, the whole insertion becomes an empty string. Returning null keeps the insertion
     * unchanged.
     */
    private class EmojiExcludeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {


            for (int index = start; index < end; index++) {

                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }

            return null;
        }
    }
}
