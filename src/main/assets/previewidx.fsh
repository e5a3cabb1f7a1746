// The burned colours (tex) under the page's line art (outline); outside the page nothing is drawn.
// Every cell shows its burned colour, so a reopened drawing shows its saved colours before any
// paint; DrawingView's reveal uniform has no earlier image to uncover and is not read.
precision mediump float;
uniform sampler2D tex;
uniform sampler2D outline;
varying vec2 uv;

void main() {
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        discard;
    }
    vec3 color = texture2D(tex, uv).rgb;
    vec4 line = texture2D(outline, uv);
    gl_FragColor = vec4(mix(color, line.rgb, line.a), 1.0);
}
