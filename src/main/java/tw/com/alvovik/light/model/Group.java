/*
 * Plain holder of a group's display and lighting values, keyed by mesh address.
 */
package tw.com.alvovik.light.model;

import android.content.res.ColorStateList;

public class Group {
    public int icon, color, temperature, brightness, meshAddress;
    public String name;
    public ColorStateList textColor;
    public boolean checked;
}
