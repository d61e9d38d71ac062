// Transformed by the model-view-projection matrix
uniform mat4 u_mtx_modelviewproj;
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
varying vec2 v_texcoord_0;

void main() {
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = a_texcoord_0;
}
