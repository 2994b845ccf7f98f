package app.uri;

import android.net.Uri;
import android.text.TextUtils;

import functions.Transform;

public final class QueryAppender implements Transform {
    public final Uri uri;

    // Adds the "nas" query parameter only when a value is given.
    @Override
    public final Object apply(Object obj) {
        // obj must be a String or null; null and "" both return the uri unchanged.
        String str = (String) obj;
        return !TextUtils.isEmpty(str) ? LocationFragment.withParameter(this.uri, "nas", str) : this.uri;
    }

    public QueryAppender(Uri uri2) {
        this.uri = uri2;
    }
}
