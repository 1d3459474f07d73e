/*
 * Compound view that keeps a whole number in a text field between a minus and a plus button. The
 * buttons add or subtract the step and clamp the result to the range 0 to max, while the text
 * watcher caps typed values at max. The text field is the only holder of the value, and
 * getAsInteger reads it back each time. Changing the maximum or step affects later clicks and
 * edits, not the number already shown.
 */
package com.syvevia.moneyborrowmanager;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class HorizontalNumberPicker extends LinearLayout {

	Button but_minus;
	Button but_plus;
	EditText txt_number;
	
	int max = 99999;
	int step = 1;

	public HorizontalNumberPicker(Context context) {
	    super(context);
	    init(context);
	}

	public HorizontalNumberPicker(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    init(context);
	}

	public HorizontalNumberPicker(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    init(context);
	}
	
	/**
	 * Every other method uses the views found here, and all three constructors call this first.
	 */
	public void init(Context context) {
		View.inflate(context, R.layout.horizontal_numberpicker, this);
		
		but_minus = (Button) findViewById(R.id.button_minus);
		but_plus = (Button) findViewById(R.id.button_plus);
		txt_number = (EditText) findViewById(R.id.value);
		
		//Listener setzen
		but_minus.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Step is read at click time, so a later setStep applies to the next click.
				ButtonAdd(-step);
			}
		});
		
		but_plus.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				ButtonAdd(step);
			}
		});
		
		txt_number.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {   
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { 
			}
			// setValue re-enters this watcher, but the second pass reads exactly max and stops.
			// Typing 123456 with max 99999 shows 99999. Only the upper bound is enforced while
			// typing.
			public void afterTextChanged(Editable s) {
				int val = getAsInteger();
				if(val > max)
					setValue(max);
			}
		});
	}

	/**
	 * Example: value 3, step 5, minus gives -2, which is clamped to 0.
	 */
	private void ButtonAdd(int value) {
		int val = getAsInteger();
		val += value;
		
		if(val<0)
			val = 0;
		if(val>max)
			val = max;
		
		setValue(val);
	}
	
	public void setMaximum(int maximum) {
		this.max = maximum;
	}
	
	public void setStep(int step) {
		this.step = step;
	}
	
	public void setValue(int value) {
		txt_number.setText(String.valueOf(value));
	}
	
	/**
	 * Empty text, non-numeric text or a number outside int range all give 0.
	 */
	public int getAsInteger() {
		String t = txt_number.getText().toString();
		
		int val = 0;
		try {
			val = Integer.parseInt(t);
		} catch (NumberFormatException e) {
			
		}
		return val;
	}
}
