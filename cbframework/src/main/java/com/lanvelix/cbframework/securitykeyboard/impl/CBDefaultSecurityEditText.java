/*
 * An EditText that turns off the system soft keyboard and opens the framework's security keyboard
 * instead, on a click or when it gains focus, and hides it when focus is lost. The attribute-set
 * constructor turns XML attributes into a JSON options object, which is passed to the keyboard on
 * every show. The other two constructors leave options null, so the keyboard falls back to its own
 * defaults. In layout edit mode no keyboard is fetched.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBSoftInputMethodUtil;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboard;

import org.json.JSONException;
import org.json.JSONObject;

public class CBDefaultSecurityEditText extends EditText {

    private JSONObject options;
    private CBSecurityKeyboard keyboard = null;

    public CBDefaultSecurityEditText(final Context context) {
        super(context);
        init();
    }

    public CBDefaultSecurityEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        options = new JSONObject();
        try {
            int maxLength = 20;
            try {
                // An absent attribute gives null, and parsing null throws, so both a missing and a
                // malformed value fall back to 20.
                maxLength = Integer.parseInt(attrs.getAttributeValue(CBConstant.NS_RESOURCE, "maxLength"));
            } catch (Exception e) {
                // missing or invalid maxLength keeps the default
            }
            // Zero or negative lengths are left out, so the keyboard applies its default of 20.
            if (maxLength > 0) {
                options.put("maxLength", maxLength);
            }

            boolean mask = true;
            // Only an explicit "false" turns masking off, and the key is written only in that case
            // because the keyboard already masks by default.
            if ("false".equalsIgnoreCase(attrs.getAttributeValue(CBConstant.NS_RESOURCE, "password"))) {
                mask = false;
            }
            if (!mask) {
                options.put("mask", mask);
            }

            // The encryptor is read without a namespace; when it is absent the name "default" is
            // used, and the text "null" in any case leaves the key out, so the keyboard looks up
            // an encryptor with a null name.
            String encryptor = attrs.getAttributeValue(null, "encryptor");
            if (encryptor == null) {
                encryptor = "default";
            } else if ("null".equalsIgnoreCase(encryptor)) {
                encryptor = null;
            }
            if (encryptor != null) {
                options.put("encryptor", encryptor);
            }

            // A plain "number" inputType with no namespace selects keyboard type 2, and anything
            // else selects 0; the value is handed unchanged to the keyboard view.
            if ("number".equals(attrs.getAttributeValue(null, "inputType"))) {
                options.put("keyboardType", 2);
            } else {
                options.put("keyboardType", 0);
            }
        } catch (JSONException e) {
            CBLogger.t(e);
        }
        init();
    }

    public CBDefaultSecurityEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Turns off the system input method first, so only the security keyboard answers taps on
        // this field.
        CBSoftInputMethodUtil.disabelSoftInputMethod(this);
        if (!isInEditMode()) {
            keyboard = CBFramework.getSecurityKeyboard();
        }

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the keyboard again on a click, which also covers a field that already has
                // focus and so gets no focus change.
                keyboard.show(CBDefaultSecurityEditText.this, options);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses, so the widget's own long-press handling
                // never runs.
                return true;
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            keyboard.show(CBDefaultSecurityEditText.this, options);
        } else {
            keyboard.hide();
        }
        // The keyboard is shown or hidden before the superclass handles the focus change.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

}
