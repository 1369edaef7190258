#version 150

// Distant Horizons' depth texture.
uniform sampler2D Sampler0;

uniform float DepthValue;
uniform float AlphaOut;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    // Only where Distant Horizons drew something.
    if (texture(Sampler0, texCoord0).r >= 1.0) discard;
    gl_FragDepth = DepthValue;
    fragColor = vec4(0.0, 0.0, 0.0, AlphaOut);
}
