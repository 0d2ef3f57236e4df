// Stand-in for com.google.android.gms.plus.PlusOneButton (Google+ "+1" button): a plain button
// showing "+1".
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    // The +1 service is gone, so there is nothing to point the button at: it only shows "+1".
    public void initialize(String url, int activityRequestCode) {
    }
}
