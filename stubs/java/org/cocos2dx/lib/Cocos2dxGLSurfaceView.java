/*
 * Stand-in for Cocos2d-x's Java library (an engine and renderer, not rebuilt here): the game's
 * surface view, with no renderer.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
