#version 150

// Temperatures from thermal_temp.
uniform sampler2D DiffuseSampler;
// Scene range from thermal_agc.
uniform sampler2D LevelSampler;

uniform vec2 InSize;
uniform float AutoGain;
uniform float ManualLow;
uniform float ManualHigh;

in vec2 texCoord;

out vec4 fragColor;

float decodeKelvin(vec2 c) {
    vec2 b = floor(c * 255.0 + 0.5);
    return (b.x * 256.0 + b.y) / 65535.0 * 2000.0;
}

void main() {
    float lo = ManualLow;
    float hi = ManualHigh;
    if (AutoGain > 0.5) {
        vec4 level = texelFetch(LevelSampler, ivec2(0), 0);
        lo = decodeKelvin(level.rg);
        hi = decodeKelvin(level.ba);
    }
    float t = decodeKelvin(texelFetch(DiffuseSampler, ivec2(texCoord * InSize), 0).rg);
    // Below the window black, above it white.
    float grey = clamp((t - lo) / max(hi - lo, 0.001), 0.0, 1.0);
    fragColor = vec4(vec3(grey), 1.0);
}
