/*
 * A single shared security keyboard, held as an enum constant, that lives in one PopupWindow and
 * serves one target view at a time, either an EditText or a WebView. show records the target and
 * the view to shrink, applies the options, then clears state. Key callbacks from the keyboard view
 * build value, which is the plain text or the encryptor's output, and displayText, which is the
 * masked or plain text shown. They push these to an EditText as its text and tag, or forward them
 * to a web listener, and then notify the top object. hide waits 100 ms before dismissing, and a
 * show within that window cancels it through inputReady.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;
import com.lanvelix.cbframework.common.util.CBInvokeLater;
import com.lanvelix.cbframework.common.util.CBSoftInputMethodUtil;
import com.lanvelix.cbframework.common.util.CBStringUtil;
import com.lanvelix.cbframework.messagecenter.CBTopActivityManager;
import com.lanvelix.cbframework.securitykeyboard.CBInputEncryptor;
import com.lanvelix.cbframework.securitykeyboard.CBInputEncryptorManager;
import com.lanvelix.cbframework.securitykeyboard.CBInputStatistician;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboard;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboardInputChangeListener;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboardListener;

import org.json.JSONObject;

public enum CBDefaultSecurityKeyboard implements CBSecurityKeyboard {
    INSTANCE;

    private PopupWindow popupWindow;
    private CBDefaultSecurityKeyboardView keyboardView;

    private View targetView;
    private View anchorView;
    private int keyboardType = 0;
    private int maxLength;
    private boolean maskInput;
    private CBInputEncryptor encryptor;
    /**
     * Holds the plain typed text when there is no encryptor, or the encryptor's current output
     * when there is one.
     */
    private String value;
    /**
     * Holds the text shown in the EditText: one "*" per character when masked, else the typed
     * characters.
     */
    private String displayText;

    private CBInputStatistician statistician = new CBDefaultInputStatistician();

    private CBSecurityKeyboardListener webListener;

    private int keyboardHeight;
    /**
     * Records whether show reduced the anchor's height, so that hide restores the height only in
     * that case.
     */
    private boolean anchorShrunk;

    // set shortly after a show; a pending hide is skipped when it is set again
    private volatile boolean inputReady;

    CBDefaultSecurityKeyboard() {
        Context context = CBFramework.getApplication();
        // Example: a screen 1920 px tall gives a keyboard height of 768 px.
        keyboardHeight = (int) (CBDeviceUtil.getScreenHeight() * 0.4);
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        // The popup is not focusable, so focus stays on the target view and its focus-change
        // handling still runs.
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        popupWindow.setHeight(keyboardHeight);

        CBSecurityKeyboardListener listener = new CBSecurityKeyboardListener() {

            @Override
            public void onInput(char c) {
                // Example: with maxLength 6 and displayText "******", further keys are ignored. A
                // maxLength of 0 or less removes the limit.
                if (maxLength > 0 && !CBStringUtil.isEmpty(displayText) && displayText.length() >= maxLength) {
                    return;
                }

                statistician.input(c);
                // With an encryptor, value is read back from it, and the display shows the real
                // character only when unmasked. Without one, value grows as plain text and the
                // unmasked display simply mirrors it.
                if (encryptor != null) {
                    encryptor.input(c);
                    value = encryptor.getValue();
                    if (maskInput) {
                        displayText = displayText + "*";
                    } else {
                        displayText = displayText + c;
                    }
                } else {
                    value = value + c;
                    if (maskInput) {
                        displayText = displayText + "*";
                    } else {
                        displayText = value;
                    }
                }

                if (targetView instanceof EditText) {
                    EditText text = (EditText) targetView;
                    text.setText(displayText);
                    // The tag carries value alongside the text, and the selection at the end keeps
                    // the caret after the last character.
                    text.setTag(value);
                    text.setSelection(displayText.length());
                } else if (targetView instanceof WebView) {
                    // webListener is only set by the WebView overload of show.
                    webListener.onInput(c);
                }

                // The top object is notified on every accepted key, whatever kind of target is in
                // use.
                Object topObject = CBTopActivityManager.getTopObject();
                if (topObject instanceof CBSecurityKeyboardInputChangeListener) {
                    ((CBSecurityKeyboardInputChangeListener) topObject).onInputChange(targetView);
                }
            }

            @Override
            public void onDelete() {
                // An empty display means nothing to delete. Without an encryptor, value and
                // displayText always change in step, so value is never shortened past empty.
                if (displayText.length() <= 0) {
                    return;
                }
                statistician.delete();

                if (encryptor != null) {
                    encryptor.delete();
                    value = encryptor.getValue();
                    displayText = displayText.substring(0, displayText.length() - 1);
                } else {
                    value = value.substring(0, value.length() - 1);
                    if (maskInput) {
                        displayText = displayText.substring(0, displayText.length() - 1);
                    } else {
                        displayText = value;
                    }
                }

                if (targetView instanceof EditText) {
                    EditText text = (EditText) targetView;
                    // The EditText is only rewritten when it still shows text.
                    if (text.getText().toString().length() > 0) {
                        text.setText(displayText);
                        text.setTag(value);
                        text.setSelection(displayText.length());
                    }
                } else if (targetView instanceof WebView) {
                    webListener.onDelete();
                }

                Object topObject = CBTopActivityManager.getTopObject();
                if (topObject instanceof CBSecurityKeyboardInputChangeListener) {
                    ((CBSecurityKeyboardInputChangeListener) topObject).onInputChange(targetView);
                }
            }

            @Override
            public void onDone() {
                if (targetView instanceof EditText) {
                    // The final value is stored as the tag before the keyboard is hidden.
                    targetView.setTag(value);
                    hide();
                } else if (targetView instanceof WebView) {
                    webListener.onDone();
                }

            }

            @Override
            public void onCancel() {
                if (targetView instanceof EditText) {
                    hide();
                    // The tag is cleared, but value and displayText keep their contents until the
                    // next clear.
                    targetView.setTag("");
                } else if (targetView instanceof WebView) {
                    webListener.onCancel();
                }

                Object topObject = CBTopActivityManager.getTopObject();
                if (topObject instanceof CBSecurityKeyboardInputChangeListener) {
                    ((CBSecurityKeyboardInputChangeListener) topObject).onInputChange(targetView);
                }
            }

            @Override
            public void onKeyboardPopup() {

            }
        };

        keyboardView = new CBDefaultSecurityKeyboardView(listener);
        popupWindow.setContentView(keyboardView);
    }

    private void showKeyboard(JSONObject options) {
        // Hides any system soft keyboard first. The 40 ms post that sets inputReady cancels a hide
        // still waiting on its 100 ms delay.
        CBSoftInputMethodUtil.hideSoftInputMethod(targetView);

        CBInvokeLater.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputReady = true;
            }
        }, 40);

        // When the popup is already open, as when moving between fields, it is reused: only the
        // options and state are reset.
        if (isShowing()) {
            applyOptions(options);
            clear();
            return;
        }

        View rootView = targetView.getRootView();
        keyboardView.setRootView(rootView);
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        // shrink the content so it is not covered by the keyboard
        anchorShrunk = anchorView.getHeight() + keyboardHeight > CBDeviceUtil.getScreenHeight();
        if (anchorShrunk) {
            anchorView.getLayoutParams().height = anchorView.getHeight() - keyboardHeight;
            anchorView.requestLayout();
        }

        if (targetView instanceof WebView) {
            webListener.onKeyboardPopup();
        }

        // The options are applied before clear because clear resets whichever encryptor
        // applyOptions has just chosen.
        applyOptions(options);
        clear();
    }

    @Override
    public void show(WebView view, CBSecurityKeyboardListener listener, JSONObject options) {
        this.targetView = view;
        // A WebView is both the target and the view to shrink.
        this.anchorView = view;
        this.webListener = listener;
        showKeyboard(options);
    }

    @Override
    public void show(EditText view, JSONObject options) {
        // A view not attached to a window has no token, and the call does nothing.
        if (view.getWindowToken() == null) {
            return;
        }
        this.targetView = view;
        // For an EditText, the first child of its root view is the one shrunk.
        this.anchorView = ((ViewGroup) view.getRootView()).getChildAt(0);
        showKeyboard(options);
    }

    private void applyOptions(JSONObject options) {
        if (options == null) {
            options = new JSONObject();
        }

        // Defaults when keys are absent or options is null: masked, maxLength 20, keyboard type 0,
        // encryptor name null.
        maskInput = options.optBoolean("mask", true);
        maxLength = options.optInt("maxLength", 20);

        keyboardType = options.optInt("keyboardType", 0);
        keyboardView.setKeyboardType(keyboardType);
        // A null result leaves input in plain text, and isEncrypt then returns false.
        encryptor = CBInputEncryptorManager.getEncrypterInstance(options.optString("encryptor", null));
    }

    @Override
    public void hide() {
        // Hiding acts when the popup is open, also once the target has left its window with its
        // activity. The dismiss itself is delayed 100 ms so a quick show can cancel it.
        if (targetView != null) {
            if (popupWindow != null && popupWindow.isShowing()) {
                // Example: if hide runs at 0 ms and show at 30 ms, show's post sets inputReady at
                // 70 ms, before the check at 100 ms, so the dismiss is skipped.
                inputReady = false;
                CBInvokeLater.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (inputReady || !popupWindow.isShowing()) {
                            return;
                        }
                        // Restores the height removed on show, but only if show removed it and the
                        // result still fits the screen.
                        if (anchorShrunk && anchorView.getHeight() + keyboardHeight <= CBDeviceUtil.getScreenHeight()) {
                            // Example: 1032 + 768 = 1800, which fits a 1920 screen, so the anchor
                            // returns to 1800.
                            anchorView.getLayoutParams().height = anchorView.getHeight() + keyboardHeight;
                            anchorView.requestLayout();
                        }
                        popupWindow.dismiss();
                        keyboardView.release();
                    }
                }, 100);
            }
        }
    }

    @Override
    public String getValue() {
        // Returns the encryptor's output or the plain text, as built by the key callbacks and
        // emptied by clear.
        return value;
    }

    @Override
    public boolean isEncrypt() {
        if (encryptor != null) {
            return true;
        }
        return false;
    }

    @Override
    public void setInputStatistician(CBInputStatistician statistician) {
        // The replacement receives every input and delete callback and is reset by clear.
        this.statistician = statistician;
    }

    @Override
    public CBInputStatistician getInputStatistician() {
        return statistician;
    }

    @Override
    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Both strings restart empty so later appends begin fresh. The tag of an EditText target
        // is not touched here.
        value = "";
        displayText = "";
        if (encryptor != null) {
            encryptor.reset();
        }
        if (statistician != null) {
            statistician.reset();
        }
        if (targetView instanceof EditText) {
            ((EditText) targetView).setText("");
        }
    }
}
