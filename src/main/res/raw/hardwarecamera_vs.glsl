// Mesh textured with the camera preview: texcoords go through the camera texture matrix.
uniform mat4 u_mtx_modelviewproj;
uniform mat4 u_mtx_camera_texture;
attribute vec3 a_position;
attribute vec2 a_texcoord_0;
varying vec2 v_texcoord_0;

void main()
{
	v_texcoord_0 = (u_mtx_camera_texture * vec4(a_texcoord_0, 0.0, 1.0)).xy;
	gl_Position = u_mtx_modelviewproj * vec4(a_position, 1.0);
}
