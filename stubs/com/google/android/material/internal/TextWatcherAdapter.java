// Stand-in for Material's TextWatcherAdapter (com.google.android.material.internal), added in Material 1.3;
// the served Material is 1.2.1 (1.3.0 and later do not link with aapt). A TextWatcher doing nothing, to
// override in part.
package com.google.android.material.internal;

import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {}
}
