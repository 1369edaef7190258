// Stand-in for Blaze3D's Window (com.mojang.blaze3d.platform): only passed through to shader defaults.
package com.mojang.blaze3d.platform;

public class Window {
}
