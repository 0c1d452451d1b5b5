package com.fenvidex.businesscardreader;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base of screens that react to the soft keyboard. attachKeyboardListeners (called after
 * setContentView) watches the layout of R.id.rootLayout: when the window's visible area ends more
 * than 15% of the screen above its bottom, the keyboard counts as shown and onShowKeyboard gets
 * that height; when the area grows back, onHideKeyboard runs. Each hook runs only on a change.
 */
public class HandleKeyboardBaseActivity extends BaseActivity {

    private View rootLayout = null;
    private boolean keyboardShown = false;

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(visible);
            int screenHeight = rootLayout.getRootView().getHeight();
            int keyboardHeight = screenHeight - visible.bottom;
            boolean shown = keyboardHeight > screenHeight * 0.15;
            if (shown == keyboardShown)
                return;
            keyboardShown = shown;
            if (shown)
                onShowKeyboard(keyboardHeight);
            else
                onHideKeyboard();
        }
    };

    protected void attachKeyboardListeners() {
        if (rootLayout != null)
            return;
        rootLayout = findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    protected void onShowKeyboard(int keyboardHeight) {
    }

    protected void onHideKeyboard() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rootLayout != null)
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
    }
}
