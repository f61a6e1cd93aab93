// Stand-in for the ImagePicker library (not served here): it hands the caller an intent for the
// platform's image picker; cropping and compression are left to that picker.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImagePicker {

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        public Builder cropSquare() {
            return this;
        }

        public Builder compress(int maxSize) {
            return this;
        }

        public void createIntent(Function1<? super Intent, Unit> onResult) {
            onResult.invoke(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        }
    }
}
