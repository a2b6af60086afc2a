// One particle drawn on a mesh in the XZ plane (facing -Y): scaled, turned by its angle
// (degrees) about Y, moved to its position in the system, then through model-view-projection.
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_vec3_translation;
uniform vec3 u_vec3_scale;
uniform float u_float_angle;
attribute vec3 a_position;
attribute vec2 a_texcoord_0;
varying vec2 v_texcoord_0;

void main()
{
	vec3 p = a_position * u_vec3_scale;
	float r = radians(u_float_angle);
	float c = cos(r);
	float s = sin(r);
	p.xz = vec2(p.x * c - p.z * s, p.x * s + p.z * c);
	v_texcoord_0 = a_texcoord_0;
	gl_Position = u_mtx_modelviewproj * vec4(p + u_vec3_translation, 1.0);
}
