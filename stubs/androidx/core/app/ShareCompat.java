/* Stand-in for androidx ShareCompat (an AAR): its IntentBuilder makes the plain ACTION_SEND intent. */
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {

    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        /**
         * The activity is ignored; androidx's builder adds the calling package and activity as
         * extras.
         */
        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder();
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public IntentBuilder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
