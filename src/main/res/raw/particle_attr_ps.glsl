// The particle texture tinted by each particle's colour.
precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_texcoord_0;
varying vec4 v_color_0;

void main()
{
	gl_FragColor = texture2D(s_diffuse, v_texcoord_0) * v_color_0;
}
