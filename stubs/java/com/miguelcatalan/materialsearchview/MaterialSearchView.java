// Stand-in for the MaterialSearchView library's MaterialSearchView: a search box with a suggestion list, opened from a menu item.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Hidden until opened. While open, each change of the text goes to the OnQueryTextListener's
 * onQueryTextChange, and the keyboard's search action or a tap on a suggestion to its
 * onQueryTextSubmit; when that returns false the box closes.
 */
public class MaterialSearchView extends FrameLayout {

    private final EditText input;
    private final ListView suggestionList;
    private OnQueryTextListener listener;
    private boolean open = false;
    private boolean quiet = false;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);
        input.setHint(android.R.string.search_go);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!quiet && listener != null) {
                    listener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit(input.getText().toString());
                    return true;
                }
                return false;
            }
        });
        suggestionList = new ListView(context);
        suggestionList.setVisibility(GONE);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                submit((String) parent.getItemAtPosition(position));
            }
        });
        column.addView(input, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(suggestionList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    /** A click on the menu item opens the box. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void showSearch() {
        open = true;
        setVisibility(VISIBLE);
        input.requestFocus();
        inputMethods().showSoftInput(input, 0);
    }

    public boolean isSearchOpen() {
        return open;
    }

    /** Hides the box and its suggestions and empties it, without reporting that as a text change. */
    public void closeSearch() {
        open = false;
        quiet = true;
        input.setText("");
        quiet = false;
        suggestionList.setAdapter(null);
        suggestionList.setVisibility(GONE);
        inputMethods().hideSoftInputFromWindow(input.getWindowToken(), 0);
        setVisibility(GONE);
    }

    /** Lists the texts under the box; an empty array hides the list. Shown only while the box is open. */
    public void setSuggestions(String[] suggestions) {
        suggestionList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, suggestions));
        suggestionList.setVisibility(open && suggestions.length > 0 ? VISIBLE : GONE);
    }

    private void submit(String query) {
        if (TextUtils.getTrimmedLength(query) == 0) {
            return;
        }
        if (listener == null || !listener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    private InputMethodManager inputMethods() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public interface OnQueryTextListener {
        /** The text to search for was submitted; true when the listener has dealt with it all. */
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
