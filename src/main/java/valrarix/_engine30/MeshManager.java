package valrarix._engine30;

import android.content.Context;

import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Loads meshes from raw resources (res/raw/NAME.txt, the format in Mesh) into the current GL
 * context and keeps them by name.
 */
public class MeshManager {
	private final Context context;
	private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();

	public MeshManager(Context context) {
		this.context = context;
	}

	/**
	 * Reads the raw resource name and uploads it, in place of any mesh of that name. Throws when
	 * the resource is missing or malformed.
	 */
	public Mesh createMeshFromFile(String name) {
		// getIdentifier returns 0 when no such resource exists.
		final int resID = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (resID == 0) {
			throw new RuntimeException("No raw resource " + name);
		}
		final Mesh mesh;
		try {
			final InputStreamReader reader = new InputStreamReader(context.getResources().openRawResource(resID), "UTF-8");
			try {
				mesh = Mesh.parse(name, reader);
			} finally {
				// Closed whether parsing succeeds or throws.
				reader.close();
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException("Couldn't read mesh " + name, e);
		}
		// Uploads to the current GL context, so this must run on the thread that holds it.
		mesh.upload();
		// The new mesh is stored before the old one's buffers are freed.
		final Mesh old = meshes.put(name, mesh);
		if (old != null) {
			old.unload();
		}
		return mesh;
	}

	/** The mesh of that name, loaded from its raw resource on first use. */
	public Mesh getMeshByName(String name) {
		final Mesh mesh = meshes.get(name);
		return mesh != null ? mesh : createMeshFromFile(name);
	}

	/** Frees every mesh's GL buffers and forgets them; later lookups load them again. */
	public void unload() {
		// Needs the GL context the meshes were uploaded to.
		for (Mesh mesh : meshes.values()) {
			mesh.unload();
		}
		meshes.clear();
	}
}
