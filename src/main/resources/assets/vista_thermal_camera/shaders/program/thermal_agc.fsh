#version 150

// Temperatures from thermal_temp.
uniform sampler2D DiffuseSampler;
// Last frame's output.
uniform sampler2D PrevSampler;

uniform vec2 InSize;
uniform float Adapt;

in vec2 texCoord;

out vec4 fragColor;

float decodeKelvin(vec2 c) {
    vec2 b = floor(c * 255.0 + 0.5);
    return (b.x * 256.0 + b.y) / 65535.0 * 2000.0;
}

// 0..2000 K as 16 bits: high byte first.
vec2 encodeKelvin(float k) {
    float v = floor(clamp(k / 2000.0, 0.0, 1.0) * 65535.0 + 0.5);
    float hi = floor(v / 256.0);
    return vec2(hi, v - hi * 256.0) / 255.0;
}

void main() {
    // The scene's range over a 32 x 32 grid, trimmed to mean +- 2.5 sigma so a few
    // pixels (the sun) do not set it.
    float lo = 2000.0;
    float hi = 0.0;
    float sum = 0.0;
    float sum2 = 0.0;
    for (int y = 0; y < 32; y++) {
        for (int x = 0; x < 32; x++) {
            ivec2 px = ivec2((vec2(x, y) + 0.5) / 32.0 * InSize);
            float t = decodeKelvin(texelFetch(DiffuseSampler, px, 0).rg);
            lo = min(lo, t);
            hi = max(hi, t);
            sum += t - 300.0;
            sum2 += (t - 300.0) * (t - 300.0);
        }
    }
    float mean = sum / 1024.0;
    float sigma = sqrt(max(sum2 / 1024.0 - mean * mean, 0.0));
    lo = max(lo, 300.0 + mean - 2.5 * sigma);
    hi = min(hi, 300.0 + mean + 2.5 * sigma);
    // At least 2 K wide.
    float mid = 0.5 * (lo + hi);
    lo = min(lo, mid - 1.0);
    hi = max(hi, mid + 1.0);

    // Smoothed toward last frame's range, unless that is missing or Adapt is 1.
    vec4 prev = texelFetch(PrevSampler, ivec2(0), 0);
    float prevLo = decodeKelvin(prev.rg);
    float prevHi = decodeKelvin(prev.ba);
    if (prevLo > 1.0 && prevHi > prevLo) {
        lo = mix(prevLo, lo, Adapt);
        hi = mix(prevHi, hi, Adapt);
    }

    // Pixel (0,0) as ThermalFeed.readLevel reads it: low in red/green, high in blue/alpha.
    fragColor = vec4(encodeKelvin(lo), encodeKelvin(hi));
}
