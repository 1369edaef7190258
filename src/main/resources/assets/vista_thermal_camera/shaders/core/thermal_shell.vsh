#version 150

in vec3 Position;
in vec4 Color;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec3 normal;
flat out float kelvin;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    normal = Normal;
    // ThermalShells.addBox: 0..2000 K as 16 bits, high byte in red, low byte in green.
    vec2 b = floor(Color.rg * 255.0 + 0.5);
    kelvin = (b.x * 256.0 + b.y) / 65535.0 * 2000.0;
}
