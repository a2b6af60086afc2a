// One corner of a fast-rendered particle: the corner (in the quad's XY plane) turned by the
// particle's angle (degrees), turned to face the camera by u_mtx_misc, moved by the particle's
// translation in the system, then through model-view-projection.
uniform mat4 u_mtx_modelviewproj;
uniform mat4 u_mtx_misc;
attribute vec3 a_position;
attribute vec2 a_texcoord_0;
attribute vec4 a_color_0;
attribute vec3 a_position_blend;
attribute float a_float_size;
varying vec2 v_texcoord_0;
varying vec4 v_color_0;

void main()
{
	float r = radians(a_float_size);
	float c = cos(r);
	float s = sin(r);
	vec3 p = vec3(a_position.x * c - a_position.y * s, a_position.x * s + a_position.y * c, a_position.z);
	p = (u_mtx_misc * vec4(p, 0.0)).xyz;
	v_texcoord_0 = a_texcoord_0;
	v_color_0 = a_color_0;
	gl_Position = u_mtx_modelviewproj * vec4(p + a_position_blend, 1.0);
}
