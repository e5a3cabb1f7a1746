// The full-screen quad, moved by viewMatrix (scale, and pan in its fourth column, applied to a
// row vector). uv is the page coordinate, 0..1 from the top left; aspectRatio.y is -1 for the
// offscreen passes and width/height on screen, where it keeps the page square.
attribute vec4 position;
uniform vec2 aspectRatio;
uniform mat4 viewMatrix;
varying vec2 uv;

void main() {
    gl_Position = vec4(position.xy, 0.0, 1.0) * viewMatrix;
    uv = vec2(position.x / aspectRatio.x, -position.y / aspectRatio.y) * 0.5 + 0.5;
}
