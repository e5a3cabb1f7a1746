precision mediump float;
// Region ids: red and green hold twice the column and row of the region's texel in the color map.
uniform sampler2D u_Texture;
uniform sampler2D u_ColorMap;
varying vec2 v_TexCoordinate;

void main() {
    vec2 cell = floor(texture2D(u_Texture, v_TexCoordinate).rg * 127.5 + 0.5);
    gl_FragColor = texture2D(u_ColorMap, (cell + 0.5) / 128.0);
}
