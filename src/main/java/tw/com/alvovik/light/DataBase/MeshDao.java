/*
 * Operations on `mesh_table` rows: insert, update, clear and read all.
 */
package tw.com.alvovik.light.DataBase;

import java.util.List;

public interface MeshDao {

    void insert(MeshTable para);

    void update(MeshTable para);

    void removeAll();

    List<MeshTable> getAll();

}
