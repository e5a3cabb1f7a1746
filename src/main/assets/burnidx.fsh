// Colours every pixel with its cell's colour. The index map's red and green top six bits give the
// cell's column and row in the 64x64 colour textures (DrawingView.colorIndexAt). A cell's low half
// (colors) is its ARGB colour; alpha 0x80 marks a palette gradient, whose high half (colors2)
// packs the tap point (blue x, alpha y) and the cell size + 128 (red) (DrawingView.packCell).
precision highp float;
uniform sampler2D tex;
uniform sampler2D colors;
uniform sampler2D colors2;
uniform sampler2D gradients;
varying vec2 uv;

void main() {
    vec4 index = texture2D(tex, uv);
    vec2 cell = floor(index.rg * 255.0 / 4.0 + 0.01);
    vec2 at = (cell + 0.5) / 64.0;
    vec4 low = texture2D(colors, at);
    vec3 color = low.rgb;
    if (abs(low.a * 255.0 - 128.0) < 0.5) {
        vec4 high = texture2D(colors2, at);
        vec2 center = vec2(high.b, high.a);
        float radius = max((high.r * 255.0 - 128.0) / 127.0, 0.02);
        float shade = texture2D(gradients, vec2(min(distance(uv, center) / radius, 1.0), 0.5)).r;
        color = mix(vec3(1.0), low.rgb, shade);
    }
    gl_FragColor = vec4(color, 1.0);
}
