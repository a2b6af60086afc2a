#extension GL_OES_EGL_image_external : require
// The camera preview, an external (SurfaceTexture) image.
precision mediump float;
uniform samplerExternalOES s_camera;
varying vec2 v_texcoord_0;

void main()
{
	gl_FragColor = texture2D(s_camera, v_texcoord_0);
}
