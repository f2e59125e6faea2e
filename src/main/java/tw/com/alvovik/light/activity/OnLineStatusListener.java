/*
 * Declares a single callback that receives a BltcLight for an online-status notification.
 */
package tw.com.alvovik.light.activity;

import tw.com.alvovik.light.model.BltcLight;

public interface OnLineStatusListener {
    public void OnLineStatus(BltcLight light);
}
