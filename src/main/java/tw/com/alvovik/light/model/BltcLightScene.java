package tw.com.alvovik.light.model;

import java.io.Serializable;

/**
 * Serializable record linking a light scene to its scene data by ID.
 */
public class BltcLightScene implements Serializable
{
	// Light scene ID
	public int id;

	// Descriptive text 描述
	public String name;

	// ID of scene data
	public int sceneDataId;

	public BltcLightScene()
	{
	}

}
