// Separable 3-tap gaussian: u_color_0 holds the weights of the centre tap and of taps 1, 2 and 3 away
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
varying vec2 v_tc0;
varying vec4 v_tc1;

void main() {
	gl_FragColor = texture2D(s_diffuse, v_tc0) * u_color_0.x
		+ (texture2D(s_diffuse, v_tc1.xy) + texture2D(s_diffuse, v_tc1.zw)) * u_color_0.y;
}
