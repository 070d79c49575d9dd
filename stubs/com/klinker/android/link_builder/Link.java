// Stand-in for Link Builder's Link (com.klinker.android:link_builder, not served here): the text to turn
// into a link, how it looks and what a click does.
package com.klinker.android.link_builder;

public class Link {

    final String text;
    int textColor;
    boolean underlined = true;
    OnClickListener clickListener;

    public Link(String text) {
        this.text = text;
    }

    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    /**
     * A pressed link is marked by the TextView's own selection highlight (LinkMovementMethod), so the
     * colour is not kept.
     */
    public Link setTextColorOfHighlightedLink(int textColor) {
        return this;
    }

    public Link setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onClick(String clickedText);
    }
}
