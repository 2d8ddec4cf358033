package com.jalvelio.ui;

import com.google.common.base.CharMatcher;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberDocument extends PlainDocument {
    private int maxLen;

    /**
     * Create numeric doc
     * @param maxLen if positive, then no more than this many chars can be entered
     * (otherwise no max)
     */
    public NumberDocument(final int maxLen) {
        this.maxLen = maxLen;
    }

    @Override
    public void insertString(final int pos, final String str, final AttributeSet attributeSet) throws BadLocationException {
        // Empty strings pass straight to the superclass. An insert containing any non-digit is
        // rejected whole, as is one that would exceed maxLen; it is never truncated.
        if(str.length()>0){
            if(!CharMatcher.inRange('0', '9').matchesAllOf(str)) {
                return;
            }
            if(maxLen  >  0)  {
                // For example, with maxLen 4 and a current length of 3, inserting "12" is refused.
                if ((getLength() + str.length())  >  maxLen) {
                    return;
                }
            }
        }
        super.insertString(pos, str, attributeSet);
    }
}
