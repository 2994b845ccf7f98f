/*
 * Stores one n value and checks it each time d is called.
 */
package androidx.fragment.app;

import java.util.Objects;

public final class y_2$h implements c0_2 {
    public final n val$v;

    public y_2$h(n value) {
        this.val$v = value;
    }

    @Override
    public final void d() {
        // Throws NullPointerException if the stored value is null; otherwise does nothing.
        Objects.requireNonNull(this.val$v);
    }
}
