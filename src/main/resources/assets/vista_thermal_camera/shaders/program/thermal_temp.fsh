#version 150

// Scene colour and depth.
uniform sampler2D DiffuseSampler;
uniform sampler2D DiffuseDepthSampler;
// Class table: column = class; row 0 = solarDelta, nightDelta, emissivity, delta;
// row 1 = maxTemp, temp, plantDelta, 0 (unit 13).
uniform sampler2D MaterialTex;
// Block class volume: one cell per section (unit 14), 4-bit class bricks (unit 15).
uniform usampler3D ClassTable;
uniform usampler3D ClassAtlas;

uniform vec2 InSize;

uniform mat4 InvProj;
uniform mat4 ViewToWorld;
uniform float CamY;
uniform vec3 CamFract;
uniform ivec3 CamBlock;
uniform float CloudY;
uniform float AirTemp;
uniform float Lapse;
uniform vec3 SunDir;
uniform vec3 MoonDir;
uniform float SunTemp;
uniform float MoonTemp;
uniform float SolarLoad;
uniform float NightLoad;
uniform float SkyEmis;
uniform float Visibility;
uniform float FogEnd;
uniform float HasSky;
uniform float SkyFlatTemp;
uniform float Submerged;
uniform float SnowCap;
uniform float SurfaceDelta;
uniform float EmitterWarm;
uniform float Wetness;
uniform float DiurnalOffset;
uniform float WaterOffset;
uniform float VolumeReady;
uniform ivec2 VolumeInfo;

in vec2 texCoord;

out vec4 fragColor;

// MaterialClass ordinals.
const int STONE = 1;
const int SAND = 3;
const int VEGETATION = 5;
const int WATER = 6;
const int SNOW = 8;
const int LAVA = 12;

float decodeKelvin(vec2 c) {
    vec2 b = floor(c * 255.0 + 0.5);
    return (b.x * 256.0 + b.y) / 65535.0 * 2000.0;
}

// 0..2000 K as 16 bits: high byte in red, low byte in green.
vec2 encodeKelvin(float k) {
    float v = floor(clamp(k / 2000.0, 0.0, 1.0) * 65535.0 + 0.5);
    float hi = floor(v / 256.0);
    return vec2(hi, v - hi * 256.0) / 255.0;
}

// Camera-relative world offset of a pixel.
vec3 worldOffset(ivec2 px) {
    float depth = texelFetch(DiffuseDepthSampler, px, 0).r;
    vec4 v = InvProj * vec4((vec2(px) + 0.5) / InSize * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return mat3(ViewToWorld) * (v.xyz / v.w);
}

// BlockClassVolume: class of a block, 0 when unknown.
int volumeClass(ivec3 b) {
    if (VolumeReady < 0.5) return 0;
    int sy = (b.y >> 4) - VolumeInfo.x;
    if (sy < 0 || sy >= VolumeInfo.y) return 0;
    int cell = int(texelFetch(ClassTable, ivec3((b.x >> 4) & 127, sy, (b.z >> 4) & 127), 0).r);
    if (cell < 16) return cell;
    int brick = cell - 16;
    ivec3 l = b & 15;
    ivec3 t = ivec3((brick % 32) * 8 + (l.x >> 1), ((brick / 32) % 16) * 16 + l.y, (brick / 512) * 16 + l.z);
    int pair = int(texelFetch(ClassAtlas, t, 0).r);
    return (l.x & 1) == 0 ? pair & 15 : pair >> 4;
}

// Colour estimate where the volume has no answer.
int colourClass(vec3 c, float light) {
    float hi = max(c.r, max(c.g, c.b));
    float lo = min(c.r, min(c.g, c.b));
    if (c.r > 0.8 && c.b < 0.2 && light > 12.0) return LAVA;
    if (c.b > c.r + 0.08 && c.b >= c.g) return WATER;
    if (c.g > c.r + 0.04 && c.g > c.b + 0.04) return VEGETATION;
    if (lo > 0.75 && SnowCap > 0.5) return SNOW;
    if (c.r > 0.6 && c.b < c.g - 0.1 && hi - lo > 0.15) return SAND;
    return STONE;
}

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

// Sky along a direction: thicker air toward the horizon radiates more (ThermalEnvironment).
float skyKelvin(vec3 dir) {
    if (HasSky < 0.5) return SkyFlatTemp;
    float e = 1.0 - pow(1.0 - SkyEmis, 1.0 / max(dir.y, 0.05));
    float t = SkyFlatTemp * pow(max(e, 1.0e-4), 0.25);
    if (SunTemp > 0.0 && dot(dir, SunDir) > 0.9994) t = SunTemp;
    if (MoonTemp > 0.0 && dot(dir, MoonDir) > 0.9994) t = max(t, MoonTemp);
    return t;
}

void main() {
    ivec2 px = ivec2(texCoord * InSize);
    vec4 c = texelFetch(DiffuseSampler, px, 0);
    float depth = texelFetch(DiffuseDepthSampler, px, 0).r;
    vec3 rel = worldOffset(px);
    float dist = length(rel);
    vec3 dir = rel / max(dist, 1.0e-4);
    // Air toward the sky, as ThermalEnvironment.skyEnvTemp.
    float skyEnv = HasSky > 0.5
            ? AirTemp * pow(max(1.0 - pow(1.0 - SkyEmis, 1.743447), 1.0e-4), 0.25) : SkyFlatTemp;

    float t;
    bool surface = true;
    if (depth >= 1.0) {
        // Sky, whatever its colour: nothing thermal is drawn at far depth.
        t = skyKelvin(dir);
        surface = false;
    } else if (c.a > 0.98 && c.b < 0.002) {
        // Written by a thermal shader.
        t = decodeKelvin(c.rg);
    } else if (c.g < 0.5 * min(c.r, c.b) && min(c.r, c.b) > 0.35 && abs(CamY + rel.y - CloudY - 2.0) < 3.0) {
        // Cloud marker colour (ThermalFeed.cloudColor) in the cloud layer: air at cloud height.
        t = AirTemp - Lapse * (CloudY - CamY);
    } else if (depth > 0.99999 || (c.a > 0.01 && c.a < 0.06)) {
        // Distant Horizons terrain (ThermalDhDepth marks its depth and, in the cloud pass, its
        // alpha): generic ground past the fog end.
        dist = 2.0 * FogEnd;
        t = apparent(surfaceKelvin(STONE, AirTemp), texelFetch(MaterialTex, ivec2(STONE, 0), 0).z, skyEnv);
    } else {
        // Level terrain and anything drawn by vanilla shaders with the thermal lightmap.
        ivec3 block = CamBlock + ivec3(floor(CamFract + rel + dir * 0.02));
        // ThermalFeed.lightmapFor: alpha = 0.80 + block light / 100.
        float light = clamp(floor((c.a - 0.80) * 100.0 + 0.5), 0.0, 15.0);
        int cls = max(abs(rel.x), abs(rel.z)) < 960.0 ? volumeClass(block) : 0;
        float plant = 0.0;
        if (cls == 0) {
            cls = colourClass(c.rgb, light);
            // Thin plants are class 0 in the volume.
            if (cls == VEGETATION) plant = texelFetch(MaterialTex, ivec2(VEGETATION, 1), 0).z;
        }
        float air = AirTemp - Lapse * rel.y;
        t = surfaceKelvin(cls, air);
        if (texelFetch(MaterialTex, ivec2(cls, 1), 0).y <= 0.0) {
            t += plant + EmitterWarm * light / 15.0;
            // Water follows its own daily curve instead of the air's.
            if (cls == WATER) t += WaterOffset - DiurnalOffset;
        }
        // Surface normal from the neighbouring pixels.
        vec3 n = cross(worldOffset(px + ivec2(1, 0)) - rel, worldOffset(px + ivec2(0, 1)) - rel);
        n = dot(n, n) > 0.0 ? normalize(n) : -dir;
        if (dot(n, dir) > 0.0) n = -n;
        float e = mix(texelFetch(MaterialTex, ivec2(cls, 0), 0).z, 0.96, Wetness);
        t = apparent(t, e, mix(air, skyEnv, clamp(n.y, 0.0, 1.0)));
    }

    // Haze: distant surfaces fade toward the air between.
    if (surface)
        t = mix(AirTemp - 0.5 * Lapse * rel.y, t, exp(-dist / max(Visibility, 1.0)));
    // Under water or lava the medium hides what lies beyond a few blocks.
    if (Submerged > 1.5) {
        float lava = texelFetch(MaterialTex, ivec2(LAVA, 1), 0).y;
        t = mix(lava > 0.0 ? lava : 1150.0, t, surface ? exp(-dist) : 0.0);
    } else if (Submerged > 0.5) {
        float water = surfaceKelvin(WATER, AirTemp) + WaterOffset - DiurnalOffset;
        t = mix(water, t, surface ? exp(-dist / 8.0) : 0.0);
    }

    fragColor = vec4(encodeKelvin(t), 0.0, 1.0);
}
