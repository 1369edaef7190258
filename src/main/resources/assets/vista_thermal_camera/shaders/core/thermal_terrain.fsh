#version 150

uniform sampler2D Sampler0;
// Class table: column = class; row 0 = solarDelta, nightDelta, emissivity, delta;
// row 1 = maxTemp, temp, plantDelta, 0 (unit 13).
uniform sampler2D MaterialTex;
// A craft's plot-local class ids, one byte per block (unit 12).
uniform usampler3D StructVolume;

uniform vec4 ColorModulator;
uniform float AlphaCutoff;
uniform float AirTemp;
uniform float SolarLoad;
uniform float SurfaceDelta;
uniform float Wetness;
uniform float NightLoad;
uniform float SkyEnvTemp;
uniform float HasVolume;
uniform vec3 SunLocal;
uniform vec3 UpLocal;
uniform vec3 VelLocal;
uniform vec3 VolOrigin;
uniform vec3 VolSize;
uniform vec2 AeroTemp;
uniform int HeatCount;
uniform vec4 HeatPos[16];
uniform float HeatRad[16];

in vec4 vertexColor;
in vec2 texCoord0;
in vec3 localPos;
in vec3 localNormal;
in float lightAlpha;

out vec4 fragColor;

// MaterialClasses.surfaceKelvin on the GPU.
float surfaceKelvin(int cls, float air) {
    vec4 a = texelFetch(MaterialTex, ivec2(cls, 0), 0);
    vec4 b = texelFetch(MaterialTex, ivec2(cls, 1), 0);
    if (b.y > 0.0) return b.y;
    float t = air + a.w + SurfaceDelta + 0.4 * SolarLoad * a.x - 0.5 * NightLoad * a.y;
    if (b.x > 0.0) t = min(t, b.x);
    return t;
}

// Temperature the camera sees: own emission plus reflected surroundings.
float apparent(float t, float e, float env) {
    float t4 = e * t * t * t * t + (1.0 - e) * env * env * env * env;
    return sqrt(sqrt(max(t4, 0.0)));
}

// 0..2000 K as 16 bits: high byte in red, low byte in green.
vec2 encodeKelvin(float k) {
    float v = floor(clamp(k / 2000.0, 0.0, 1.0) * 65535.0 + 0.5);
    float hi = floor(v / 256.0);
    return vec2(hi, v - hi * 256.0) / 255.0;
}

void main() {
    vec4 albedo = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (albedo.a < AlphaCutoff) discard;

    if (HasVolume < 0.5) {
        // Level terrain: colour and block light for the post chain, which classifies by position.
        fragColor = vec4(albedo.rgb, min(lightAlpha, 0.96));
        return;
    }

    // A craft: class of the block this face belongs to.
    vec3 n = normalize(localNormal);
    ivec3 cell = ivec3(floor(VolOrigin + localPos - n * 0.05));
    int cls = 0;
    if (all(greaterThanEqual(cell, ivec3(0))) && all(lessThan(cell, ivec3(VolSize))))
        cls = int(texelFetch(StructVolume, cell, 0).r) & 15;
    float t = surfaceKelvin(cls, AirTemp);

    // Aerodynamic heating: side temperature everywhere, nose temperature on faces into the wind.
    if (AeroTemp.x > 0.0)
        t += mix(AeroTemp.x, AeroTemp.y, max(dot(n, VelLocal), 0.0)) - AirTemp;

    // Nearby heat sources: strongest warming plus strongest cooling (WorldHeat.combine).
    float warm = 0.0;
    float cool = 0.0;
    for (int i = 0; i < 16; i++) {
        if (i >= HeatCount) break;
        float excess = HeatPos[i].w;
        float r = HeatRad[i];
        float d = max(length(HeatPos[i].xyz - localPos) - 0.5, 0.0);
        if (abs(excess) < 0.3 || r <= 0.0 || d > 4.0 * r) continue;
        float v = excess * exp(-d / r);
        warm = max(warm, v);
        cool = min(cool, v);
    }
    t += warm + cool;

    float e = mix(texelFetch(MaterialTex, ivec2(cls, 0), 0).z, 0.96, Wetness);
    float env = mix(AirTemp, SkyEnvTemp, clamp(dot(n, UpLocal), 0.0, 1.0));
    fragColor = vec4(encodeKelvin(apparent(t, e, env)), 0.0, 1.0);
}
