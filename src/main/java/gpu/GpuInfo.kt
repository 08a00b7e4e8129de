/*
 * Collects GPU and OpenGL ES details into a plain-text report, and maps the GL renderer string to
 * a built-in spec entry. describe() first writes the app version and current time. It then queries
 * GLES20 strings, extension flags and the maximum texture size, and finally adds year, fill rate
 * and GFLOPS when findGpuSpec recognises the renderer. findGpuSpec reduces the renderer to a model
 * key through vendor-specific string steps, looks it up in that vendor's table and wraps a hit in
 * a GpuSpec. Every GL query needs a current GL context on the calling thread, so describe and
 * findCurrentGpu must run there.
 */
package gpu

import android.opengl.GLES20
import config.AppFlags
import app.time.TimeUtils

object GpuInfo {
    @JvmStatic
    val instance: GpuInfo
        get() = this


    /**
     * Builds the report by appending newline-terminated sections. The app header is written before
     * any GL call, so it appears even when no GL data is available.
     */
    fun describe(): String {
        var info = ""
        info += "============= App =============\n"
        info += "Version: ${AppFlags.instance.version()}\n"
        info += "System time: ${TimeUtils.format(TimeUtils.now())}\n"

        info += "========= Render info =========\n"

        // Read once here and reused at the end for the spec lookup; it is null when no GL context
        // is current.
        val glRenderer = GLES20.glGetString(GLES20.GL_RENDERER)

        info += "GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} $glRenderer\n"
        info += "${GLES20.glGetString(GLES20.GL_VERSION)}\n"
        info += GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION) + "\n"

        // GL_VERSION is queried a second time; if it is null, the report ends after the render
        // header and the lines already added.
        val version = GLES20.glGetString(GLES20.GL_VERSION) ?: return info

        // Any version string without "OpenGL ES 3." takes the ES 2 branch, so "OpenGL ES 2.0
        // build" gives esMinor 2.
        val es3 = version.contains("OpenGL ES 3.")
        val esMinor = if (es3) 3 else 2

        // The extension flags below are plain substring tests, so a short name such as "texture3D"
        // also matches any longer extension name that contains it.
        val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: return info

        // The ES 2 and ES 3 branches check different extension sets, and each flag prints as yes
        // or no.
        if (esMinor == 2) { // OpenGL ES 2
            // Either spelling counts; `or` evaluates both sides, which does not change the result.
            info += "3D textures: ${if (extensions.contains("texture3D") or extensions.contains("texture_3D")) "yes" else "no"}\n"
            info += "F16 attribs: ${if (extensions.contains("OES_vertex_half_float")) "yes" else "no"}\n"
            info += "F16 support: ${if (extensions.contains("OES_texture_half_float")) "yes" else "no"}\n"
            info += "F32 textures: ${if (extensions.contains("OES_texture_float")) "yes" else "no"}\n"
            info += "Instancing: ${if (extensions.contains("EXT_draw_instanced")) "yes" else "no"}\n"
            info += "VAO: ${if (extensions.contains("OES_vertex_array_object")) "yes" else "no"}\n"
        } else { // OpenGL ES 3
            info += "F16 attribs: ${if (extensions.contains("OES_vertex_half_float")) "yes" else "no"}\n"
            info += "Render to float: ${if (extensions.contains("color_buffer_float")) "yes" else "no"}\n"
            info += "Render to half float: ${if (extensions.contains("color_buffer_half_float")) "yes" else "no"}\n"
        }

        // glGetIntegerv writes the limit into element 0 of this one-slot array.
        val maxSize = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0)
        info += "Max texture size: ${maxSize[0]}\n"

        // The GPU section is added only when the renderer matches an entry in one of findGpuSpec's
        // tables.
        if (glRenderer != null) {
            val gpu = findGpuSpec(glRenderer)
            if (gpu != null) {
                info += "========= GPU info =========\n"
                info += "Year: ${gpu.year}\n"
                info += "GP/s: ${gpu.fillRate}\n"
                info += "GFLOPS: ${gpu.gflops}\n"
            }
        }

        return info
    }

    /**
     * Looks up the renderer of the current context; returns null when there is no renderer string
     * or no table entry.
     */
    fun findCurrentGpu(): GpuSpec? {
        val glRenderer = GLES20.glGetString(GLES20.GL_RENDERER)
        return if (glRenderer != null) findGpuSpec(glRenderer) else null
    }

    /**
     * The vendor branches are tried in the order Mali/Immortalis, Adreno, PowerVR, Tegra, and only
     * the first one whose marker the renderer contains runs. It strips the renderer to a key and
     * picks that vendor's table.
     */
    fun findGpuSpec(glRenderer: String): GpuSpec? {
        // the renderer string is reduced to a model name and looked up in a per-vendor table

        var model = ""
        // Each value list holds the release year (Int), fill rate (Float) and GFLOPS (Float) in
        // that order, and the casts below depend on it. It stays null for an unknown vendor, which
        // makes the method return null.
        var data: Map<String, List<Any>>? = null

        if (glRenderer.contains("Mali-") || glRenderer.contains("Immortalis-")) {
            model = glRenderer
            // replaceBefore drops the text before the marker and leaves the string unchanged when
            // the marker is absent, so both calls run whichever of the two names is present.
            model = model.replaceBefore("Mali-", "")
            model = model.replaceBefore("Immortalis-", "")

            model = model.removePrefix("Mali-")
            model = model.removePrefix("Immortalis-")

            // replaceAfter keeps the ')' itself and drops only what follows it.
            model = model.replaceAfter(')', "")

            // Trace: "Mali-G76 MP10" becomes "G76 MP10" after the prefix removal, then "G76" here,
            // which matches a key.
            model = model.substringBefore(" MP")

            data = mapOf(
                "55" to listOf(2005, 0.10f, 5.0f),
                "110" to listOf(2005, 0.10f, 5.0f),
                "200" to listOf(2007, 0.20f, 5.0f),
                "300" to listOf(2010, 0.50f, 5.0f),
                "400" to listOf(2008, 0.50f, 5.4f),
                "450" to listOf(2012, 2.60f, 11.9f),
                "470" to listOf(2015, 0.65f, 20.8f),
                "T604" to listOf(2010, 0.533f, 17.0f),
                "T658" to listOf(2011, 0.533f, 17.0f),
                "T622" to listOf(2013, 0.533f, 8.5f),
                "T624" to listOf(2012, 0.533f, 19.2f),
                "T628" to listOf(2012, 0.533f, 23.7f),
                "T678" to listOf(2012, 0.533f, 23.7f),
                "T720" to listOf(2013, 5.2f, 11.9f),
                "T760" to listOf(2013, 10.4f, 26.2f),
                "T820" to listOf(2015, 2.6f, 10.2f),
                "T830" to listOf(2015, 2.6f, 32.3f),
                "T860" to listOf(2015, 10.4f, 23.8f),
                "T880" to listOf(2016, 13.6f, 34.0f),
                "G31" to listOf(2018, 1.3f, 10.4f),
                "G51" to listOf(2016, 3.9f, 10.4f),
                "G71" to listOf(2016, 27.2f, 28.9f),
                "G52" to listOf(2018, 6.8f, 40.8f),
                "G72" to listOf(2017, 27.2f, 37.72f),
                "G76" to listOf(2018, 27.2f, 57.6f),
                "G57" to listOf(2019, 92f, 121.6f),
                "G77" to listOf(2019, 92f, 108.76f),
                "G68" to listOf(2020, 92f, 97.15f),
                "G78" to listOf(2020, 92f, 97.15f),
                "G310" to listOf(2021, 92f, 97.15f),
                "G510" to listOf(2021, 92f, 97.15f),
                "G610" to listOf(2021, 92f, 97.15f),
                "G710" to listOf(2021, 92f, 164.8f),
                "G615" to listOf(2022, 92f, 164.8f),
                "G715" to listOf(2022, 92f, 164.8f),
            )
        } else if (glRenderer.contains("Adreno ")) {
            model = glRenderer
            // Trace: "Adreno (TM) 640" loses "Adreno " and then "(TM) ", giving "640".
            model = model.replaceBefore("Adreno ", "")
            model = model.removePrefix("Adreno ")
            model = model.removePrefix("(TM) ")
            model = model.replaceAfter(')', "")
            // Cuts at the first "L", so any suffix that starts with L is dropped from the number.
            model = model.substringBefore("L")

            data = mapOf(
                "100" to listOf(2006, 0.133f, 1.20f),
                "110" to listOf(2006, 0.133f, 1.20f),
                "120" to listOf(2006, 0.133f, 1.20f),
                "130" to listOf(2006, 0.133f, 1.20f),
                "200" to listOf(2009, 0.245f, 3.92f),
                "203" to listOf(2012, 0.294f, 9.40f),
                "205" to listOf(2011, 0.266f, 8.51f),
                "220" to listOf(2011, 0.532f, 17.0f),
                "225" to listOf(2012, 0.800f, 25.6f),
                "304" to listOf(2014, 0.800f, 19.20f),
                "305" to listOf(2012, 0.800f, 21.60f),
                "306" to listOf(2013, 0.800f, 19.20f),
                "308" to listOf(2016, 1.0f, 24.0f),
                "320" to listOf(2012, 2.7f, 86.4f),
                "330" to listOf(2013, 4.624f, 147.9f),
                "405" to listOf(2015, 4.6f, 52.8f),
                "418" to listOf(2014, 4.6f, 153.6f),
                "420" to listOf(2013, 4.8f, 153.6f),
                "430" to listOf(2014, 6.6f, 332.8f),
                "504" to listOf(2018, 6.7f, 43.2f),
                "505" to listOf(2015, 6.7f, 43.2f),
                "506" to listOf(2017, 6.7f, 124.8f),
                "508" to listOf(2017, 6.7f, 166.4f),
                "509" to listOf(2017, 6.7f, 184.3f),
                "510" to listOf(2015, 6.7f, 153.6f),
                "512" to listOf(2017, 6.7f, 217.6f),
                "530" to listOf(2016, 8.1f, 334.3f),
                "540" to listOf(2016, 8.1f, 567.5f),
                "605" to listOf(2020, 8.1f, 273f),
                "608" to listOf(2019, 8.1f, 273f),
                "610" to listOf(2019, 8.1f, 273f),
                "612" to listOf(2019, 8.1f, 216.3f),
                "615" to listOf(2019, 8.1f, 358.4f),
                "616" to listOf(2019, 8.1f, 384f),
                "618" to listOf(2019, 8.1f, 422.4f),
                "619" to listOf(2019, 8.1f, 536f),
                "620" to listOf(2019, 8.1f, 576f),
                "630" to listOf(2019, 8.1f, 727f),
                "640" to listOf(2019, 9.4f, 1036.8f),
                "642" to listOf(2019, 9.4f, 906.6f),
                "643" to listOf(2019, 9.4f, 906.6f),
                "650" to listOf(2019, 14f, 1202.1f),
                "660" to listOf(2019, 14f, 1853.4f),
                "675" to listOf(2019, 14f, 1585.9f),
                "680" to listOf(2019, 14f, 1843.2f),
                "685" to listOf(2019, 14f, 1812.4f),
                "690" to listOf(2019, 14f, 2088.9f),
                "702" to listOf(2021, 22f, 2764.8f),
                "730" to listOf(2022, 22f, 2764.8f)
            )
        } else if (glRenderer.contains("PowerVR")) {
            model = glRenderer
            // removePrefix acts only when the string starts with "PowerVR"; a name with text
            // before it keeps that text.
            model = model.removePrefix("PowerVR")

            model = model.trim().toString().removePrefix("Rogue")
            // Trace: "PowerVR Rogue GE8320" becomes " Rogue GE8320", then "Rogue GE8320", then "
            // GE8320", and finally "GE8320".
            model = model.trim().toString()

            data = mapOf(
                "SGX520" to listOf(2005, 0.10f, 0.80f),
                "SGX530" to listOf(2005, 0.20f, 1.6f),
                "SGX531" to listOf(2006, 0.20f, 1.6f),
                "SGX535" to listOf(2007, 0.40f, 1.6f),
                "SGX540" to listOf(2007, 0.40f, 3.2f),
                "SGX545" to listOf(2010, 0.40f, 3.2f),
                "GE8100" to listOf(2017, 0.65f, 10.4f),
                "GE8200" to listOf(2016, 1.3f, 10.4f),
                "GE8300" to listOf(2016, 2.6f, 20.8f),
                "GE8310" to listOf(2016, 2.6f, 20.8f),
                "GE8430" to listOf(2017, 5.2f, 83.2f),
                "GE8320" to listOf(2017, 2.6f, 41.6f),
                "GE8325" to listOf(2017, 2.6f, 41.6f),
                "GE8340" to listOf(2017, 2.6f, 83.2f),
                "GE9000" to listOf(2017, 0.65f, 10.4f),
                "GE9100" to listOf(2017, 1.3f, 10.4f),
                "GE9115" to listOf(2018, 1.3f, 20.8f),
                "GE9210" to listOf(2017, 2.6f, 20.8f),
                "GE9215" to listOf(2018, 2.6f, 20.8f),
                "GE9420" to listOf(2017, 2.6f, 20.8f),
                "GM9220" to listOf(2017, 2.6f, 41.6f),
                "GM9240" to listOf(2017, 2.6f, 83.2f)
            )
        } else if (glRenderer.contains("NVIDIA Tegra")) {
            model = glRenderer
            model = model.replaceBefore("Tegra", "")
            model = model.removePrefix("Tegra")
            model = model.substringBefore("(")
            // Trace: "NVIDIA Tegra X1 (nvgpu)" becomes "Tegra X1 (nvgpu)", then " X1 (nvgpu)",
            // then " X1 ", and finally "X1".
            model = model.trim().toString()

            data = mapOf(
                "2" to listOf(2010, 1.6f, 4.8f),
                "3" to listOf(2011, 4.16f, 4.8f),
                "4" to listOf(2013, 2.688f, 97.0f),
                "K1" to listOf(2014, 3.8f, 365.0f),
                "X1" to listOf(2015, 16f, 512.0f),
                "X2" to listOf(2016, 23.4f, 750.0f),
                "Xavier" to listOf(2018, 22f, 845.0f),
                "Orin" to listOf(2022, 128f, 5320.0f),
            )
        }

        // The lookup is an exact, case-sensitive key match, so any text left over from the
        // trimming makes it miss and the method returns null.
        data?.let { gpus ->
            val list = gpus[model]
            list?.let {
                val gpu = GpuSpec()
                // The full renderer string is stored, not the reduced model key.
                gpu.name = glRenderer
                gpu.year = list[0] as Int
                gpu.fillRate = list[1] as Float
                gpu.gflops = list[2] as Float
                return gpu
            }
        }

        return null
    }

    /**
     * Mutable holder filled by findGpuSpec; a fresh instance has an empty name and zero numbers.
     */
    class GpuSpec {
        var name = ""

        // release year
        var year = 0

        var fillRate = 0f // GP/s

        var gflops = 0f // 1000 GFLOPS = 1 TFLOPS
    }
}
