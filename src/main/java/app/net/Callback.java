/*
 * Declares one response method and a static Lock shared by all implementers.
 */
package app.net;

import common.Lock;

public interface Callback {

    Lock LOCK = new Lock();

    void onResponse(q8.e0_2 fragment, q8.b0_2 response);

}
