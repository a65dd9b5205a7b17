// Stand-in for the Android support library's ContextCompat, for building and testing outside Unity;
// the Unity build supplies the real class, and the plugin's jar leaves this one out.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat
{
    /** Asks the context whether this process holds the permission. */
    public static int checkSelfPermission(Context context, String permission)
    {
        // Null passes; support library throws.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
