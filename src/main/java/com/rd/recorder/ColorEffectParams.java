/*
 * Carries texture, matrix, vertex, two effect id chains, blend amount and renderer to the GL
 * thread.
 */
package com.rd.recorder;

/**
 * 传送到 OGL 线程的一些参数
 * 
 * 
 */
class ColorEffectParams {

	public int customTexture;
	public float textureMatrix[];
	public int[] firstIds;
	public int[] secondIds;
	public double amount;
	public int customVertex;
	public GL2Renderer renderer;

	public ColorEffectParams() {
	}
}
