package resources;

import android.content.res.Resources;
import android.os.Build;

public final class ColorHelper {
    private ColorHelper() {
    }

    /**
     * The colour of a resource id; the theme is used where the platform takes one (API 23 on).
     */
    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(id, theme);
        }
        return resources.getColor(id);
    }
}
