// Radial rays: 8 samples along the ray, 1/16 each, so two passes added give the mean of 16
precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_start;
varying vec2 v_step;

void main() {
	vec4 sum = vec4(0.0);
	for(int i = 0; i < 8; i++)
		sum += texture2D(s_diffuse, v_start + v_step * float(i));
	gl_FragColor = sum * 0.0625;
}
