/*
 * A search field with a clear button that reports each text change to a Listener. Edits typed by
 * the user and the clear button both notify the listener, while setText does not. Layout and text
 * alignment follow the locale's writing direction.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.util.StringUtils;

public class SearchBar extends FrameLayout {
	private Listener listener;
	
	private final View clear;
	private final TextView query;

	public interface Listener {
		void onSearchTextChanged(SearchBar sender, String text);
	}

	public SearchBar(Context context, AttributeSet attributes, int style) {
		super(context, attributes, style);

		inflate(context, R.layout.search_bar, this);
		HomeActivity.reverseLayoutIfRTL((LinearLayout)findViewById(R.id.search_contents));
		
		this.clear = findViewById(R.id.clear);
		this.clear.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				clearQuery();
			}
		});
		
		this.query = (TextView)findViewById(R.id.query);
		this.query.setGravity((StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);

		this.query.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Any edit shows the clear button again after clearing hid it.
				if (clear.getVisibility() == INVISIBLE) {
					clear.setVisibility(VISIBLE);
				}
				textChanged(editable.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence chars, int start, int before, int count) {
			}
		});
	}

	public SearchBar(Context context, AttributeSet attributes) {
		this(context, attributes, 0);
	}

	public SearchBar(Context context) {
		this(context, null, 0);
	}

	public CharSequence getText() {
		return this.query.getText();
	}
	
	public void setText(String text) {
		// Setting the text should not trigger a search
		Listener listener = this.listener;
		this.listener = null;
		this.query.setText(text);
		this.listener = listener;
	}
	
	private void textChanged(String query) {
		if (this.listener != null) {
			this.listener.onSearchTextChanged(this, query);
		}
	}
	
	private void clearQuery() {
		((TextView)findViewById(R.id.query)).setText("");
		this.clear.setVisibility(INVISIBLE);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
