/*
 * Wraps one mutable Login field; the nested Login class declares no members of its own.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

@Keep
public class ResponseLogin {
    public Login login;

    public ResponseLogin(Login login) {
    }

    public final class Login {
    }
}
