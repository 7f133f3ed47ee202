package flipboard.gui;

import ui.ViewUtils;

import util.DeviceInfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import ads.CrashReporter;

import com.tokenautocomplete.TokenCompleteTextView;

import comments.CommentaryHandler;

import flipboard.core.R;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FLMentionEditText extends TokenCompleteTextView {
    static Pattern MENTION_PATTERN = Pattern.compile(".*(@[a-zA-Z0-9]+)$");

    private MentionAdapter adapter;

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        DeviceInfo.setupPaint(getPaint());
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);
            String fontWeight = typedArray.getString(R.styleable.FLTextView_fontweight);
            // An explicit fontweight attribute wins. Otherwise textStyle 0x1 (bold) or 0x3
            // (bold|italic) maps to "bold", and anything else maps to "normal".
            if (fontWeight == null) {
                String fontStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (fontStyle != null && (fontStyle.equals("0x1") || fontStyle.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            }

            if (!isInEditMode()) {
                setTypeface(FlipboardManager.requireInstance().getTypefaceByName(fontWeight));
            }

            String inputTypeDecode = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            // Integer.decode accepts the hex form the attribute is stored in. OR-ing in
            // TYPE_CLASS_TEXT keeps the field a text input whatever flags were declared.
            int inputType = inputTypeDecode == null ? 0 : Integer.decode(inputTypeDecode);
            inputType |= InputType.TYPE_CLASS_TEXT;
            setInputType(inputType);

            typedArray.recycle();

            // The adapter is created only here, so it exists only when the view was built with
            // attributes.
            adapter = new MentionAdapter(getContext());
            setAdapter(adapter);
        }

        performBestGuess(false);
        // This must stay the same character that getMentions and getStrippedText search for.
        setSplitChar('\u26A1');
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Scans back from the character before the cursor to the nearest '@'. With no '@'
                // it stops at index 0, so everything before the cursor becomes the token.
                int i = cursor - 1;

                while (i > 0 && text.charAt(i) != '@') {
                    --i;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // The trailing space separates a completed mention from the text that follows.
                return text + " ";
            }
        });

        setLongClickable(true);
    }

    @Override
    protected Object defaultObject(String s) {
        return null;
    }

    @Override
    protected View getViewForObject(Object o) {
        // Renders a token as red "@title". The object must be a SearchResultItem.
        Context context = getContext();
        FLStaticTextView textView = new FLStaticTextView(context);
        textView.setTextColor(ViewUtils.getColor(context, R.color.brand_red));
        SearchResultItem item = (SearchResultItem) o;
        textView.setText("@" + item.title);

        return textView;
    }

    /**
     * Add a completed mention directly to the editText.
     * @param userid The userid for the mention
     * @param searchTerm The search term, also used as the mention's title
     */
    public void addMention(String userid, String searchTerm) {
        SearchResultItem pastedItem = new SearchResultItem();
        pastedItem.searchTerm = searchTerm;
        pastedItem.title = searchTerm;
        pastedItem.userid = userid;
        // title equals searchTerm here, so getStrippedText only drops the marker from a pasted
        // mention.
        addObject(pastedItem, searchTerm);
    }

    /**
     * Removes every mention (and its text) from this editText, e.g. before a new reply starts.
     */
    public void clearMentions() {
        clear();
    }

    /**
     * Have this editText watch for text changes an retrieve mentions.
     * @param context The current context
     * @param sourceName The name of the source from which new user names are retrieved
     * @param commentaryHandler A commentaryHandler whose profiles are added to the search results
     */
    public void watchMentions(Context context, String sourceName, CommentaryHandler commentaryHandler) {
        addTextChangedListener(new MentionTextWatcher(this, sourceName, commentaryHandler, context));
    }

    /**
     * Create a list of all the mentions contained in the current text in this editText. This list will be adjusted for
     * any changes to the text that occur by the insertion of the mention into the text. For this reason it's usually
     * best to call once at the very end of your interaction with the editTex.
     * @return A list of mentionLinks that correspond to the mentions that occurred in the selected text
     */
    public List<MentionLink> getMentions() {
        // Offsets are measured in the trimmed text, so leading whitespace in the field is not
        // counted.
        String text = getText().toString().trim();
        List<Object> objects = getObjects();
        List<MentionLink> mentionLinks = new ArrayList(objects.size());

        Iterator<Object> iterator = objects.iterator();
        while (iterator.hasNext()) {
            int[] location = new int[2];
            SearchResultItem item = (SearchResultItem) iterator.next();
            String pattern = "\u26A1" + item.searchTerm;
            location[0] = text.indexOf(pattern);
            text = text.replace(pattern, item.title);
            location[1] = item.title.length();
            // A marker that is not found (index -1) is reported as non-fatal, and that item is
            // left out of the result.
            if (location[0] >= 0 && location[1] <= text.length()) {
                mentionLinks.add(new MentionLink(item.userid, location));
                continue;
            }
            CrashReporter.logNonFatal(new RuntimeException("Invalid text location for mention"),
                    "Full text was '" + text + "'\nsearchResult title was '" + item.title + "'");
        }

        return mentionLinks;
    }

    public String getStrippedText() {
        String text = getText().toString();

        Object object;
        // Replaces each token's marker plus searchTerm with its title. Unlike getMentions, the
        // text is not trimmed.
        for (Iterator iterator = getObjects().iterator(); iterator.hasNext(); text = text.replace("\u26A1" + ((SearchResultItem) object).searchTerm, ((SearchResultItem) object).title)) {
            object = iterator.next();
        }

        return text;
    }

    @Override
    public void invalidate() {
        // An IndexOutOfBoundsException during invalidation is dropped, skipping that redraw
        // instead of crashing.
        try {
            super.invalidate();
        } catch (IndexOutOfBoundsException e) {
        }
    }

    /**
     * Convenience method to detect "back" key presses while input is visible.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back while the IME is up clears focus. The event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setSearchResults(List<SearchResultItem> results) {
        // Null results mean a search is pending, so the list is replaced by a single loading
        // placeholder.
        adapter.clearItems();
        if (results == null) {
            SearchResultItem item = new SearchResultItem();
            item.feedType = SearchResultItem.FEED_TYPE_LOADING;
            adapter.addItem(item);
        } else {
            adapter.addItems(results);
        }

        showDropDown();
    }
}
