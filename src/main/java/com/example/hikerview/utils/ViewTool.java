/*
 * Gives an EditText a single click-style handler for finishing input from the keyboard.
 */
package com.example.hikerview.utils;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class ViewTool {

    /** The keyboard's search, done or enter key runs the listener. */
    public static void setOnEnterClickListener(EditText editText, View.OnClickListener listener) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // For plain IME actions the event is null. An enter key sends both a down and an up
            // event, and only ACTION_DOWN counts, so the listener runs once.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                listener.onClick(v);
                // Returning true consumes the action so the keyboard's own default does not
                // follow; other actions return false and keep their default.
                return true;
            }
            return false;
        });
    }
}
