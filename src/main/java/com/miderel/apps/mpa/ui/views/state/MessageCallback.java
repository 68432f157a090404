/*
 * One-method callback that receives an Android Message and returns a boolean.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.os.Message;

public interface MessageCallback {
    boolean onMessage(Message message);
}
