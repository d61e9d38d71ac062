package valrarix._engine30;

import java.util.HashMap;

//============================================================================================================
// MeshManager
//============================================================================================================
public final class MeshManager {
	private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();

	/**
	 * Loads the raw resource of that name on first use and keeps the mesh.
	 */
	public Mesh getMeshByName(String name) {
		Mesh mesh = meshes.get(name);
		if(mesh == null) {
			mesh = new Mesh(Utility.readRawText(BaseRenderer.context, name));
			meshes.put(name, mesh);
		}
		return mesh;
	}

	public void unload() {
		for(Mesh mesh : meshes.values())
			mesh.unload();
		meshes.clear();
	}
}
