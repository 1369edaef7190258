#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;

out vec4 vertexColor;
out vec2 texCoord0;
out vec3 localPos;
out vec3 localNormal;
out float lightAlpha;

void main() {
    // Camera-relative position: world blocks for the level, plot blocks for a craft.
    vec3 pos = Position + ChunkOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);

    vertexColor = Color;
    texCoord0 = UV0;
    localPos = pos;
    localNormal = Normal;
    // The thermal lightmap is white; its alpha is 0.80 + block light / 100 (texel x = block light).
    lightAlpha = texelFetch(Sampler2, clamp(UV2 / 16, ivec2(0), ivec2(15)), 0).a;
}
