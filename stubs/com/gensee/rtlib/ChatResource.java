/* Stand-in for the Gensee SDK's chat resources (served by no registry): nothing here reads them. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
