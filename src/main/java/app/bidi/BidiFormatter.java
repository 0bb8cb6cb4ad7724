/*
 * Wraps text so it displays correctly inside surrounding text whose direction, left-to-right or
 * right-to-left, is fixed per instance. The unicodeWrap methods judge the text's overall direction
 * with a TextDirectionHeuristicCompat. They may then add a leading mark, enclose the text in an
 * opening and closing character when its direction differs from the context, and add a trailing
 * mark. Mark choice also depends on the first or last strong character, found by the nested
 * DirectionalityEstimator, which walks the text by code point while counting explicit embedding
 * levels. Builder hands back one of two shared instances for default settings.
 */
package app.bidi;

import android.text.SpannableStringBuilder;

import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.Locale;

public final class BidiFormatter {
    /**
     * Builder.build compares against this by identity, so only this exact object lets it return a
     * shared instance.
     */
    static final TextDirectionHeuristicCompat DEFAULT_HEURISTIC = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
    /**
     * One-character marks placed around wrapped text: LRM_STRING in a left-to-right context,
     * RLM_STRING in a right-to-left one.
     */
    private static final String LRM_STRING = Character.toString('\u200e');
    private static final String RLM_STRING = Character.toString('\u200f');
    /**
     * Shared instances for the two context directions, both with flags 2, which turns stereo reset
     * on, and the default heuristic.
     */
    static final BidiFormatter LTR_INSTANCE = new BidiFormatter(false, 2, DEFAULT_HEURISTIC);
    static final BidiFormatter RTL_INSTANCE = new BidiFormatter(true, 2, DEFAULT_HEURISTIC);
    private final int flags;
    private final boolean isRtlContext;
    private final TextDirectionHeuristicCompat textDirectionHeuristic;

    public static final class Builder {
        private int builderFlags;
        private TextDirectionHeuristicCompat builderHeuristic;
        private boolean isRtlDefault;

        public Builder() {
            this.setDefaults(BidiFormatter.isRtlLocale(Locale.getDefault()));
        }

        private static BidiFormatter getInstance(boolean rtlContext) {
            return rtlContext ? BidiFormatter.RTL_INSTANCE : BidiFormatter.LTR_INSTANCE;
        }

        private void setDefaults(boolean rtlContext) {
            this.isRtlDefault = rtlContext;
            this.builderHeuristic = BidiFormatter.DEFAULT_HEURISTIC;
            this.builderFlags = 2;
        }

        public BidiFormatter build() {
            // With the values setDefaults leaves, this branch is taken and no new object is made;
            // a different heuristic object, even an equivalent one, would get a fresh instance.
            if (this.builderFlags == 2 && this.builderHeuristic == BidiFormatter.DEFAULT_HEURISTIC) {
                return Builder.getInstance(this.isRtlDefault);
            }
            return new BidiFormatter(this.isRtlDefault, this.builderFlags, this.builderHeuristic);
        }
    }

    static boolean isRtlLocale(Locale locale) {
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Cursor over a CharSequence whose index and lastChar change on every step, so an instance
     * serves one scan at a time. Results are Character directionality codes: 0 left-to-right, 1
     * and 2 right-to-left, 9 boundary neutral, 12 whitespace, 13 other neutral, 14 to 17 embedding
     * or override initiators, 18 pop.
     */
    private static class DirectionalityEstimator {
        /**
         * Caches Character.getDirectionality for each char below 1792; it is filled once in the
         * static block.
         */
        private static final byte[] directionalityTable = new byte[1792];
        private int index;
        private char lastChar;
        /**
         * When true, tags and entities count as one neutral unit; firstStrongDirection and
         * lastStrongDirection both pass false.
         */
        private final boolean isHtml;
        private final int length;
        private final CharSequence text;

        static {
            for (int i = 0; i < directionalityTable.length; i++) {
                directionalityTable[i] = Character.getDirectionality(i);
            }
        }

        DirectionalityEstimator(CharSequence text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            this.length = text.length();
        }

        private static byte getDirectionality(char c) {
            if (c < 1792) {
                return directionalityTable[c];
            }
            return Character.getDirectionality(c);
        }

        /**
         * Called after a ';' was consumed going backward. If '&' is found, index rests on it and
         * the entity counts as whitespace (12). Reaching the start or another ';' first restores
         * the ';' alone as other neutral (13). Example: in "a&amp;" from index 5 the scan passes
         * p, m and a, then stops on '&' at index 1.
         */
        private byte skipEntityBackward() {
            int initialIndex = this.index;
            while (true) {
                int i = this.index;
                if (i <= 0) {
                    break;
                }
                CharSequence charSequence = this.text;
                int prevIndex = i - 1;
                this.index = prevIndex;
                char charAt = charSequence.charAt(prevIndex);
                this.lastChar = charAt;
                if (charAt == '&') {
                    return 12;
                }
                if (charAt == ';') {
                    break;
                }
            }
            this.index = initialIndex;
            this.lastChar = ';';
            return 13;
        }

        /**
         * Consumes through the next ';' and reports whitespace (12); with no ';' it runs to the
         * end of the text and still reports 12.
         */
        private byte skipEntityForward() {
            char charAt;
            do {
                int i = this.index;
                if (i >= this.length) {
                    return 12;
                }
                CharSequence charSequence = this.text;
                this.index = i + 1;
                charAt = charSequence.charAt(i);
                this.lastChar = charAt;
            } while (charAt != ';');
            return 12;
        }

        /**
         * Called after a '>' was consumed going backward. It scans back to '<', jumping over
         * quoted runs so brackets inside quotes are ignored, and a found tag counts as whitespace
         * (12). Hitting the start or another unquoted '>' restores the '>' alone as other neutral
         * (13).
         */
        private byte skipTagBackward() {
            int initialIndex = this.index;
            while (true) {
                int i = this.index;
                if (i <= 0) {
                    break;
                }
                CharSequence charSequence = this.text;
                int prevIndex = i - 1;
                this.index = prevIndex;
                char charAt = charSequence.charAt(prevIndex);
                this.lastChar = charAt;
                if (charAt == '<') {
                    return 12;
                }
                if (charAt == '>') {
                    break;
                } else if (charAt == '\"' || charAt == '\'') {
                    // skip back to the opening quote
                    char quoted;
                    do {
                        int quoteIndex = this.index;
                        if (quoteIndex <= 0) {
                            break;
                        }
                        quoteIndex--;
                        this.index = quoteIndex;
                        quoted = this.text.charAt(quoteIndex);
                        this.lastChar = quoted;
                    } while (quoted != charAt);
                }
            }
            this.index = initialIndex;
            this.lastChar = '>';
            return 13;
        }

        /**
         * Forward mirror of skipTagBackward: a '>' outside quotes ends the tag as whitespace (12).
         * An unterminated tag restores index to just after the '<', which counts as other neutral
         * (13).
         */
        private byte skipTagForward() {
            int initialIndex = this.index;
            while (true) {
                int i = this.index;
                if (i < this.length) {
                    CharSequence charSequence = this.text;
                    this.index = i + 1;
                    char charAt = charSequence.charAt(i);
                    this.lastChar = charAt;
                    if (charAt == '>') {
                        return 12;
                    }
                    if (charAt == '\"' || charAt == '\'') {
                        // skip forward to the closing quote
                        while (true) {
                            int quoteIndex = this.index;
                            if (quoteIndex >= this.length) {
                                break;
                            }
                            this.index = quoteIndex + 1;
                            char quoted = this.text.charAt(quoteIndex);
                            this.lastChar = quoted;
                            if (quoted == charAt) {
                                break;
                            }
                        }
                    }
                } else {
                    this.index = initialIndex;
                    this.lastChar = '<';
                    return 13;
                }
            }
        }

        /**
         * Requires index > 0. A low surrogate is read with codePointBefore, stepping back two
         * chars for a full pair or one for a lone surrogate, and is never treated as markup.
         */
        byte previousDirectionality() {
            this.lastChar = this.text.charAt(this.index - 1);
            if (Character.isLowSurrogate(this.lastChar)) {
                int codePoint = Character.codePointBefore(this.text, this.index);
                this.index -= Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            this.index--;
            byte dir = getDirectionality(this.lastChar);
            if (this.isHtml) {
                char c = this.lastChar;
                if (c == '>') {
                    return skipTagBackward();
                }
                if (c == ';') {
                    return skipEntityBackward();
                }
            }
            return dir;
        }

        byte nextDirectionality() {
            this.lastChar = this.text.charAt(this.index);
            if (Character.isHighSurrogate(this.lastChar)) {
                int codePoint = Character.codePointAt(this.text, this.index);
                this.index += Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            this.index++;
            byte dir = getDirectionality(this.lastChar);
            if (this.isHtml) {
                char c = this.lastChar;
                if (c == '<') {
                    return skipTagForward();
                }
                if (c == '&') {
                    return skipEntityForward();
                }
            }
            return dir;
        }

        /**
         * Returns -1 if the first strong character is left-to-right, 1 if right-to-left, and 0 if
         * none decides. A strong character outside any embedding returns at once. Initiators raise
         * embeddingLevel and record a direction, a pop lowers it and clears that direction, and
         * boundary neutrals are ignored. Any other character found inside an embedding stops the
         * loop, keeping its level in firstEmbeddingLevel. Example: initiator 16 then a letter of
         * type 0 gives level 1 and embeddingDirection 1, so the result is 1, the embedding's
         * direction rather than the letter's.
         */
        int firstDirectionality() {
            this.index = 0;
            int embeddingDirection = 0;
            int embeddingLevel = 0;
            int firstEmbeddingLevel = 0;
            while (this.index < this.length && firstEmbeddingLevel == 0) {
                byte dir = nextDirectionality();
                if (dir != 0) {
                    if (!(dir == 1 || dir == 2)) {
                        if (dir == 9) {
                            continue;
                        } else {
                            switch (dir) {
                                case 14:
                                case 15:
                                    embeddingLevel++;
                                    embeddingDirection = -1;
                                    continue;
                                case 16:
                                case 17:
                                    embeddingLevel++;
                                    embeddingDirection = 1;
                                    continue;
                                case 18:
                                    embeddingLevel--;
                                    embeddingDirection = 0;
                                    continue;
                            }
                        }
                    } else if (embeddingLevel == 0) {
                        return 1;
                    }
                } else if (embeddingLevel == 0) {
                    return -1;
                }
                firstEmbeddingLevel = embeddingLevel;
            }
            if (firstEmbeddingLevel == 0) {
                return 0;
            }
            if (embeddingDirection != 0) {
                return embeddingDirection;
            }
            // walk back to find the embedding that opened the first strong character
            while (this.index > 0) {
                switch (previousDirectionality()) {
                    case 14:
                    case 15:
                        if (firstEmbeddingLevel == embeddingLevel) {
                            return -1;
                        }
                        break;
                    case 16:
                    case 17:
                        if (firstEmbeddingLevel == embeddingLevel) {
                            return 1;
                        }
                        break;
                    case 18:
                        embeddingLevel++;
                        continue;
                    default:
                        continue;
                }
                embeddingLevel--;
            }
            return 0;
        }

        /**
         * Same codes as firstDirectionality, for the last strong character. Going backward a pop
         * opens an embedding, so it raises embeddingLevel, and an initiator closes one. The first
         * non-boundary character inside an embedding records lastEmbeddingLevel, and the initiator
         * reached at that level decides. Example: 16, letter of type 0, pop: the pop makes 1, the
         * letter records 1, and the 16 returns 1.
         */
        int lastDirectionality() {
            this.index = this.length;
            int embeddingLevel = 0;
            int lastEmbeddingLevel = 0;
            while (this.index > 0) {
                byte dir = previousDirectionality();
                switch (dir) {
                    case 0:
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        if (lastEmbeddingLevel == 0) {
                            lastEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case 1:
                    case 2:
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        if (lastEmbeddingLevel == 0) {
                            lastEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case 9:
                        break;
                    case 14:
                    case 15:
                        if (lastEmbeddingLevel == embeddingLevel) {
                            return -1;
                        }
                        embeddingLevel--;
                        break;
                    case 16:
                    case 17:
                        if (lastEmbeddingLevel == embeddingLevel) {
                            return 1;
                        }
                        embeddingLevel--;
                        break;
                    case 18:
                        embeddingLevel++;
                        break;
                    default:
                        if (lastEmbeddingLevel == 0) {
                            lastEmbeddingLevel = embeddingLevel;
                        }
                        break;
                }
            }
            return 0;
        }
    }

    BidiFormatter(boolean isRtlContext, int flags, TextDirectionHeuristicCompat heuristic) {
        this.isRtlContext = isRtlContext;
        this.flags = flags;
        this.textDirectionHeuristic = heuristic;
    }

    private static int firstStrongDirection(CharSequence str) {
        return new DirectionalityEstimator(str, false).firstDirectionality();
    }

    private static int lastStrongDirection(CharSequence str) {
        return new DirectionalityEstimator(str, false).lastDirectionality();
    }

    /**
     * Builds from the current default locale on every call, returning LTR_INSTANCE or RTL_INSTANCE
     * rather than a new object.
     */
    public static BidiFormatter getDefaultInstance() {
        return new Builder().build();
    }

    /**
     * A left-to-right context needs LRM when the text is right-to-left overall or ends with a
     * right-to-left character. A right-to-left context needs RLM when the text is left-to-right or
     * ends left-to-right. For empty text lastStrongDirection gives 0, so only isRtl decides.
     */
    private String getTrailingMark(CharSequence str, TextDirectionHeuristicCompat contextDirectionHeuristicToUse) {
        boolean isRtl = contextDirectionHeuristicToUse.isRtl(str, 0, str.length());
        if (!this.isRtlContext && (isRtl || lastStrongDirection(str) == 1)) {
            return LRM_STRING;
        }
        if (!this.isRtlContext) {
            return "";
        }
        if (!isRtl || lastStrongDirection(str) == -1) {
            return RLM_STRING;
        }
        return "";
    }

    /**
     * Same decision as getTrailingMark, but made from the first strong character instead of the
     * last.
     */
    private String getLeadingMark(CharSequence str, TextDirectionHeuristicCompat contextDirectionHeuristicToUse) {
        boolean isRtl = contextDirectionHeuristicToUse.isRtl(str, 0, str.length());
        if (!this.isRtlContext && (isRtl || firstStrongDirection(str) == 1)) {
            return LRM_STRING;
        }
        if (!this.isRtlContext) {
            return "";
        }
        if (!isRtl || firstStrongDirection(str) == -1) {
            return RLM_STRING;
        }
        return "";
    }

    public boolean getStereoReset() {
        return (this.flags & 2) != 0;
    }

    public CharSequence unicodeWrap(CharSequence str) {
        return unicodeWrapWith(str, this.textDirectionHeuristic, true);
    }

    /**
     * Returns null for null input. The heuristic sets isRtl once, and the mark helpers get the
     * fixed RTL or LTR heuristic that matches it. Example: with LTR_INSTANCE and text judged
     * right-to-left, the result is LRM, char 8235, the text, char 8236 and LRM, four chars longer
     * than the input. The leading mark needs stereo reset as well as isolate.
     */
    public CharSequence unicodeWrapWith(CharSequence str, TextDirectionHeuristicCompat heuristic, boolean isolate) {
        if (str == null) {
            return null;
        }
        boolean isRtl = heuristic.isRtl(str, 0, str.length());
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (getStereoReset() && isolate) {
            result.append(getLeadingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
        }
        // Text matching the context direction is appended unenclosed; otherwise isRtl picks the
        // opening char and a fixed closing char follows.
        if (isRtl != this.isRtlContext) {
            result.append(isRtl ? (char) 8235 : 8234);
            result.append(str);
            result.append((char) 8236);
        } else {
            result.append(str);
        }
        if (isolate) {
            result.append(getTrailingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
        }
        return result;
    }

    /**
     * The String variants call toString on the builder's result, so no spans survive.
     */
    public String unicodeWrapString(String str) {
        return unicodeWrapStringWith(str, this.textDirectionHeuristic, true);
    }

    public String unicodeWrapStringWith(String str, TextDirectionHeuristicCompat heuristic, boolean isolate) {
        if (str == null) {
            return null;
        }
        return unicodeWrapWith(str, heuristic, isolate).toString();
    }
}
