#version 150

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float AirTemp;
uniform float SkyEnvTemp;

in vec4 vertexColor;
in vec2 texCoord0;
in vec3 normal;
flat in float kelvin;

out vec4 fragColor;

void main() {
    if ((texture(Sampler0, texCoord0) * vertexColor * ColorModulator).a < 0.1) discard;

    // Emissivity 0.95; the rest reflects air around and sky above.
    float env = mix(AirTemp, SkyEnvTemp, clamp(normal.y, 0.0, 1.0));
    float t4 = 0.95 * kelvin * kelvin * kelvin * kelvin + 0.05 * env * env * env * env;
    float k = sqrt(sqrt(t4));

    // 0..2000 K as 16 bits: high byte in red, low byte in green.
    float v = floor(clamp(k / 2000.0, 0.0, 1.0) * 65535.0 + 0.5);
    float hi = floor(v / 256.0);
    fragColor = vec4(hi / 255.0, (v - hi * 256.0) / 255.0, 0.0, 1.0);
}
