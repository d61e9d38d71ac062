// Separable 7-tap gaussian: the tap coordinates, u_vec2_size apart along one axis
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform vec2 u_vec2_size;
varying vec2 v_tc0;
varying vec4 v_tc1;
varying vec4 v_tc2;
varying vec4 v_tc3;

void main() {
	gl_Position = a_position;
	v_tc0 = a_texcoord_0;
	v_tc1 = vec4(a_texcoord_0 - u_vec2_size, a_texcoord_0 + u_vec2_size);
	v_tc2 = vec4(a_texcoord_0 - 2.0 * u_vec2_size, a_texcoord_0 + 2.0 * u_vec2_size);
	v_tc3 = vec4(a_texcoord_0 - 3.0 * u_vec2_size, a_texcoord_0 + 3.0 * u_vec2_size);
}
