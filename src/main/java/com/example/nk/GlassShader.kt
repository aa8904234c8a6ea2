/*
 * Builds and configures a lens-like runtime shader over a captured bitmap. obtain() compiles the
 * program once and caches the result; a failed compile latches a flag, so later calls return null
 * without retrying. configure() binds the bitmap as the clamped content input and sets size,
 * origin, corner radius, tint and chroma, reporting any throw as false. A caller gets a shader
 * from obtain(), then runs configure() on it before each draw.
 */
package com.example.nk

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader

/**
 * Glass-lens shader (RuntimeShader, API 33+). Samples the captured content with a
 * slight magnification and a shift toward the center near the rim, adds chromatic
 * aberration along the edge normal, a theme tint, a rim specular and a soft inner
 * shadow. `uRadius` is the corner radius of the rounded-rectangle panel.
 */
object GlassShader {
    /**
     * Samples content at the fragment position plus uOrigin, so uOrigin is the panel's offset
     * inside the bitmap. rim is the pixel distance to the nearest edge over 16% of the height. For
     * a 100 px tall panel, 8 px in from the edge gives rim 0.5 and lensMask about 0.01. Alpha
     * stays between 0.20 and 0.75, and the output colour is premultiplied.
     */
    private const val PROGRAM = """
        uniform shader uContent;
        uniform float2 uSize;
        uniform float2 uOrigin;
        uniform float2 uRadius;
        uniform float3 uTint;
        uniform float uChroma;

        half4 main(float2 fragCoord) {
            float2 safeSize = max(uSize, float2(1.0));
            float2 halfSize = safeSize * 0.5;
            float2 p = fragCoord / safeSize;
            float2 uv = p * 2.0 - 1.0;

            // нормаль к кромке скруглённого прямоугольника
            float2 q = abs(uv * halfSize) - halfSize + uRadius;
            float2 n = normalize(max(q, float2(0.0)) * sign(uv) + float2(1e-4));

            // расстояние до кромки (0..1), 1 — на кромке
            float edgeDist = min(halfSize.x - abs(uv.x) * halfSize.x,
                                 halfSize.y - abs(uv.y) * halfSize.y);
            float rim = clamp(1.0 - edgeDist / (safeSize.y * 0.16), 0.0, 1.0);
            float lensMask = smoothstep(0.45, 1.0, rim);

            // линза: лёгкое увеличение в центре + сдвиг к центру у кромки
            float zoom = 0.99;
            float2 centered = (p - 0.5) * zoom + 0.5 - uv * (rim * rim) * 0.028;
            float2 sampleCoord = centered * safeSize + uOrigin;

            // хроматическая аберрация по нормали к краю (1–2 px)
            float2 ca = n * (uChroma * rim);

            float3 refracted;
            refracted.r = uContent.eval(sampleCoord + ca).r;
            refracted.g = uContent.eval(sampleCoord).g;
            refracted.b = uContent.eval(sampleCoord - ca).b;

            // тонировка под тему
            float3 color = mix(refracted, uTint, 0.24);

            // аккуратный specular по кромке (свет сверху) + мягкая внутренняя тень снизу
            float top = clamp(1.0 - p.y * 1.8, 0.0, 1.0);
            float spec = pow(rim, 3.2) * (0.05 + 0.28 * top);
            color += float3(1.0) * spec;
            color -= float3(0.06) * rim * (1.0 - top);

            float alpha = clamp(0.20 + lensMask * 0.55, 0.0, 0.85);
            return half4(color * alpha, alpha);
        }
    """
    /**
     * One cached instance is handed to every caller, so uniforms from the last configure() remain
     * until the next.
     */
    private var shader: RuntimeShader? = null
    /**
     * Set once on compile failure and never cleared.
     */
    private var failed = false

    fun obtain(): RuntimeShader? {
        if (failed) return null
        shader?.let { return it }
        return try {
            RuntimeShader(PROGRAM).also { shader = it }
        } catch (t: Throwable) {
            failed = true
            null
        }
    }

    /** Set uniforms + content sampler; returns false if anything throws (caller then falls back). */
    fun configure(
        runtimeShader: RuntimeShader,
        content: Bitmap,
        width: Int,
        height: Int,
        originX: Float,
        originY: Float,
        radiusPx: Float,
        tint: FloatArray,
        chromaPx: Float,
    ): Boolean = try {
        // CLAMP repeats the edge pixels when lens shift or chroma offsets sample past the bitmap
        // bounds.
        runtimeShader.setInputShader("uContent", BitmapShader(content, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        runtimeShader.setFloatUniform("uSize", width.toFloat(), height.toFloat())
        runtimeShader.setFloatUniform("uOrigin", originX, originY)
        // Same value on both axes, so corners are circular.
        runtimeShader.setFloatUniform("uRadius", radiusPx, radiusPx)
        // tint needs at least three elements; a shorter array throws here and configure() returns
        // false.
        runtimeShader.setFloatUniform("uTint", tint[0], tint[1], tint[2])
        runtimeShader.setFloatUniform("uChroma", chromaPx)
        true
    } catch (t: Throwable) {
        false
    }
}
