// The burned colours (tex) under the page's line art (outline). Colour shows within the reveal
// circle (x, y, progress, radius) and white beyond; outside the page nothing is drawn.
precision mediump float;
uniform sampler2D tex;
uniform sampler2D outline;
uniform vec4 reveal;
varying vec2 uv;

void main() {
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        discard;
    }
    vec3 color = texture2D(tex, uv).rgb;
    if (distance(uv, reveal.xy) > reveal.z * reveal.w * 1.5) {
        color = vec3(1.0);
    }
    vec4 line = texture2D(outline, uv);
    gl_FragColor = vec4(mix(color, line.rgb, line.a), 1.0);
}
