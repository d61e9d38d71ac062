// Radial rays: from each pixel, 8 steps towards the origin u_color_0.xy, each 1/w of the way there,
// starting z steps in
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform vec4 u_color_0;
varying vec2 v_start;
varying vec2 v_step;

void main() {
	gl_Position = a_position;
	v_step = (u_color_0.xy - a_texcoord_0) / u_color_0.w;
	v_start = a_texcoord_0 + v_step * u_color_0.z;
}
