/*
 * Serializable value holder that pairs a device MAC with its mesh name and password.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

public class OtaDevice implements Serializable {

    private static final long serialVersionUID = 2L;

    public String mac;

    public String meshName;

    public String meshPwd;
}
