/*
 * Persists one mesh configuration as the first MeshTable row and reads it back. Both calls run on
 * a background executor through AsyncTask.execute, so results arrive through callbacks on that
 * worker thread rather than as return values. Saving overwrites the first stored row, or inserts
 * one when the table is empty. Loading converts the first row to a Mesh, or passes null when there
 * is none. checkLoadMesh then compares a loaded Mesh with the application's current one field by
 * field.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.Mesh;

public class MeshHelper {

	private BtLightDatabase btLightDatabase;

	private String TAG = getClass().getSimpleName();

	public MeshHelper(BtLightDatabase btLightDatabase){
		this.btLightDatabase = btLightDatabase;
	}

	public interface SaveMeshCompleteCallback{
		void onComplete();
	}

	public interface LoadMeshCompleteCallback{
		void onComplete(Mesh mesh);
	}

	public void saveMesh(final Mesh mesh, final SaveMeshCompleteCallback callback) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// Only row 0 is treated as the mesh; any further rows are left untouched by both
				// save and load.
				List<MeshTable> meshs = btLightDatabase.meshDao().getAll();
				if(meshs==null || meshs.size()==0) {
					//insert first
					MeshTable meshTable = new MeshTable();
					meshTable.update(mesh);
					btLightDatabase.meshDao().insert(meshTable);
				}else{
					//update first
					MeshTable meshTable = meshs.get(0);
					meshTable.update(mesh);
					btLightDatabase.meshDao().update(meshTable);
				}

				// Runs after the write finishes, still on the background thread; a null callback
				// makes the save fire-and-forget.
				if(callback!=null){
					callback.onComplete();
				}
			}
		});
	}

	public void loadMesh(final LoadMeshCompleteCallback loadMeshCompleteCallback) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				List<MeshTable> meshs = btLightDatabase.meshDao().getAll();
				if(loadMeshCompleteCallback!=null){
					if(meshs.size()>0) {
						loadMeshCompleteCallback.onComplete(meshTableToMesh(meshs.get(0)));
					}else{
						loadMeshCompleteCallback.onComplete(null);
					}
				}
			}
		});
	}

	/**
	 * Copies only the four name and password fields; uid and allocDeviceAddress are not carried
	 * into the Mesh.
	 */
	public Mesh meshTableToMesh(MeshTable meshTable){
		Mesh mesh = new Mesh();
		mesh.name = meshTable.name;
		mesh.password = meshTable.password;
		mesh.factoryName = meshTable.factoryName;
		mesh.factoryPassword = meshTable.factoryPassword;
		return mesh;
	}

	/**
	 * Returns true only when both meshes exist and all four fields match. A null on either side
	 * returns false without logging.
	 */
	public boolean checkLoadMesh(Mesh loadMesh){
		boolean result = false;

		Mesh mesh = TelinkLightApplication.getApp().getMesh();
		if(mesh !=null && loadMesh!=null) {
			result = true;
			if (!mesh.name.equals(loadMesh.name)) {
				result = false;
			}
			if (!mesh.password.equals(loadMesh.password)) {
				result = false;
			}
			if (!mesh.factoryName.equals(loadMesh.factoryName)) {
				result = false;
			}
			if (!mesh.factoryPassword.equals(loadMesh.factoryPassword)) {
				result = false;
			}

			//LOG
			if (result == true) {
				Log.d(TAG, "mesh save/load ok");
			} else {
				Log.d(TAG, "mesh save/load NG");
			}
		}

		return result;
	}
}
