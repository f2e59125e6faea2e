/*
 * Row form of the mesh settings. update copies the four name and password fields from a Mesh, does
 * nothing for null, and leaves uid and allocDeviceAddress as they were.
 */
package tw.com.alvovik.light.DataBase;

import tw.com.alvovik.light.model.Mesh;

public class MeshTable {
	public static final String TABLE_NAME = "mesh_table";

	public int uid;
	public String name;
	public String password;
	public String factoryName;
	public String factoryPassword;
	public String allocDeviceAddress;

	public MeshTable(){}

	public MeshTable(Mesh mesh){
		update(mesh);
	}

	public void update(Mesh mesh){
		if(mesh!=null){
			name            = mesh.name;
			password        = mesh.password;
			factoryName     = mesh.factoryName;
			factoryPassword = mesh.factoryPassword;
		}
	}
}
