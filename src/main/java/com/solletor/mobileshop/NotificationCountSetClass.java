/*
 * Puts a count badge on a menu item's layered icon through SetNotificationCount, passing the given
 * count through unchanged.
 */
package com.solletor.mobileshop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;

public class NotificationCountSetClass extends Activity {

    private static LayerDrawable icon;

    @SuppressLint("ResourceAsColor")
    public static void setAddToCart(Context context, MenuItem item, int val) {

        // The menu item's icon must be a LayerDrawable, or the cast throws. The static field keeps
        // only the icon from the latest call.
        icon = (LayerDrawable) item.getIcon();

        // Update LayerDrawable's BadgeDrawable
        SetNotificationCount.setBadgeCount(context, icon, NotificationCountSetClass.setNotifyCount(val));

    }

    /**
     * Returns its argument as is; for example, 3 stays 3.
     */
    public static int setNotifyCount(int counter) {


        return counter;
    }
}
