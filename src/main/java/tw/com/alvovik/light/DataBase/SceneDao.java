/*
 * Persistence operations on scene rows, filtered either by owner address alone or by owner address
 * and scene id.
 */
package tw.com.alvovik.light.DataBase;

import java.util.List;

public interface SceneDao {
	void insert(SceneTable sceneTable);

	void insertScenes(List<SceneTable> sceneTables);

	void delete(SceneTable sceneTable);

	void update(SceneTable sceneTable);

	void deleteByOwner(int address);

	void removeAll();

	List<SceneTable> getAll();

	List<SceneTable> getByOwner(int address);

	SceneTable getSceneTable(int address, int id);
}
