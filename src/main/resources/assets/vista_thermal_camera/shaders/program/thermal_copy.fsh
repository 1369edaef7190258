#version 150

uniform sampler2D DiffuseSampler;

uniform vec2 InSize;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texelFetch(DiffuseSampler, ivec2(texCoord * InSize), 0);
}
