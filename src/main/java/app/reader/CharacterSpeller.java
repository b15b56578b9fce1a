/*
 * Spells out the text of the currently focused accessibility node, giving one spoken name per
 * character or emoji cluster. speakFocusedText finds the focused node and getNodeText picks its
 * first non-blank label through nonBlankString. splitEmojiClusters then cuts that label into
 * clusters using isEmojiPart, and describeCharacter turns each cluster into a name before the
 * names are joined into one utterance. The only shared state is the static lookup tables, which
 * this class reads but never changes. The device's default locale language decides between Arabic
 * and English symbol and digit names, while Arabic letters are named from their own table in
 * either case.
 */
package app.reader;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

// Reads the focused node's text aloud one character (or emoji cluster) at a time.
public abstract class CharacterSpeller {

    // Arabic characters with their traditional names
    public static final Map arabicLetterNames = MapsKt.mapOf(new Pair[]{
        new Pair('\u0627', "\u0623\u0644\u0641"),
        new Pair('\u0623', "\u0623\u0644\u0641 \u0647\u0645\u0632\u0629 \u0641\u0648\u0642"),
        new Pair('\u0625', "\u0623\u0644\u0641 \u0647\u0645\u0632\u0629 \u062A\u062D\u062A"),
        new Pair('\u0622', "\u0623\u0644\u0641 \u0645\u062F\u0651\u0629"),
        new Pair('\u0621', "\u0647\u0645\u0632\u0629"),
        new Pair('\u0624', "\u0648\u0627\u0648 \u0647\u0645\u0632\u0629"),
        new Pair('\u0626', "\u064A\u0627\u0621 \u0647\u0645\u0632\u0629"),
        new Pair('\u0628', "\u0628\u0627\u0621"),
        new Pair('\u062A', "\u062A\u0627\u0621"),
        new Pair('\u062B', "\u062B\u0627\u0621"),
        new Pair('\u062C', "\u062C\u064A\u0645"),
        new Pair('\u062D', "\u062D\u0627\u0621"),
        new Pair('\u062E', "\u062E\u0627\u0621"),
        new Pair('\u062F', "\u062F\u0627\u0644"),
        new Pair('\u0630', "\u0630\u0627\u0644"),
        new Pair('\u0631', "\u0631\u0627\u0621"),
        new Pair('\u0632', "\u0632\u0627\u064A"),
        new Pair('\u0633', "\u0633\u064A\u0646"),
        new Pair('\u0634', "\u0634\u064A\u0646"),
        new Pair('\u0635', "\u0635\u0627\u062F"),
        new Pair('\u0636', "\u0636\u0627\u062F"),
        new Pair('\u0637', "\u0637\u0627\u0621"),
        new Pair('\u0638', "\u0638\u0627\u0621"),
        new Pair('\u0639', "\u0639\u064A\u0646"),
        new Pair('\u063A', "\u063A\u064A\u0646"),
        new Pair('\u0641', "\u0641\u0627\u0621"),
        new Pair('\u0642', "\u0642\u0627\u0641"),
        new Pair('\u0643', "\u0643\u0627\u0641"),
        new Pair('\u0644', "\u0644\u0627\u0645"),
        new Pair('\u0645', "\u0645\u064A\u0645"),
        new Pair('\u0646', "\u0646\u0648\u0646"),
        new Pair('\u0647', "\u0647\u0627\u0621"),
        new Pair('\u0648', "\u0648\u0627\u0648"),
        new Pair('\u064A', "\u064A\u0627\u0621"),
        new Pair('\u0649', "\u0623\u0644\u0641 \u0645\u0642\u0635\u0648\u0631\u0629"),
        new Pair('\u0629', "\u062A\u0627\u0621 \u0645\u0631\u0628\u0648\u0637\u0629"),
        new Pair('\u0640', "\u062A\u0637\u0648\u064A\u0644"),
        new Pair('\u064E', "\u0641\u062A\u062D\u0629"),
        new Pair('\u064F', "\u0636\u0645\u0629"),
        new Pair('\u0650', "\u0643\u0633\u0631\u0629"),
        new Pair('\u0652', "\u0633\u0643\u0648\u0646"),
        new Pair('\u0651', "\u0634\u062F\u0629"),
        new Pair('\u064B', "\u062A\u0646\u0648\u064A\u0646 \u0641\u062A\u062D"),
        new Pair('\u064C', "\u062A\u0646\u0648\u064A\u0646 \u0636\u0645"),
        new Pair('\u064D', "\u062A\u0646\u0648\u064A\u0646 \u0643\u0633\u0631"),
        new Pair('\u067E', "\u067E\u0627\u0621"),
        new Pair('\u0686', "\u0686\u064A\u0645"),
        new Pair('\u06AF', "\u06AF\u0627\u0641"),
        new Pair('\u06A4', "\u06A4\u0627\u0621"),
        new Pair('\u06CC', "\u064A\u0627\u0621 \u0641\u0627\u0631\u0633\u064A\u0629"),
        new Pair('\u06A9', "\u0643\u0627\u0641 \u0641\u0627\u0631\u0633\u064A\u0629")
    });

    // Arabic words for digits
    public static final String[] arabicDigitNames = new String[]{
        "\u0635\u0641\u0631",   // 0 - ZERO
        "\u0648\u0627\u062D\u062F", // 1 - ONE
        "\u0627\u062B\u0646\u064A\u0646", // 2 - TWO
        "\u062B\u0644\u0627\u062B\u0629", // 3 - THREE
        "\u0623\u0631\u0628\u0639\u0629", // 4 - FOUR
        "\u062E\u0645\u0633\u0629", // 5 - FIVE
        "\u0633\u062A\u0629", // 6 - SIX
        "\u0633\u0628\u0639\u0629", // 7 - SEVEN
        "\u062B\u0645\u0627\u0646\u064A\u0629", // 8 - EIGHT
        "\u062A\u0633\u0639\u0629"  // 9 - NINE
    };

    // English words for digits
    public static final String[] englishDigitNames = new String[]{
        "zero",   // 0
        "one",    // 1
        "two",    // 2
        "three",  // 3
        "four",   // 4
        "five",   // 5
        "six",    // 6
        "seven",  // 7
        "eight",  // 8
        "nine"    // 9
    };

    // Arabic symbols with their names
    public static final Map arabicSymbolNames = MapsKt.mapOf(new Pair[]{
        // Basic punctuation & whitespace
        new Pair(' ', "\u0645\u0633\u0627\u0641\u0629"),           // Space
        new Pair('\n', "\u0633\u0637\u0631 \u062C\u062F\u064A\u062F"), // Newline
        new Pair('\t', "\u0645\u0633\u0627\u0641\u0629 \u062C\u062F\u0648\u0644\u0629"), // Tab

        new Pair('.', "\u0646\u0642\u0637\u0629"),                 // Period
        new Pair(',', "\u0641\u0627\u0635\u0644\u0629"),          // Comma
        new Pair('\u060C', "\u0641\u0627\u0635\u0644\u0629"),    // Arabic comma
        new Pair('\u061B', "\u0641\u0627\u0635\u0644\u0629 \u0645\u0646\u0642\u0648\u0637\u0629"), // Arabic semicolon
        new Pair(';', "\u0641\u0627\u0635\u0644\u0629 \u0645\u0646\u0642\u0648\u0637\u0629"), // Semicolon
        new Pair(':', "\u0646\u0642\u0637\u062A\u064A\u0646"),     // Colon
        new Pair('?', "\u0639\u0644\u0627\u0645\u0629 \u0627\u0633\u062A\u0641\u0647\u0627\u0645"),  // Question mark
        new Pair('\u061F', "\u0639\u0644\u0627\u0645\u0629 \u0627\u0633\u062A\u0641\u0647\u0627\u0645"), // Arabic question mark
        new Pair('!', "\u0639\u0644\u0627\u0645\u0629 \u062A\u0639\u062C\u0628"),               // Exclamation mark

        // Special characters
        new Pair('-', "\u0634\u0631\u0637\u0629"),               // Dash/hyphen
        new Pair('_', "\u0634\u0631\u0637\u0629 \u0633\u0641\u0644\u064A\u0629"), // Underscore
        new Pair('(', "\u0642\u0648\u0633 \u0641\u062A\u062D"),                   // Open bracket
        new Pair(')', "\u0642\u0648\u0633 \u0625\u063A\u0644\u0627\u0642"),               // Close bracket
        new Pair('[', "\u0642\u0648\u0633 \u0645\u0631\u0628\u0639 \u0641\u062A\u062D"),       // Open square bracket
        new Pair(']', "\u0642\u0648\u0633 \u0645\u0631\u0628\u0639 \u0625\u063A\u0644\u0627\u0642"),  // Close square bracket
        new Pair('{', "\u0642\u0648\u0633 \u0645\u0639\u0642\u0648\u0641 \u0641\u062A\u062D"),  // Open curly brace
        new Pair('}', "\u0642\u0648\u0633 \u0645\u0639\u0642\u0648\u0641 \u0625\u063A\u0644\u0627\u0642"), // Close curly brace
        new Pair('"', "\u0639\u0644\u0627\u0645\u0629 \u062A\u0646\u0635\u064A\u0635"),                 // Quote
        new Pair('\'', "\u0641\u0627\u0635\u0644\u0629 \u0639\u0644\u0648\u064A\u0629"),             // Apostrophe
        new Pair('/', "\u0634\u0631\u0637\u0629 \u0645\u0627\u0626\u0644\u0629"),               // Forward slash
        new Pair('\\', "\u0634\u0631\u0637\u0629 \u0645\u0627\u0626\u0644\u0629 \u0639\u0643\u0633\u064A\u0629"), // Backslash

        // Symbols
        new Pair('@', "\u0622\u062A"),                      // At symbol
        new Pair('#', "\u0634\u0628\u0627\u0643"),                    // Hash/pound
        new Pair('$', "\u062F\u0648\u0644\u0627\u0631"),                   // Dollar
        new Pair('%', "\u0646\u0633\u0628\u0629 \u0645\u0626\u0648\u064A\u0629"),             // Percent
        new Pair('\u066A', "\u0646\u0633\u0628\u0629 \u0645\u0626\u0648\u064A\u0629"),   // Arabic percent
        new Pair('&', "\u0648"),                        // Ampersand
        new Pair('*', "\u0646\u062C\u0645\u0629"),                    // Asterisk/star
        new Pair('+', "\u0632\u0627\u0626\u062F"),                    // Plus
        new Pair('=', "\u064A\u0633\u0627\u0648\u064A"),                    // Equals
        new Pair('<', "\u0623\u0635\u063A\u0631 \u0645\u0646"),                   // Less than
        new Pair('>', "\u0623\u0643\u0628\u0631 \u0645\u0646"),                   // Greater than
        new Pair('|', "\u062E\u0637 \u0639\u0645\u0648\u062F\u064A"),                // Pipe
        new Pair('~', "\u062A\u064A\u0644\u062F\u0627"),                    // Tilde
        new Pair('^', "\u0639\u0644\u0627\u0645\u0629 \u0623\u0633"),                 // Caret
        new Pair('`', "\u0639\u0644\u0627\u0645\u0629 \u0646\u0628\u0631"),                 // Backtick
        new Pair('\u00AB', "\u062A\u0646\u0635\u064A\u0635 \u0641\u062A\u062D"),                 // Left guillemet
        new Pair('\u00BB', "\u062A\u0646\u0635\u064A\u0635 \u0625\u063A\u0644\u0627\u0642"),              // Right guillemet
        new Pair('\u20AC', "\u064A\u0648\u0631\u0648"),                // Euro
        new Pair('\u00A3', "\u062C\u0646\u064A\u0647"),                // Pound
        new Pair('\u00D7', "\u0636\u0631\u0628"),                    // Multiplication sign
        new Pair('\u00F7', "\u0642\u0633\u0645\u0629"),                     // Division sign
    });

    // English symbols with their names
    public static final Map englishSymbolNames = MapsKt.mapOf(new Pair[]{
        // Basic punctuation & whitespace
        new Pair(' ', "space"),
        new Pair('\n', "new line"),
        new Pair('\t', "tab"),

        new Pair('.', "dot"),
        new Pair(',', "comma"),
        new Pair('\u060C', "comma"),      // Arabic comma mapped to English
        new Pair('\u061B', "semicolon"),  // Arabic semicolon mapped to English
        new Pair(';', "semicolon"),
        new Pair(':', "colon"),
        new Pair('?', "question mark"),
        new Pair('\u061F', "question mark"), // Arabic question mark
        new Pair('!', "exclamation mark"),

        // Special characters
        new Pair('-', "dash"),
        new Pair('_', "underscore"),
        new Pair('(', "left paren"),
        new Pair(')', "right paren"),
        new Pair('[', "left bracket"),
        new Pair(']', "right bracket"),
        new Pair('{', "left brace"),
        new Pair('}', "right brace"),
        new Pair('"', "quote"),
        new Pair('\'', "apostrophe"),
        new Pair('/', "slash"),
        new Pair('\\', "backslash"),

        // Symbols
        new Pair('@', "at"),
        new Pair('#', "hash"),
        new Pair('$', "dollar"),
        new Pair('%', "percent"),
        new Pair('\u066A', "percent"), // Arabic percent mapped to English
        new Pair('&', "and"),
        new Pair('*', "star"),
        new Pair('+', "plus"),
        new Pair('=', "equals"),
        new Pair('<', "less than"),
        new Pair('>', "greater than"),
        new Pair('|', "bar"),
        new Pair('~', "tilde"),
        new Pair('^', "caret"),
        new Pair('`', "backtick"),
        new Pair('\u00AB', "left quote"),   // Left guillemet
        new Pair('\u00BB', "right quote"),  // Right guillemet
        new Pair('\u20AC', "euro"),
        new Pair('\u00A3', "pound"),
        new Pair('\u00D7', "times"),        // Multiplication sign
        new Pair('\u00F7', "divided by")    // Division sign
    });

    // Code points that attach to the preceding emoji within one cluster
    public static final boolean isEmojiPart(int codePoint) {
        // Called by splitEmojiClusters for each code point after a cluster's base; true glues that
        // code point onto the current cluster instead of starting a new one. A ZWJ match also
        // makes the caller absorb the code point that follows it.
        if (codePoint == 0x200D) return true; // ZWJ
        // The upper bound is exclusive, so this covers U+FE00 through U+FE0F.
        if (0xFE00 <= codePoint && codePoint < 0xFE10) return true; // VS1-VS16
        // Covers U+1F3FB through U+1F3FF, the five skin tone modifiers.
        if (0x1F3FB <= codePoint && codePoint < 0x1F400) return true; // SkinTone
        // The combining keycap is what lets "1" followed by U+20E3 become a single two-char
        // cluster, which describeCharacter can then recognise as a keycap.
        if (codePoint == 0x20E3) return true; // ComboMark
        // Covers U+E0020 through U+E007F; these are supplementary code points of two chars each,
        // which the caller handles with Character.charCount.
        if (0xE0020 <= codePoint && codePoint < 0xE0080) return true; // Tag characters
        // Anything else, including Arabic diacritics such as U+064E, starts its own cluster, so
        // each diacritic gets its own name from arabicLetterNames.
        return false;
    }

    /**
     * Turns one cluster from splitEmojiClusters into a spoken name; g must be non-null.
     * Single-char input is tried against the letter, symbol and digit tables and then the ASCII
     * letter rules, in that order, and falls through to the cluster rules below if none of them
     * returns. Multi-char input goes straight to the cluster rules.
     */
    public static String describeCharacter(String g, boolean isArabic) {
        // An empty cluster yields an empty name instead of reaching charAt(0).
        if (g.length() == 0) {
            return "";
        }

        char c2 = g.charAt(0);

        // Handle single separate characters
        if (g.length() == 1) {
            // Arabic letter names are looked up before the locale is considered, so an Arabic
            // letter is named in Arabic even when isArabic is false. Keys are boxed Character
            // values, so this char lookup matches; an int key would not.
            String charName = (String) arabicLetterNames.get(c2);
            if (charName != null) {
                return charName;
            }

            // Both symbol tables have the same keys, so the locale changes only the wording, not
            // which characters count as symbols.
            String symbolName = (String) (isArabic ? arabicSymbolNames : englishSymbolNames).get(c2);
            if (symbolName != null) {
                return symbolName;
            }

            // Western and Arabic-Indic digits.
            if ('0' <= c2 && c2 < ':') {
                // ':' is the char after '9', so this accepts 0 to 9; for example '7' gives index
                // 7, which is "seven" in English.
                return (isArabic ? arabicDigitNames : englishDigitNames)[c2 - '0'];
            }
            // Arabic-Indic digits U+0660 through U+0669 share the same word arrays, so U+0663
            // gives index 3. U+066A is excluded here and was already named as a percent sign
            // above.
            if ('\u0660' <= c2 && c2 < '\u066A') {
                return (isArabic ? arabicDigitNames : englishDigitNames)[c2 - '\u0660'];
            }

            // '{' follows 'z', so this is true for anything that is not an ASCII lowercase letter.
            if ('a' > c2 || c2 >= '{') {
                // Likewise '[' follows 'Z', so this is true for anything that is not an ASCII
                // capital.
                if ('A' > c2 || c2 >= '[') {
                    // Reached only by whitespace missing from the symbol tables, such as a
                    // carriage return, which is then spoken as a space.
                    if (Character.isWhitespace(c2)) {
                        return isArabic ? "\u0645\u0633\u0627\u0641\u0629" : "space";
                    }
                    // Non-ASCII capitals are spoken as their lowercase form plus the capital
                    // marker; for 'É' the English result is "capital é".
                    if (Character.isUpperCase(c2)) {
                        char lc = Character.toLowerCase(c2);
                        return isArabic ? (lc + " \u0643\u0628\u064A\u0631") : ("capital " + lc);
                    }
                } else {
                    // ASCII capitals keep their case in the spoken text, unlike the non-ASCII
                    // branch above; 'Q' becomes "capital Q" in English, or 'Q' followed by the
                    // Arabic marker.
                    return isArabic ? (c2 + " \u0643\u0628\u064A\u0631") : ("capital " + c2);
                }
            } else {
                // ASCII lowercase letters are returned unchanged, leaving pronunciation to the
                // speech engine.
                return String.valueOf(c2);
            }
        }

        // Complex clusters (like emojis)
        int codePoint = g.codePointAt(0);
        // A single char that matched none of the rules above also arrives here: a BMP char in
        // U+2600 to U+27BF still counts as emoji, and any other lone char ends up returned as is.
        // Every code point from U+1F000 upward counts as emoji, so a flag pair starting at U+1F1EB
        // is reported as an emoji.
        boolean isEmoji = codePoint >= 0x1F000 || (codePoint >= 0x2600 && codePoint < 0x27C0);
        
        // The emoji check runs before the keycap check, so a keycap cluster is caught here
        // whenever GestureFilterAdapter accepts one of its code points. The cluster itself follows the
        // prefix so it is spoken too.
        if (isEmoji || g.length() > 1 && g.codePoints().anyMatch(new GestureFilterAdapter())) {
            // Because of the short-circuit, the GestureFilterAdapter test runs only for multi-char
            // clusters that failed the range check.
            return (isArabic ? "\u0631\u0645\u0632 \u062A\u0639\u0628\u064A\u0631\u064A " : "emoji ") + g;
        }

        // Keycap sequence: describe its base character; anything else is returned as is
        if (g.length() == 2 && g.charAt(1) == '\u20E3') {
            // For "5" plus U+20E3 this recurses on "5" and yields "five" in English. A three-char
            // form such as "5", U+FE0F, U+20E3 fails the length test and falls through to the
            // return below unless it was caught as an emoji above.
            return describeCharacter(g.substring(0, 1), isArabic);
        }

        // Remaining multi-char clusters, such as a letter followed by a variation selector, are
        // spoken as raw text.
        return g;
    }

    /**
     * Entry point that reads the focused node aloud character by character; it ends with exactly
     * one speech call, either the empty-text message or the joined names.
     */
    public static void speakFocusedText(ReaderService readerService) {
        AccessibilityNodeInfo focusNode = null;
        try {
            // Focus type 2 is tried first and type 1 only when that finds nothing. An exception
            // from either lookup leaves focusNode null, which is handled as empty text below.
            focusNode = readerService.findFocus(2);
            if (focusNode == null) {
                focusNode = readerService.findFocus(1);
            }
        } catch (Throwable t) {
            // ignore
        }

        // getNodeText returns "" rather than null, so the null guard here serves the case where no
        // focused node was found.
        String contentText = focusNode == null ? null : getNodeText(focusNode);
        if (contentText == null) {
            contentText = "";
        }

        if (contentText.length() == 0) {
            // Empty text gets a sound plus the ia_empty string instead of a spelling, and nothing
            // else is spoken.
            readerService.getSounds().playSound(7);
            String msg = readerService.getString(R.string.ia_empty);
            Core.speak(msg, false, false);
            return;
        }

        // Only the default locale's language code picks the tables, not the script of the text; a
        // Western '3' is named from arabicDigitNames when the language is "ar".
        String lang = Locale.getDefault().getLanguage();
        boolean isArabic = "ar".equals(lang);

        // Only the first 2000 characters are read
        contentText = StringsKt.take(contentText, 2000);

        // Clusters keep their original order, so parts lines up one to one with them.
        ArrayList<String> emojis = splitEmojiClusters(contentText);
        // collectionSizeOrDefault returns the list's size here because it is a Collection, so the
        // capacity equals the cluster count.
        ArrayList<String> parts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(emojis, 10));
        
        for (String cluster : emojis) {
            parts.add(describeCharacter(cluster, isArabic));
        }

        // A limit of -1 means no limit, so every name is joined and the "..." marker is never
        // appended. Names are separated by an Arabic comma or an ASCII comma, each followed by a
        // space.
        String result = CollectionsKt.joinToString(parts, isArabic ? "\u060C " : ", ", "", "", -1, "...", null);
        Core.speak(result, false, false);
    }

    /**
     * Splits text into clusters in one left-to-right pass; each cluster starts at one code point
     * and grows while the following code points are emoji parts. Concatenating the returned list
     * gives back the input, and an empty string gives an empty list.
     */
    public static ArrayList<String> splitEmojiClusters(String text) {
        ArrayList<String> list = new ArrayList<>();
        int len = text.length();
        
        int i = 0;
        while (i < len) {
            int cp = text.codePointAt(i);
            // next marks the exclusive end of the current cluster and advances by one or two chars
            // per code point, so surrogate pairs are never split.
            int next = i + Character.charCount(cp);

            // Handle regional indicator pairs
            if (0x1F1E6 <= cp && cp < 0x1F200 && next < len) {
                int nextCp = text.codePointAt(next);
                if (0x1F1E6 <= nextCp && nextCp < 0x1F200) {
                    // This is the same as charCount(nextCp); both members of the pair take two
                    // chars, so a flag cluster is four chars long.
                    next += Character.charCount(text.codePointAt(next));
                }
            }

            // Absorbs trailing modifiers, selectors, tags and keycap marks after any base, so "a"
            // followed by U+FE0F also becomes one cluster.
            while (next < len) {
                int nextCp = text.codePointAt(next);
                if (!isEmojiPart(nextCp)) break;

                next += Character.charCount(nextCp);
                // After a ZWJ the next code point is taken whatever it is, which keeps man, ZWJ,
                // woman, ZWJ, girl as a single cluster. A ZWJ at the very end is kept without
                // reading past the text.
                if (nextCp == 0x200D && next < len) {
                    next += Character.charCount(text.codePointAt(next));
                }
            }

            String substring = text.substring(i, next);
            list.add(substring);
            
            // Each iteration advances by at least one char, so the loop always terminates.
            i = next;
        }
        
        return list;
    }

    /**
     * Returns the first non-blank label in the order text, content description, hint and, from API
     * 30, state description; blank values are skipped, so a whitespace-only text falls back to the
     * description. It never returns null: an empty string stands both for no label and for any
     * exception thrown while reading the node.
     */
    public static String getNodeText(AccessibilityNodeInfo nodeInfo) {
        try {
            CharSequence text = nodeInfo.getText();
            String textStr = nonBlankString(text);
            if (textStr != null) return textStr;

            CharSequence contentDesc = nodeInfo.getContentDescription();
            String descStr = nonBlankString(contentDesc);
            if (descStr != null) return descStr;

            // getStateDescription exists from API 30, so only that branch reads it; both branches
            // read the hint.
            if (Build.VERSION.SDK_INT >= 30) {
                CharSequence hintText = nodeInfo.getHintText();
                String hintStr = nonBlankString(hintText);
                if (hintStr != null) return hintStr;

                CharSequence stateDesc = nodeInfo.getStateDescription();
                String stateStr = nonBlankString(stateDesc);
                if (stateStr != null) return stateStr;
            } else {
                CharSequence hintText = nodeInfo.getHintText();
                String hintStr = nonBlankString(hintText);
                if (hintStr != null) return hintStr;
            }

            return "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns null for null, empty or whitespace-only input and otherwise the text unchanged; "
     * \n" gives null and " a " gives " a ".
     */
    public static final String nonBlankString(CharSequence charSeq) {
        if (charSeq == null) return null;
        String text = charSeq.toString();
        // StringsKt.isBlank treats an empty string as blank, so empty labels are rejected too.
        if (text == null || StringsKt.isBlank(text)) {
            return null;
        }
        return text;
    }
}
