#version 150

uniform float AirTemp;
uniform float SkyEnvTemp;
uniform float Emissivity;

in vec3 normal;
flat in float kelvin;

out vec4 fragColor;

void main() {
    // Own emission plus reflected air around and sky above.
    float env = mix(AirTemp, SkyEnvTemp, clamp(normalize(normal).y, 0.0, 1.0));
    float t4 = Emissivity * kelvin * kelvin * kelvin * kelvin + (1.0 - Emissivity) * env * env * env * env;
    float k = sqrt(sqrt(max(t4, 0.0)));

    // 0..2000 K as 16 bits: high byte in red, low byte in green.
    float v = floor(clamp(k / 2000.0, 0.0, 1.0) * 65535.0 + 0.5);
    float hi = floor(v / 256.0);
    fragColor = vec4(hi / 255.0, (v - hi * 256.0) / 255.0, 0.0, 1.0);
}
