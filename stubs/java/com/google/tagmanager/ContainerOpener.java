// Stands in for Google Tag Manager v3's ContainerOpener: with no server, hands the notifier an empty container.
package com.google.tagmanager;

import android.os.Handler;
import android.os.Looper;

public class ContainerOpener {
    public enum OpenType { PREFER_NON_DEFAULT }

    public interface Notifier {
        void containerAvailable(Container container);
    }

    public static void openContainer(TagManager tagManager, String containerId, OpenType openType, Long timeoutInMillis, final Notifier notifier) {
        if (notifier != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifier.containerAvailable(new Container());
            }
        });
    }
}
