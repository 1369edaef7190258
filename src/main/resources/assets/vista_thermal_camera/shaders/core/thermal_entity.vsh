#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float AirTemp;
// Kelvin per slot, uploaded by ThermalFeed.uploadTemps; slot 0 is never used.
uniform float Temps[256];

out vec4 vertexColor;
out vec2 texCoord0;
out vec3 normal;
flat out float kelvin;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
    normal = Normal;

    // ThermalFrame.encodeLight: slot bits 0-3 in the block-light half, bits 4-7 in the sky half.
    int lo = UV2.x & 15;
    int hi = UV2.y & 15;
    // Plain light values never set the low two bits of a nibble.
    bool slotted = (lo & 3) != 0 || (hi & 3) != 0;
    kelvin = slotted ? Temps[lo | (hi << 4)] : AirTemp;
}
